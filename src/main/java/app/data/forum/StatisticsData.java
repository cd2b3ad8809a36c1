package app.data.forum;

/** The forum's counters; one the server leaves out stays null. */
public class StatisticsData {
    public Integer totalThreads;
    public Integer totalPosts;
    public Integer totalMembers;
    public Integer activeMembers;
    public Integer totalOnline;
    public Integer guestOnline;
}
