/*
 * Keeps one ForumModule per forum module id, makes the XML-RPC calls for it and turns the reply
 * structs into the app's data types. Every call goes through getModule, which builds the module on
 * first use from the stored module's JSON url and also makes that module the current one. signIn,
 * isLoggedIn and clearSession work on that current module, so a caller must look the module up, or
 * call on it, first. Sessions are kept per module id and sent as the first argument of the calls
 * that need a signed-in user.
 */
package app.service;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.data.forum.Conversation;
import app.data.forum.ConversationPage;
import app.data.forum.ForumModule;
import app.data.forum.StatisticsData;
import app.service.ForumClient.ServiceResult;

/**
 * The forum modules (one ForumModule per module id, its server url from the module's JsonData) and
 * the calls to their servers. Each module has at most one sign-in session; signIn, isLoggedIn and
 * clearSession act on the module looked up last.
 */
public class ForumManager {
    private final ApplicationContext context;
    private final Map<Long, ForumModule> modules = new ConcurrentHashMap<>();
    /**
     * Holds a module's session only after a successful sign-in; signOut does not remove it, while
     * clearSession does.
     */
    private final Map<Long, String> sessions = new ConcurrentHashMap<>();
    private volatile long currentModuleId;

    public ForumManager(ApplicationContext context) {
        this.context = context;
    }

    public ForumModule getModule(long moduleId) {
        currentModuleId = moduleId;
        // computeIfAbsent builds each module once; later lookups return the cached one even if the
        // stored JsonData changes.
        return modules.computeIfAbsent(moduleId, id -> {
            ForumModule module = new ForumModule();
            module.moduleId = id;
            Module data = context.database.getModuleById(id);
            if (data != null && data.getJsonData() != null)
                module.url = new Gson().fromJson(data.getJsonData(), JsonObject.class).get("url").getAsString();
            return module;
        });
    }

    private ServiceResult<Map<String, Object>> call(long moduleId, String method, Object... params) {
        // A new client is made for each call, aimed at the module's url; this lookup also makes
        // moduleId the current module.
        return new ForumClient(getModule(moduleId).url).call(method, params);
    }

    /** The session to send; the server refuses an empty one as not signed in. */
    private String session(long moduleId) {
        return sessions.getOrDefault(moduleId, "");
    }

    public void loadForumConfig(long moduleId) {
        ServiceResult<Map<String, Object>> reply = call(moduleId, "get_config");
        if (!reply.success)
            return;
        ForumModule.ForumConfig config = new ForumModule.ForumConfig();
        // A flag is on only when the reply holds Boolean true; a missing key or any other value
        // turns it off. A failed reply keeps the old config.
        config.guestSearch = Boolean.TRUE.equals(reply.data.get("guest_search"));
        config.signUp = Boolean.TRUE.equals(reply.data.get("sign_up"));
        config.messages = Boolean.TRUE.equals(reply.data.get("messages"));
        config.conversations = Boolean.TRUE.equals(reply.data.get("conversations"));
        config.people = Boolean.TRUE.equals(reply.data.get("people"));
        config.statistics = Boolean.TRUE.equals(reply.data.get("statistics"));
        getModule(moduleId).config = config;
    }

    public boolean isLoggedIn() {
        return sessions.containsKey(currentModuleId);
    }

    /** Opens a session; without a user name or password nothing is asked and the result fails. */
    public ServiceResult<Map<String, Object>> signIn(String userName, String password) {
        // Read once at the start, so the session is stored under the module that was current when
        // signIn began.
        long moduleId = currentModuleId;
        // An empty ServiceResult has success false and no message or data.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password))
            return new ServiceResult<>();
        ServiceResult<Map<String, Object>> reply = call(moduleId, "login", userName, password);
        if (reply.success)
            sessions.put(moduleId, (String) reply.data.get("session"));
        return reply;
    }

