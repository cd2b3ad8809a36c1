package com.appyet.data;

/**
 * A module of the app: a feed, a podcast feed (Media), a stored query (FeedQuery), a group of
 * feeds (FeedGroup), the downloads (Download) or a forum (Forum).
 */
public class Module {
    private Long moduleId;
    private String guid;
    private String name;
    private String type;
    private String groupName;
    private String layout;
    private String jsonData;
    private boolean isVisible = true;

    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public String getLayout() { return layout; }
    public void setLayout(String layout) { this.layout = layout; }
    public String getJsonData() { return jsonData; }
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }
    public boolean getIsVisible() { return isVisible; }
    public void setIsVisible(boolean isVisible) { this.isVisible = isVisible; }
}
