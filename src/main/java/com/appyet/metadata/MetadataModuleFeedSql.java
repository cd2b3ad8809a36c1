package com.appyet.metadata;

public class MetadataModuleFeedSql {
    public long ModuleId;
    /** The condition that selects the FeedQuery module's items. */
    public String Query;
}
