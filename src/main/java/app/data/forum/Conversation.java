package app.data.forum;

import java.util.Date;
import java.util.HashMap;

/** A private conversation: participants are keyed by name, each with "username" (bytes) and "icon_url". */
public class Conversation {
    public String id;
    public String title;
    public String authorName;
    public Date date;
    public HashMap<String, HashMap<String, Object>> participants;
}
