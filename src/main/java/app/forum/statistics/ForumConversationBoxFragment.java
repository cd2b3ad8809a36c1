/*
 * Shows one forum module's conversations as a list that loads in pages of pageSize through
 * LoadConversationsTask and grows as the user scrolls to the end. pageIndex, hasMore, loadTask and
 * adapter are shared by the scroll listener, the refresh menu item and onActivityResult, and any
 * of them can start a load. A load is only started once the previous task has FINISHED. Lifecycle
 * order matters: onAttach needs an activity implementing ConversationSelectListener, onCreate sets
 * appContext, and onActivityCreated then reads the module id, builds the header and footer, and
 * starts the first load. Tapping a row stores the conversation in the forum session and reports it
 * to the activity.
 */
package app.forum.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.leicester.news.football.R;

import app.common.BackgroundTask;
import app.common.IconTintHelper;
import app.data.forum.Conversation;
import app.data.forum.ConversationPage;
import app.data.forum.ForumModule;
import app.service.ForumClient.ServiceResult;
import app.util.ColorUtils;
import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {

    private ApplicationContext appContext;

    private TextView emptyView;
    private ListView listView;
    private ConversationAdapter adapter;
    private View footerView;

    /**
     * Implemented by the attaching activity and called with the module id and conversation id of
     * the tapped row.
     */
    public interface ConversationSelectListener {
        void onConversationSelected(Long moduleId, String conversationId);
    }

    private ConversationSelectListener listener;

    private ForumModule forumModule;

    /**
     * Index of the last page loaded successfully. -1 means none, so the next request asks for page
     * pageIndex + 1 = 0. Only onPostExecute advances it, and only on success.
     */
    private int pageIndex = -1;
    /**
     * Also the end-of-data threshold: a page holding fewer than 20 items sets hasMore to false.
     */
    private int pageSize = 20;
    private boolean hasMore = true;
    private boolean loading = false;
    /**
     * Null until the first load. The scroll listener and refresh only start a new task once this
     * one reports FINISHED, so two loads never append at once.
     */
    private LoadConversationsTask loadTask;
    private long moduleId;


    public ForumConversationBoxFragment() {
    }

    /**
     * Resolves the actionBarSize attribute from the activity's theme. It returns -1 when that
     * attribute has no dimension.
     */
    public int getActionBarHeight() {
        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        int[] attrs = new int[]{R.attr.actionBarSize};
        TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);
        int px = ta.getDimensionPixelSize(0, -1);
        ta.recycle();
        return px;
    }

    /**
     * The spinner stays visible while it fades, and ProgressHideListener sets it to GONE only when
     * the animation ends. The getView check covers a load that finishes after the view is
     * destroyed.
     */
    private void hideProgressAnimated() {
        try {
            if (getView() != null) {
                ProgressBar progressSpinnerView = (ProgressBar) getView()
                        .findViewById(R.id.progress);
                Animation fadeOutAnim = AnimationUtils.loadAnimation(
                        getActivity(), R.anim.fade_out_fast);
                fadeOutAnim.setAnimationListener(new ProgressHideListener(progressSpinnerView));
                progressSpinnerView.startAnimation(fadeOutAnim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * For example, tapping the first conversation gives position 1 and adapter item 0. The
     * conversation is put into the shared forum session before the listener is told its id.
     */
    private void openConversation(int position) {
        // position - 1 skips the header view
        Conversation conversation = adapter.getItem(position - 1);
        appContext.forumSession.selectedConversation = conversation;
        listener.onConversationSelected(moduleId, conversation.id);
    }

    private void showProgressBar() {
        try {
            // No getView null check here; a missing view throws, and the exception is logged.
            ProgressBar progressSpinnerView = (ProgressBar) getView().findViewById(R.id.progress);
            progressSpinnerView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        try {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // This is the key ForumBrowseHostFragment puts into the child's arguments.
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            // onOptionsItemSelected reads forumModule later to check the sign-in state.
            forumModule = appContext.forumManager.getModule(moduleId);

            this.emptyView = (TextView) view.findViewById(R.id.empty);
            this.emptyView.setVisibility(View.GONE);

            if (appContext.theme.isDark()) {
                this.emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                this.emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }


            this.listView = (ListView) view.findViewById(R.id.list);
            this.listView.setVisibility(View.GONE);

            // Add a header view so item at 0 position won't stay behind ActionBar
            View fakeHeaderView = new View(getActivity());
            // The height is the action bar height plus 2dp converted by DisplayUtils. For example,
            // a 56px bar and 4px from dpToPx give a 60px header.
            fakeHeaderView.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() +
                    DisplayUtils.dpToPx(appContext, 2)));
            fakeHeaderView.setMinimumHeight(getActionBarHeight());
            // Without this, a tap on the header would reach openConversation(0) and ask the
            // adapter for item -1.
            fakeHeaderView.setClickable(true);
            listView.addHeaderView(fakeHeaderView);

            // position counts the header row, and openConversation subtracts it.
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    openConversation(position);
                }
            });

            this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Load the next page once the end of the list is reached
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 &&
                            firstVisibleItem + visibleItemCount == totalItemCount
                            && !loading && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                        // Reached when the last visible row is the last row, which includes the
                        // header and footer. For example, header + 20 items + footer = 22 rows, so
                        // firstVisibleItem 15 with 7 visible triggers. A null loadTask never
                        // passes, so scrolling cannot start loading before the first task exists.
                        loadTask = new LoadConversationsTask();
                        loadTask.execute();
                    }
                }
            });

            // Add footer view only if still hasMore
            if (hasMore) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // A view recreated after the last page had already been reached gets no footer.
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                // Like the header, the footer handles its own taps, so none reaches
                // openConversation with a position past the last conversation.
                footerView.setClickable(true);
                listView.addFooterView(footerView);
            }

            // A null task means this is the first view. Otherwise the fields carry over from an
            // earlier view: a finished task's adapter is attached to the new ListView here, and a
            // running task attaches it in onPostExecute.
            if (loadTask == null) {
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            } else {

                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null && adapter.getCount() > 0) {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        // adapter can still be null here if every earlier load failed, and the
                        // empty view is shown then.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 8 matches the startActivityForResult call in onOptionsItemSelected. Result
        // RESULT_FIRST_USER reloads the list from page 0.
        if (requestCode == 8) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();

                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                // The adapter is cleared first so that page 0 is not appended after stale rows. -1
                // makes the new task ask for page 0.
                pageIndex = -1;
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a clear message, so the missing listener is not found
            // later in openConversation.
            listener = (ConversationSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ConversationSelectListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);

        // Set Context
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        // Change icon colors accordingly
        try {
            // White icons are used when white contrasts with the current action bar background,
            // and grey600 icons otherwise.
            MenuItem refreshItem = menu
                    .findItem(R.id.menu_refresh);
            MenuItem newConversationItem = menu
                    .findItem(R.id.menu_new_conversation);

            // Set icon tint color
            if (ColorUtils.getContrastColor(appContext.theme.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                // Refresh
                refreshItem.setIcon(R.drawable.refresh);
                IconTintHelper.tintMenuItem(appContext, refreshItem, R.color.white);
                // New conversation
                newConversationItem.setIcon(R.drawable.pencil_outline);
                IconTintHelper.tintMenuItem(appContext, newConversationItem, R.color.white);

            } else {
                // Refresh
                refreshItem.setIcon(R.drawable.refresh);
                IconTintHelper.tintMenuItem(appContext, refreshItem, R.color.grey600);
                // New conversation
                newConversationItem.setIcon(R.drawable.pencil_outline);
                IconTintHelper.tintMenuItem(appContext, newConversationItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    /**
     * The layout is inflated with a null parent, so its root layout attributes are not resolved
     * against the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new_conversation:
                // Sign-in is started without a result code, so coming back from it does not
                // reload. The new-conversation screen uses request code 8, which onActivityResult
                // checks.
                if (!forumModule.isSignedIn()) {
                    Intent i = new Intent(appContext, ForumSignInActivity.class);
                    i.putExtra("ARG_MODULE_ID", moduleId);
                    getActivity().startActivity(i);
                } else {
                    Intent i = new Intent(appContext, ForumNewConversationActivity.class);
                    i.putExtra("ARG_MODULE_ID", moduleId);
                    getActivity().startActivityForResult(i, 8);
                }
                break;


            case R.id.menu_refresh:
                // Refresh is ignored while a load is still running.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();

                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    pageIndex = -1;
                    loadTask = new LoadConversationsTask();
                    loadTask.execute();
                }
                break;
        }
        // Handled items also return whatever the superclass returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Enable/Disable icons

        menu.findItem(R.id.menu_refresh).setEnabled(true);

        // Refresh is re-enabled every time the menu is prepared.
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Caches a row's subviews in its tag, so recycled rows skip findViewById.
     */
    public class ConversationViewHolder {
        TextView authorView;
        TextView timeView;
        TextView titleView;
        SimpleDraweeView avatarView;
        TextView contentView;
    }

    /**
     * Fetches page pageIndex + 1 off the main thread and merges it in onPostExecute. pageIndex
     * only changes there and only on success, so the next load after a failed page asks for the
     * same index again.
     */
    private class LoadConversationsTask extends BackgroundTask<Void, Void, ServiceResult<ConversationPage>> {

        @Override
        public void onPreExecute() {

            // Show Progress Bar
            emptyView.setVisibility(View.GONE);
            showProgressBar();
        }

        @Override
        public ServiceResult<ConversationPage> doInBackground(Void... params) {
            try {
                // For example, after pages 0 and 1 have loaded, pageIndex is 1 and this requests
                // page 2.
                int index = pageIndex + 1;
                return appContext.forumManager.getConversations(moduleId, index, pageSize);
            } catch (Exception ex) {
                // The exception is logged and null is returned, which onPostExecute handles as a
                // failed load.
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ServiceResult<ConversationPage> result) {

            // The fragment may have been detached during the network call, and views, resources
            // and getString need it attached.
            if (!isAdded()) return;

            if (result != null && result.success && result.data != null && result.data.conversations != null) {
                pageIndex++;
                // The first successful page's list becomes the adapter's backing list. The card
                // layout is chosen by theme, and getView inflates that layout rather than the
                // resource id passed to the superclass.
                if (adapter == null) {
                    if (appContext.theme.isDark()) {
                        adapter = new ConversationAdapter(appContext,
                                R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext,
                                R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    // A ListView from a recreated view may have no adapter yet, so one is attached
                    // here.
                    adapter.addAll(result.data.conversations);
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // Last page when fewer items than the page size were returned. Each page sets it
                // again, so a reload from page 0 can page on.
                hasMore = result.data.conversations.size() >= pageSize;

                // Remove foot view, or put it back once a reload finds more pages
                if (!hasMore) {
                    // For example, a page of 7 with pageSize 20 sets hasMore to false and removes
                    // the footer. A later reload that returns 20 adds it back, because the footer
                    // count is then 0.
                    listView.removeFooterView(footerView);
                } else if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(footerView);
                }

                // An empty first page shows the empty view instead of an empty list.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                if (pageIndex == 0) {
                    // Only after page 0 (first load or reload) does the list jump to the first
                    // conversation under the header.
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;
                hideProgressAnimated();
            } else {
                // Any failed load, including a later page, hides the whole list and leaves
                // pageIndex and hasMore unchanged.
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                // Something went wrong
                String msg = (result == null || result.message == null || result.message.length() <= 0) ? getString(R.string.standard_error_message) : result.message;
                // The server's message is shown if it is non-empty, and the generic error string
                // otherwise.
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }

            hideProgressAnimated();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

    }

    /**
     * Binds conversations to cards. ArrayAdapter keeps the given list as its backing list, so
     * addAll and clear change the same list that getView reads through conversations.
     */
    private class ConversationAdapter extends ArrayAdapter<Conversation> {

        private LayoutInflater inflater;
        private List<Conversation> conversations;
        private int itemLayoutId;
        private ApplicationContext appContext;

        public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> conversations, int itemLayoutId) {
            super(context, textViewResourceId, conversations);
            // The application context is kept so that theme and resources come from the shared
            // ApplicationContext.
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.conversations = conversations;
            this.itemLayoutId = itemLayoutId;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ConversationViewHolder holder;
                // Check if an existing view is being reused, otherwise inflate
                // the
                // view
                if (convertView == null) {
                    // Inflated without a parent; the ListView supplies layout params when it
                    // attaches the row.
                    convertView = inflater.inflate(itemLayoutId, null, false);

                    // Initialize the view holder and store its reference as
                    // tag
                    holder = new ConversationViewHolder();
                    holder.authorView = (TextView) convertView.findViewById(R.id.conversationauthor);
                    holder.timeView = (TextView) convertView.findViewById(R.id.conversationtime);
                    holder.titleView = (TextView) convertView.findViewById(R.id.conversationtitle);
                    holder.contentView = (TextView) convertView.findViewById(R.id.shortcontent);
                    holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
                    convertView.setTag(holder);
                } else {
                    // Get the view holder from existing view
                    holder = (ConversationViewHolder) convertView.getTag();
                }

                // Fill the view holder with data
                Conversation conversation = conversations.get(position);
                String author = null;
                String avatar = null;
                // participants maps an author name to that user's info. In it, "icon_url" holds a
                // String and "username" holds raw bytes.
                HashMap<String, HashMap<String, Object>> participants = conversation.participants;
                if (participants != null) {
                    if (participants.containsKey(conversation.authorName)) {
                        HashMap<String, Object> userinfo = participants.get(conversation.authorName);
                        if (userinfo.containsKey("icon_url")) {
                            avatar = (String) userinfo.get("icon_url");
                        }
                        if (userinfo.containsKey("username")) {
                            // new String(byte[]) decodes with the platform default charset.
                            author = new String((byte[]) userinfo.get("username"));
                        }
                    }
                }
                // A missing or empty icon_url, or no participants, falls back to the theme's
                // default avatar.
                if (avatar != null && avatar.length() > 0) {
                    Uri uri = Uri.parse(avatar);
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .setAutoPlayAnimations(true)
                            .setOldController(holder.avatarView.getController())
                            .build();
                    holder.avatarView.setController(controller);
                } else {
                    if (appContext.theme.isDark()) {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }
                }
                // With no participants entry, or no username in it, the raw authorName is shown.
                if (author == null) {
                    author = conversation.authorName;
                }
                // Author
                holder.authorView.setText(author);

                // Date
                if (conversation.date != null) {
                    // A date from today shows the time only, and any other date shows the date.
                    // Both use the device's default time zone.
                    holder.timeView.setVisibility(View.VISIBLE);
                    boolean isToday = DateUtils.isSameDay(conversation.date, new Date());
                    if (isToday) {
                        holder.timeView.setText(
                                DateUtils.formatTime(appContext, conversation.date, TimeZone
                                        .getDefault()));
                    } else {
                        holder.timeView.setText(
                                DateUtils.formatDate(appContext, conversation.date, TimeZone
                                        .getDefault()));
                    }
                } else {
                    // The text is cleared because a recycled row may still show the previous
                    // conversation's date.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                // Set TextView color based on Theme
                if (appContext.theme.isDark()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // Title
                if (conversation.title != null && conversation.title.length() > 0) {
                    // A null or empty title hides the title view. Recycled rows set visibility
                    // again every time, so a hidden title comes back when needed.
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                // A binding error is logged, and the row is returned as far as it was filled.
                ErrorLogger.log(ex);
            }

            // Return the completed view to render on screen
            return convertView;
        }
    }

    /**
     * Keeps a reference to the spinner so it can be set to GONE once the fade-out ends.
     */
    private class ProgressHideListener implements Animation.AnimationListener {

        ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Until this point the fading spinner stays laid out and visible.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

}
