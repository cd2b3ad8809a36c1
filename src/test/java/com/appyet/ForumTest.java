/*
 * Exercises the forum screens against the stub servers through the app's own ApplicationContext,
 * its forum manager and settings, always for module 8. Tests begin either at MainActivity, by
 * narrowing its home list and tapping the forum's row, or by building a forum activity straight
 * from an intent. Robolectric only records started activities, so each test reads the next
 * recorded intent and builds it itself with build(), handing results back by hand. The shared
 * ForumModule's config, user and url are changed directly, and a menu refresh makes the screens
 * read them again.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.*;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.leicester.news.football.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import app.common.BackgroundTask;
import app.data.forum.Conversation;
import app.data.forum.ForumModule;
import app.forum.statistics.ForumAccountFragment;
import app.util.DateUtils;

/** The forum screens against the stub forum server, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    /**
     * The application object Robolectric created for this test; its forumManager and settings are
     * the live ones the screens use.
     */
    private ApplicationContext app;
    /**
     * Module 8 as the manager holds it; changes to its config, user or url show up on the next
     * refresh.
     */
    private ForumModule module;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStubServers();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        module = app.forumManager.getModule(8);
    }

    /** MainActivity, the home list narrowed to the forum, its row tapped. */
    private MainActivity openForum() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idle();
        // The search query narrows the home list so the forum's row is shown. Measuring and laying
        // out at 1080 × 1920 creates the row views that tap() searches.
        activity.homeData.setSearchQuery("Supporters");
        activity.homeRecycler.measure(0, 0);
        activity.homeRecycler.layout(0, 0, 1080, 1920);
        // Tapping the row opens the forum module into main_content_frame.
        tap(activity.homeRecycler, "Supporters Forum");
        return activity;
    }

    private static List<String> texts(View root) {
        return AppTestSupport.visibleTexts(root);
    }

    private static List<String> content(MainActivity activity) {
        // Only the texts under main_content_frame, so the toolbar and home list stay out of
        // comparisons.
        return texts(activity.findViewById(R.id.main_content_frame));
    }

    private static void tap(View root, String text) throws Exception {
        View view = find(root, text);
        // Climbs from the text view to its first clickable ancestor, which receives the click.
        while (!view.isClickable())
            view = (View) view.getParent();
        view.performClick();
        AppTestSupport.idle();
    }

    private static View find(View view, String text) {
        // Unlike the shared find, this one ignores visibility, so a hidden text can match too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static ForumAccountFragment account(MainActivity activity) {
        // The account screen is a child fragment tagged ForumBrowseFragment inside the fragment
        // tagged ContentFrameFragment.
        Fragment host = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        return (ForumAccountFragment) host.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
    }

    /**
     * Exactly six flags are read, in this order: guestSearch, signUp, messages, conversations,
     * people, statistics.
     */
    private static ForumModule.ForumConfig config(boolean... flags) {
        ForumModule.ForumConfig config = new ForumModule.ForumConfig();
        config.guestSearch = flags[0];
        config.signUp = flags[1];
        config.messages = flags[2];
        config.conversations = flags[3];
        config.people = flags[4];
        config.statistics = flags[5];
        return config;
    }

    private static ForumModule.ForumUser bob() {
        // A signed-in user with id "2"; the profile test expects these values back as extras.
        ForumModule.ForumUser user = new ForumModule.ForumUser();
        user.userName = "bob";
        user.userId = "2";
        return user;
    }

    private Intent nextStarted() {
        // Each call removes and returns the oldest recorded start, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Drives the screen through setup and then waits for its background loading, so assertions see
     * loaded data.
     */
    private static <T extends Activity> T build(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppTestSupport.idle();
        return activity;
    }

    @Test
    public void forumModuleShowsTheAccountAndForumCards() throws Exception {
        MainActivity activity = openForum();
        List<String> shown = Arrays.asList("Account", "Sign in", "Sign up", "Forum", "People", "Statistics");
        // Signed out with the default config: the account card with sign in and sign up, then
        // forum, people and statistics.
        assertEquals(shown, content(activity));
        // A refresh must rebuild exactly the same cards.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        AppTestSupport.idle();
        assertEquals(shown, content(activity));
    }

    @Test
    public void theCardsFollowTheConfigAndTheSignInState() throws Exception {
        MainActivity activity = openForum();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Each case gives the config flags, the user (null means signed out), whether search is
        // shown, and the expected card texts. With all flags off and no user, only Account, Sign
        // in and Forum remain, and search is hidden. When signed in, the user's name replaces
        // Account, Profile and Sign out always appear, and search shows even with guestSearch off.
        Object[][] cases = {
                {config(false, false, false, false, false, false), null, false, "Account, Sign in, Forum"},
                {config(true, true, true, true, true, false), null, true, "Account, Sign in, Sign up, Forum, People"},
                {config(false, true, true, true, true, true), bob(), true, "bob, Messages, Conversations, Profile, Sign out, Forum, People, Statistics"},
                {config(false, false, false, true, false, false), bob(), true, "bob, Conversations, Profile, Sign out, Forum"},
        };
        for (Object[] c : cases) {
            module.config = (ForumModule.ForumConfig) c[0];
            module.user = (ForumModule.ForumUser) c[1];
            // The refresh rebuilds the cards from config and user; invalidating the options menu
            // recomputes whether the search item is visible.
            shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            activity.invalidateOptionsMenu();
            AppTestSupport.idle();
            assertEquals(c[3], String.join(", ", content(activity)));
            assertEquals(c[2], toolbar.getMenu().findItem(R.id.menu_search).isVisible());
        }
    }

    @Test
    public void signInWithTheRightPasswordOnlyAndSignOutOnTheServer() throws Exception {
        MainActivity activity = openForum();
        tap(activity.findViewById(R.id.main_content_frame), "Sign in");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The account screen starts sign-in for a result with request code 3.
        assertEquals(3, request.requestCode);
        ForumSignInActivity signIn = build(ForumSignInActivity.class, request.intent);

        type(signIn, R.id.forum_user_name, "carol");
        type(signIn, R.id.forum_password, "wrong");
        signIn.findViewById(R.id.forum_sign_in).performClick();
        AppTestSupport.idle();
        // A wrong password keeps the screen open, shows the error text and leaves the module
        // signed out.
        assertTrue(texts(signIn.findViewById(android.R.id.content)).contains("Wrong user name or password"));
        assertFalse(signIn.isFinishing());
        assertFalse(module.isSignedIn());

        type(signIn, R.id.forum_password, "carolpw");
        signIn.findViewById(R.id.forum_sign_in).performClick();
        AppTestSupport.idle();
        // The right password finishes the screen with RESULT_OK and stores the user name in
        // settings for the module.
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("carol", app.settings.getForumUserName(module));
        // Handed back by hand, since Robolectric does not deliver results; the account then shows
        // the signed-in cards.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        AppTestSupport.idle();
        assertEquals("carol, Messages, Conversations, Profile, Sign out, Forum, People, Statistics", String.join(", ", content(activity)));

        // The online count is read before signing out; it must drop by one afterwards, which shows
        // the sign-out reached the server.
        int online = app.forumManager.getStatistics(8).data.totalOnline;
        tap(activity.findViewById(R.id.main_content_frame), "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // Signing out also clears the stored password and the manager's signed-in state.
        assertNull(app.settings.getForumPassword(module));
        assertFalse(app.forumManager.isLoggedIn());
        assertEquals(online - 1, (int) app.forumManager.getStatistics(8).data.totalOnline);
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up", "Forum", "People", "Statistics"), content(activity));
    }

    @Test
    public void eachItemOpensItsScreenWithTheModuleId() throws Exception {
        MainActivity activity = openForum();
        // Sign up is started for a result; the cards checked below use plain starts, read through
        // nextStarted().
        tap(activity.findViewById(R.id.main_content_frame), "Sign up");
        Intent signUp = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ForumSignUpActivity.class.getName(), signUp.getComponent().getClassName());
        assertEquals(8, signUp.getLongExtra("ARG_MODULE_ID", 0));

        // With a user set, the refresh shows the signed-in cards, including Messages,
        // Conversations and Profile.
        module.user = bob();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        AppTestSupport.idle();
        // Pairs of card text and the activity that card must start; each intent must carry module
        // id 8.
        Object[][] items = {{"Messages", ForumMessageActivity.class}, {"Conversations", ForumConversationActivity.class},
                {"Profile", ForumProfileActivity.class}, {"People", ForumPeopleActivity.class}, {"Statistics", ForumStatisticsActivity.class}};
        for (Object[] item : items) {
            tap(activity.findViewById(R.id.main_content_frame), (String) item[0]);
            Intent intent = nextStarted();
            assertEquals(((Class<?>) item[1]).getName(), intent.getComponent().getClassName());
            assertEquals(8, intent.getLongExtra("ARG_MODULE_ID", 0));
            // Built from the intent, the profile screen shows its extras as text: module 8, then
            // the user id and name set above.
            if (item[1] == ForumProfileActivity.class)
                assertEquals(Arrays.asList("ARG_MODULE_ID: 8\nARG_USER_ID: 2\nARG_USER_NAME: bob\n"),
                        texts(build(ForumProfileActivity.class, intent).findViewById(android.R.id.content)));
        }

        // Submitting a query in the account screen's search view starts the search screen with the
        // query and module id.
        account(activity).searchView.setQuery("derby", true);
        Intent search = nextStarted();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("derby", search.getStringExtra("ARG_SEARCH_QUERY"));
        assertEquals(8, search.getLongExtra("ARG_MODULE_ID", 0));
    }

    @Test
    public void statisticsShowARowPerCounterTheServerGives() throws Exception {
        MainActivity activity = openForum();
        tap(activity.findViewById(R.id.main_content_frame), "Statistics");
        ForumStatisticsActivity screen = build(ForumStatisticsActivity.class, nextStarted());
        View root = screen.findViewById(android.R.id.content);
        List<String> rows = texts(root);
        // The first ten rows are the header followed by label and value pairs from the stub
        // server's data. The value at index 10, after Online, is not compared, and the next pair
        // is guests online with 3.
        assertEquals(Arrays.asList("Statistics", "Threads", "5", "Posts", "81", "Members", "4", "Active members", "3", "Online"),
                rows.subList(0, 10));
        assertEquals(Arrays.asList("Guests online", "3"), rows.subList(11, 13));
        tap(root, "Posts");
        // Tapping a row's label shows that row's value in a toast.
        assertEquals("81", ShadowToast.getTextOfLatestToast());

        // another server whose data gives big figures and leaves counters out
        File data = new File("target/forum-stats.json");
        // Data for a second stub server: one thread with 1,234,567 posts, 12345 guests online, and
        // only two fields listed. The screen then shows just those two rows, with grouping
        // separators.
        Files.write(data.toPath(), "{\"threads\": [{\"posts\": 1234567}], \"guests_online\": 12345, \"stats_fields\": [\"total_posts\", \"guest_online\"]}".getBytes());
        // Started on port 18082 with the data file; its first line of output must contain "ready"
        // before the module is pointed at it.
        Process server = new ProcessBuilder("python3", "stubs/forum_server.py", "18082", data.getPath()).redirectErrorStream(true).start();
        try {
            assertTrue(new java.util.Scanner(server.getInputStream()).nextLine().contains("ready"));
            // The module's url now points at the second server and stays that way after the server
            // stops.
            module.url = "http://127.0.0.1:18082/";
            shadowOf(screen).clickMenuItem(R.id.menu_refresh);
            AppTestSupport.idle();
            assertEquals(Arrays.asList("Statistics", "Posts", "1,234,567", "Guests online", "12,345"), texts(root));
        } finally {
            // waitFor makes sure the process has ended before the next refresh runs.
            server.destroy();
            server.waitFor();
        }
        // This refresh hits the stopped server, so the screen shows "No statistics" and a toast
        // with some text.
        shadowOf(screen).clickMenuItem(R.id.menu_refresh);
        AppTestSupport.idle();
        assertEquals(Arrays.asList("No statistics"), texts(root));
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.list);
    }

    @SuppressWarnings("unchecked")
    private static ArrayAdapter<Conversation> adapter(Activity activity) {
        // The list has a footer, so its adapter is a HeaderViewListAdapter and the conversations
        // live in the wrapped ArrayAdapter.
        return (ArrayAdapter<Conversation>) ((HeaderViewListAdapter) list(activity).getAdapter()).getWrappedAdapter();
    }

    private static void scrollToEnd(Activity activity) throws Exception {
        ListView list = list(activity);
        // Selecting the last position, the footer, and laying the list out shows its end, which
        // makes the screen load the next page.
        list.setSelection(list.getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        AppTestSupport.idle();
    }

    @Test
    public void conversationsComeTwentyAPageAndOpen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The credentials are stored before the module opens, so the forum signs in with them on
        // opening.
        app.settings.setForumUserName(module, "alice");
        app.settings.setForumPassword(module, "alicepw");
        // Opens module 8 directly instead of going through the home list.
        activity.openModule("Forum", 8L, "module-forum", true, false);
        AppTestSupport.idle();
        tap(activity.findViewById(R.id.main_content_frame), "Conversations");
        ForumConversationActivity screen = build(ForumConversationActivity.class, nextStarted());
        // A page of size one is asked only to read the server's total count.
        int total = app.forumManager.getConversations(8, 0, 1).data.totalCount;
        // The first page holds 20 conversations, followed by the loading footer.
        assertEquals(20, adapter(screen).getCount());
        assertEquals(1, list(screen).getFooterViewsCount());

        scrollToEnd(screen);
        // After one scroll the whole total is shown and the footer is gone; the second scroll adds
        // nothing.
        assertEquals(total, adapter(screen).getCount());
        assertEquals(0, list(screen).getFooterViewsCount());
        scrollToEnd(screen);
        assertEquals(total, adapter(screen).getCount());

        Conversation first = adapter(screen).getItem(0);
        View row = adapter(screen).getView(0, null, list(screen));
        assertEquals(first.title, text(row, R.id.conversationtitle));
        // List position 1, not 0, reaches the first conversation; its dialog shows the title and
        // lists the signed-in user first among the participants.
        list(screen).performItemClick(row, 1, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(first.title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Participants: alice"));

        shadowOf(screen).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // New conversation is started for a result with request code 8.
        assertEquals(8, request.requestCode);
        ForumNewConversationActivity compose = build(ForumNewConversationActivity.class, request.intent);
        type(compose, R.id.forum_to, "bob");
        type(compose, R.id.forum_subject, "Derby tickets");
        type(compose, R.id.forum_text, "Two spare");
        compose.findViewById(R.id.forum_send).performClick();
        AppTestSupport.idle();
        // Sending finishes with result code 1. Once that result is handed back, the server has one
        // more conversation and the list reloads from the first page, so it again shows 20 items
        // and the footer.
        assertEquals(1, shadowOf(compose).getResultCode());
        shadowOf(screen).receiveResult(request.intent, 1, null);
        AppTestSupport.idle();
        assertEquals(total + 1, app.forumManager.getConversations(8, 0, 1).data.totalCount);
        assertEquals(20, adapter(screen).getCount());
        assertEquals(1, list(screen).getFooterViewsCount());
        scrollToEnd(screen);
        assertEquals(total + 1, adapter(screen).getCount());
    }

    @Test
    public void aTapOnTheLoadingFooterOpensNothing() throws Exception {
        app.forumManager.signIn("alice", "alicepw");
        ForumConversationActivity screen = build(ForumConversationActivity.class,
                new Intent(app, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", 8L));
        // The app's background thread is held, so the next page waits while the footer is tapped.
        CountDownLatch hold = new CountDownLatch(1);
        // Queued first, this task occupies the background worker, so the page load the scroll asks
        // for cannot run yet.
        new BackgroundTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                try {
                    hold.await();
                } catch (InterruptedException ignored) {
                }
                return null;
            }
        }.execute();
        try {
            ListView list = list(screen);
            // Selecting the last position brings the footer into view; 100 ms of looper time lays
            // it out.
            list.setSelection(list.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View footer = list.getChildAt(list.getChildCount() - 1);
            // The last child is the footer, sitting at the last list position.
            assertEquals(list.getCount() - 1, list.getPositionForView(footer));
            float x = footer.getLeft() + footer.getWidth() / 2f, y = footer.getTop() + footer.getHeight() / 2f;
            // A down and an up at the footer's centre form a tap on it while the page is still
            // loading.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        } finally {
            // Released in finally, so a failed assertion does not leave the worker blocked for
            // later work.
            hold.countDown();
            AppTestSupport.idle();
        }
        // The tap opened no dialog, and once released the page loaded everything.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(app.forumManager.getConversations(8, 0, 1).data.totalCount, adapter(screen).getCount());
    }

    @Test
    public void signedOutTheBoxIsEmptyAndNewConversationAsksToSignIn() throws Exception {
        ForumConversationActivity screen = build(ForumConversationActivity.class,
                new Intent(app, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", 8L));
        // Signed out, the screen shows its empty view and a toast, and the new-conversation action
        // starts sign-in instead.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty).getVisibility());
        assertEquals("Not signed in", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.menu_new_conversation);
        assertEquals(ForumSignInActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void pagesAskTheirRangeAndTheLastPageIsShort() throws Exception {
        // Signs in through the manager directly, without any screen.
        assertTrue(app.forumManager.signIn("alice", "alicepw").success);
        int total = app.forumManager.getConversations(8, 0, 20).data.totalCount;
        assertEquals(20, app.forumManager.getConversations(8, 0, 20).data.conversations.size());
        // getConversations takes the module, a page number and a page size. Page 1 holds total −
        // 20 and page 2 holds nothing, so the total lies between 20 and 40; with 25 in all, page 1
        // holds 5.
        assertEquals(total - 20, app.forumManager.getConversations(8, 1, 20).data.conversations.size());
        assertEquals(0, app.forumManager.getConversations(8, 2, 20).data.conversations.size());
        List<Conversation> pageOfTen = app.forumManager.getConversations(8, 1, 10).data.conversations;
        // With pages of ten, page 1 starts at the eleventh of the first twenty, so page n starts
        // at n × size.
        assertEquals(app.forumManager.getConversations(8, 0, 20).data.conversations.get(10).id, pageOfTen.get(0).id);
    }

    private static Conversation conversation(String author, Date date, HashMap<String, HashMap<String, Object>> participants) {
        Conversation conversation = new Conversation();
        conversation.authorName = author;
        conversation.date = date;
        conversation.participants = participants;
        return conversation;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsFallBackToTheAuthorNameAndTheDefaultAvatar() throws Exception {
        app.forumManager.signIn("alice", "alicepw");
        ForumConversationActivity screen = build(ForumConversationActivity.class,
                new Intent(app, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", 8L));
        HashMap<String, Object> bob = new HashMap<>();
        // The display name is given as bytes, and the row must show it as text. The other
        // participant has an empty icon URL and no name, so its row falls back to the author name.
        bob.put("username", "Bobby".getBytes());
        bob.put("icon_url", "http://127.0.0.1:18080/img/avatar-bob.png");
        HashMap<String, Object> dave = new HashMap<>();
        dave.put("icon_url", "");
        HashMap<String, HashMap<String, Object>> participants = new HashMap<>();
        participants.put("bob", bob);
        participants.put("dave", dave);
        Date today = new Date();
        Date old = new Date(0);
        ArrayAdapter<Conversation> adapter = adapter(screen);
        adapter.clear();
        adapter.add(conversation("bob", today, participants));
        adapter.add(conversation("dave", old, participants));
        // An author with no participant map shows its name as given.
        adapter.add(conversation("ghost", today, null));

        View row = adapter.getView(0, null, list(screen));
        assertEquals("Bobby", text(row, R.id.conversationauthor));
        // Today's date shows as a time; the old date, at the epoch, shows as a date.
        assertEquals(DateUtils.formatTime(app, today, TimeZone.getDefault()), text(row, R.id.conversationtime));
        assertNotNull(((SimpleDraweeView) row.findViewById(R.id.usericon)).getController());
        row = adapter.getView(1, null, list(screen));
        assertEquals("dave", text(row, R.id.conversationauthor));
        assertEquals(DateUtils.formatDate(app, old, TimeZone.getDefault()), text(row, R.id.conversationtime));
        SimpleDraweeView avatar = row.findViewById(R.id.usericon);
        // With an empty icon URL no image controller is set, and a placeholder drawable is shown
        // instead.
        assertTrue(avatar.getController() == null && avatar.getDrawable() != null);
        assertEquals("ghost", text(adapter.getView(2, null, list(screen)), R.id.conversationauthor));
    }
}
