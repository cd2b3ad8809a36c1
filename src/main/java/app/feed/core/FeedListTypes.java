package app.feed.core;

public class FeedListTypes {
    /** What a feed item list shows. */
    public enum DisplayType { All, Module, Search, FeedQuery, FeedGroup, Preview, Download, Media }

    /** Screens reported to the screen tracker. */
    public enum ScreenName { FeedArticleView }
}
