package app.data.forum;

/** What the forum screens hand each other: the conversation opened last. */
public class ForumSession {
    public Conversation selectedConversation;
}
