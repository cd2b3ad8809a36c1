package app.feed.fetch.parser;

import com.appyet.data.Feed;

/** The outcome of fetching one feed: its status, the parsed feed on success, the reason on failure. */
public class FetchResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;
    private final String message;

    public FetchResult(Status status, Feed feed, String message) {
        this.status = status;
        this.feed = feed;
        this.message = message;
    }

    public static FetchResult success(Feed feed) { return new FetchResult(Status.Success, feed, null); }

    public static FetchResult failed(String message) { return new FetchResult(Status.Failed, null, message); }

    public static FetchResult noChange() { return new FetchResult(Status.NoChange, null, null); }

    public Status getStatus() { return status; }

    /** The parsed feed (its getFeedItems() holds the items); null unless the status is Success. */
    public Feed getFeed() { return feed; }

    /** Why the fetch failed; null unless the status is Failed. */
    public String getMessage() { return message; }
}
