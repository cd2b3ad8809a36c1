package com.appyet.metadata;

import java.util.List;

/** The app's metadata, read from the metadata.json asset. */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
}