    /** Sets the module's user from its session; without a session the user is left as it is. */
    public void loadForumUser(long moduleId) {
        if (!sessions.containsKey(moduleId))
            return;
        ServiceResult<Map<String, Object>> reply = call(moduleId, "get_user_info", session(moduleId));
        if (!reply.success)
            return;
        ForumModule.ForumUser user = new ForumModule.ForumUser();
        // String.valueOf turns a numeric user id into its text.
        user.userId = String.valueOf(reply.data.get("user_id"));
        user.userName = (String) reply.data.get("username");
        user.avatarUrl = (String) reply.data.get("icon_url");
        getModule(moduleId).user = user;
    }

    /** Ends the session on the server; false when there was none or the server didn't end it. */
    public boolean signOut(long moduleId) {
        // The && skips the server call when there is no session.
        return sessions.containsKey(moduleId) && call(moduleId, "logout_user", session(moduleId)).success;
    }

    public void clearSession() {
        sessions.remove(currentModuleId);
    }

    public ServiceResult<StatisticsData> getStatistics(long moduleId) {
        ServiceResult<Map<String, Object>> reply = call(moduleId, "get_board_stat");
        StatisticsData data = null;
        if (reply.success) {
            data = new StatisticsData();
            data.totalThreads = (Integer) reply.data.get("total_threads");
            data.totalPosts = (Integer) reply.data.get("total_posts");
            data.totalMembers = (Integer) reply.data.get("total_members");
            data.activeMembers = (Integer) reply.data.get("active_members");
            data.totalOnline = (Integer) reply.data.get("total_online");
            data.guestOnline = (Integer) reply.data.get("guest_online");
        }
        return result(reply, data);
    }

    /** Page 0 is the newest size conversations of the signed-in user. */
    @SuppressWarnings("unchecked")
    public ServiceResult<ConversationPage> getConversations(long moduleId, int page, int size) {
        int start = page * size;
        // The server takes an inclusive first and last index: page 2 with size 20 asks for 40 to
        // 59.
        ServiceResult<Map<String, Object>> reply = call(moduleId, "get_conversations", session(moduleId), start, start + size - 1);
        ConversationPage data = null;
        if (reply.success) {
            data = new ConversationPage();
            data.totalCount = (Integer) reply.data.get("conversation_count");
            data.conversations = new ArrayList<>();
            for (Object item : (Object[]) reply.data.get("list")) {
                Map<String, Object> struct = (Map<String, Object>) item;
                Conversation conversation = new Conversation();
                conversation.id = (String) struct.get("conv_id");
                conversation.title = text(struct.get("conv_subject"));
                conversation.authorName = text(struct.get("author_name"));
                conversation.date = (Date) struct.get("last_conversation_time");
                conversation.participants = new HashMap<>();
                // Each participant's struct is copied into its own HashMap under the same key as
                // in the reply.
                for (Map.Entry<String, Object> participant : ((Map<String, Object>) struct.get("participants")).entrySet())
                    conversation.participants.put(participant.getKey(), new HashMap<>((Map<String, Object>) participant.getValue()));
                data.conversations.add(conversation);
            }
        }
        return result(reply, data);
    }

    public ServiceResult<Map<String, Object>> newConversation(long moduleId, List<String> userNames, String subject, String text) {
        // The names go to the server as an XML-RPC array.
        return call(moduleId, "new_conversation", session(moduleId), userNames.toArray(), subject, text);
    }

    /** Texts may come as bytes (base64 on the wire). */
    private static String text(Object value) {
        // Anything else is cast to String, so a null stays null.
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : (String) value;
    }

    /**
     * Keeps the reply's success and message but swaps in the parsed data, which stays null when
     * the call failed.
     */
    private static <T> ServiceResult<T> result(ServiceResult<?> reply, T data) {
        ServiceResult<T> result = new ServiceResult<>();
        result.success = reply.success;
        result.message = reply.message;
        result.data = data;
        return result;
    }
}
