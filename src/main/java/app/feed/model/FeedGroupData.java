package app.feed.model;

import java.util.List;

/** The JSON data of a FeedGroup module: the feeds it gathers. */
public class FeedGroupData {
    public List<Long> feedIds;
}
