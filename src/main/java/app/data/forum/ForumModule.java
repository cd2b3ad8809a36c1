/*
 * Holds one forum module's address, its loaded config and its signed-in user. Each feature check
 * returns false while config is null, so every feature reads as off until the config is loaded.
 */
package app.data.forum;

/**
 * A forum module: its server address, the forum's config (null until loaded) and the signed-in
 * user (null when signed out).
 */
public class ForumModule {
    public long moduleId;
    public String url;
    public ForumConfig config;
    public ForumUser user;

    public static class ForumConfig {
        public boolean guestSearch;
        public boolean signUp;
        public boolean messages;
        public boolean conversations;
        public boolean people;
        public boolean statistics;
    }

    public static class ForumUser {
        public String userId;
        public String userName;
        public String avatarUrl;
    }

    /**
     * Signed in means only that a user object is present; its fields are not checked.
     */
    public boolean isSignedIn() {
        return user != null;
    }

    /**
     * Each check from here down needs both a loaded config and the matching flag. For example,
     * with config null canGuestSearch returns false whatever the server allows.
     */
    public boolean canGuestSearch() {
        return config != null && config.guestSearch;
    }

    public boolean isSignUpEnabled() {
        return config != null && config.signUp;
    }

    public boolean isMessageEnabled() {
        return config != null && config.messages;
    }

    public boolean isConversationEnabled() {
        return config != null && config.conversations;
    }

    public boolean isPeopleEnabled() {
        return config != null && config.people;
    }

    public boolean isStatisticsEnabled() {
        return config != null && config.statistics;
    }
}
