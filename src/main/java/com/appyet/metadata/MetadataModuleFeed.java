package com.appyet.metadata;

/**
 * One feed entry from the metadata, tied to its module by ModuleId.
 */
public class MetadataModuleFeed {
    public long Id;
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public String ImageLink;
    public boolean IsAllowDelete;
}
