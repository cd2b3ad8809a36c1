/*
 * Holds one feed item's stored state (read, starred and deleted flags, playback position,
 * enclosure) along with public fields for download and playback state. compare checks exactly the
 * fields that applyChange copies, so after a.applyChange(b) a call to a.compare(b, ctx) returns
 * true.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.List;
import java.util.Objects;

public class FeedItem {
    public enum FlagEnum { None, New }

    private Long feedItemId;
    private Feed feed;
    private String title;
    private String link;
    private String description;
    private Date pubDate;
    private List<String> images;
    private String enclosureLink;
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    /**
     * The three flags default to false until set.
     */
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    /**
     * Starts as None rather than null, so getFlag gives null only after setFlag(null).
     */
    private FlagEnum flag = FlagEnum.None;

    /** The download's state (Download.STATE_*), -1 when nothing is downloaded. */
    public int DownloadState = -1;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Date getPubDate() { return pubDate; }
    public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
    public List<String> getImages() { return images; }
    public void setImages(List<String> images) { this.images = images; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    public Integer getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { this.enclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer position) { this.enclosureCurrentPosition = position; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public FlagEnum getFlag() { return flag; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }

    /** The media the item's enclosure points at. */
    public String getMediaUrl() {
        // Null when the item has no enclosure.
        return enclosureLink;
    }

    /** True when the stored state the list shows is the same in both items. */
    public boolean compare(FeedItem other, ApplicationContext context) {
        // The boxed position and the title go through Objects.equals, so two nulls match and a
        // null on one side does not throw; positions null and null match, null and 0 do not. Link,
        // description, date, images and flag are not compared. other must not be null.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition)
                && Objects.equals(title, other.title);
    }

    /**
     * Copies only the five fields compare checks and leaves ids, feed, links, description, date,
     * images, flag and the public download fields as they are; other must not be null.
     */
    public void applyChange(FeedItem other) {
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
        title = other.title;
    }
}
