package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Group;
    public String Layout;
    /** Type-specific data: feed ids of a FeedGroup, the address of a Forum. */
    public String JsonData;
}
