/*
 * Shows a forum module's account screen as two cards: an account card whose rows depend on sign-in
 * state and module features, and a forum card with people and statistics rows. onActivityCreated
 * reads the module id argument, looks up the ForumModule, hides both cards and starts
 * LoadAccountTask. That task loads the forum config and user off the main thread, then builds
 * fresh cards and swaps them in; the refresh item, a result with request code 111, and sign-out
 * outside MainActivity run it again. Each row has a type string that its click listener maps to a
 * forum activity, passing the module id as ARG_MODULE_ID. Sign-out clears the user and stored
 * credentials at once and leaves the server call to SignOutTask.
 */
package app.forum.statistics;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.leicester.news.football.R;

import app.common.BackgroundTask;
import app.common.IconTintHelper;
import app.data.forum.ForumModule;
import app.util.ColorUtils;
import app.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own search listener, so the search view's submit and close events arrive
 * here rather than at a separate handler.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    public ApplicationContext appContext;
    /**
     * Read from the ARG_MODULE_ID argument in onActivityCreated. Every intent this fragment starts
     * passes it on under the same key.
     */
    public long moduleId;
    public SearchView searchView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit checks it before
     * collapsing.
     */
    public MenuItem searchMenuItem = null;
    public CardViewNative accountCard;
    public CardViewNative forumCard;
    /**
     * The module for moduleId, fetched once in onActivityCreated. The menu, both cards and both
     * tasks all read its sign-in state and feature flags, so it must be set before any of them
     * run.
     */
    public ForumModule account;
    /**
     * Holds the most recent load task so that the refresh item can tell whether a load is still
     * running.
     */
    public LoadAccountTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment would not be asked for onCreateOptionsMenu, and neither
        // the search nor the refresh item would appear.
        this.setHasOptionsMenu(true);
        // Stored as the application context so the services and settings it exposes can be reached
        // from the background tasks and card classes.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Opens the search screen directly with the module id and the query, instead of relying on
        // the SearchView's own search intent.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        getActivity().startActivity(intent);
        // Collapses the expanded search field after submit, so the bar is back to normal when the
        // user returns from the results screen.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        // Returning true marks the submit as handled, so the SearchView does not run its default
        // search action as well.
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments() must hold ARG_MODULE_ID. If it is missing, getLong returns 0 and that id
        // is looked up as is.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        account = appContext.forumManager.getModule(moduleId);
        // The cards are found through the activity's view tree, which holds this fragment's
        // inflated layout by the time onActivityCreated runs.
        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        // Both cards start hidden and only become visible in LoadAccountTask.onPostExecute, so no
        // empty or stale card shows while loading.
        accountCard.setVisibility(View.GONE);
        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);
        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // reload the cards for request code 111
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Java binds && before ||, so the item is hidden when guest search is off and nobody
            // is signed in, or when the host is not MainActivity. For example, with guest search
            // off, a signed-in user and a MainActivity host, the first part is false and the
            // second is false, so search is shown.
            if (!account.canGuestSearch() && !account.isSignedIn() || !(getActivity() instanceof MainActivity)) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                // The action view comes from the menu XML and is used as the AndroidX SearchView,
                // so it must be declared with that class.
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
                // A white contrast colour means the action bar is dark, so both icons are tinted
                // white; any other result gets grey icons.
                if (ColorUtils.getContrastColor(appContext.theme.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.refresh);
                    IconTintHelper.tintMenuItem(appContext, refreshItem, R.color.white);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    IconTintHelper.tintMenuItem(appContext, searchMenuItem, R.color.white);
                } else {
                    refreshItem.setIcon(R.drawable.refresh);
                    IconTintHelper.tintMenuItem(appContext, refreshItem, R.color.grey600);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    IconTintHelper.tintMenuItem(appContext, searchMenuItem, R.color.grey600);
                }
            }
        } catch (Exception ex) {
            // A failure while setting up the menu is only logged; the inflated menu stays in
            // whatever state it reached.
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dark and light layouts are both expected to contain the progress bar and the two
        // card views that later code looks up by id.
        if (appContext.theme.isDark()) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        }
        return inflater.inflate(R.layout.forum_account_light, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // A new load starts only if none has run yet or the last one has finished, so repeated
            // taps do not stack overlapping loads.
            if (this.loadTask == null || this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                this.loadTask = new LoadAccountTask();
                this.loadTask.execute();
            }
        }
        // Always handing the item to the superclass leaves other menu items to the host activity.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes sure this fragment's menu items are shown again each time it resumes.
        setMenuVisibility(true);
    }

    public final void hideLoadingProgress() {
        try {
            // Returns quietly when the fragment has no view yet, for example if a load finishes
            // before the view exists.
            if (getView() != null) {
                // The progress bar is not hidden at once: a fast fade-out runs first and
                // HideProgressListener sets it to GONE when the fade ends.
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                animation.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(animation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            // The search field starts as an icon and expands only when tapped.
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            // getSystemService may return null, in which case the searchable configuration is
            // skipped and the view works only through the listeners set below.
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // The searchable info is looked up for the host activity's component, so it comes
                // from that activity's searchable metadata, if it has any.
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }
            // The fragment is registered as both listeners. onQueryTextSubmit starts the search
            // screen itself, so no searchable activity is needed for that path.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showLoadingProgress() {
        try {
            ((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves the SearchView's default behaviour, such as showing suggestions,
        // in place while the user types.
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView clear and close itself as usual.
        return false;
    }

    /**
     * Inner class so it can read the fragment's account, moduleId and appContext; one card is
     * built anew on every load.
     */
    public class AccountCard extends CardWithList {

        /**
         * Filled by initChildren each time the card is initialised, replacing the previous list.
         */
        public List<CardWithList.ListObject> items;

        //--------------------------------------------------------------------------------------------
        //Constructor & Init
        //--------------------------------------------------------------------------------------------
        public AccountCard(Context context) {
            super(context);
        }

        @Override
        public CardHeader initCardHeader() {
            // The header shows the user name and avatar only when a user is signed in with a
            // non-empty name; otherwise it shows the generic account title, and its avatar URL
            // stays empty so the default avatar is drawn.
            AccountHeader accountHeader = new AccountHeader(getContext());

            if (account.isSignedIn() && !TextUtils.isEmpty(account.user.userName)) {
                accountHeader.setTitle(account.user.userName);
                accountHeader.avatarUrl = account.user.avatarUrl;
            } else {
                accountHeader.setTitle(ForumAccountFragment.this.getString(R.string.account));
            }

            return accountHeader;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // The rows depend on the module state at build time, so a change in sign-in state is
            // only shown after a reload.
            items = new ArrayList<CardWithList.ListObject>();

            // Row order is fixed by the order of these checks. Signed out with sign-up enabled
            // gives Sign in, Sign up. Signed in with messages on and conversations off gives
            // Messages, Profile, Sign out.
            if (!account.isSignedIn()) {
                AccountItem item = new AccountItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.sign_in);
                item.type = "SIGNIN";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (!account.isSignedIn() && account.isSignUpEnabled()) {
                AccountItem item = new AccountItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.sign_up);
                item.type = "SIGNUP";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (account.isSignedIn() && account.isMessageEnabled()) {
                AccountItem item = new AccountItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.messages);
                item.type = "MESSAGE";
                item.iconRes = R.drawable.message_text_outline;
                items.add(item);
            }

            if (account.isSignedIn() && account.isConversationEnabled()) {
                AccountItem item = new AccountItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.conversations);
                item.type = "CONVERSATION";
                item.iconRes = R.drawable.message_text_outline;
                items.add(item);
            }

            if (account.isSignedIn()) {
                AccountItem item = new AccountItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.profile);
                item.type = "PROFILE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (account.isSignedIn()) {
                AccountItem item = new AccountItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.sign_out);
                item.type = "SIGNOUT";
                item.iconRes = R.drawable.logout_variant;
                items.add(item);
            }

            return items;
        }

        @Override
        public void initCard() {
        }

        /**
         * Both cards use the same dark or light row layout, chosen from the current theme each
         * time.
         */
        @Override
        public int getChildLayoutId() {

            int layout;
            if (appContext.theme.isDark()) {
                layout = R.layout.forum_account_cardwithlist_item_dark;
            } else {
                layout = R.layout.forum_account_cardwithlist_item_light;
            }

            return layout;
        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject item, View view, ViewGroup parent) {
            TextView labelView = (TextView) view.findViewById(R.id.row_label);
            TextView valueView = (TextView) view.findViewById(R.id.row_value);
            ImageView iconView = (ImageView) view.findViewById(R.id.icon);

            AccountItem info = (AccountItem) item;
            labelView.setText(info.title);
            // Rows built here have no value set, so the value text is empty; its text colour is
            // still read below.
            valueView.setText(info.value);
            iconView.setImageResource(info.iconRes);
            // The icon is tinted with the value text's current colour, so icons follow the row
            // text colour of the dark or light layout.
            iconView.setColorFilter(valueView.getCurrentTextColor());

            return view;
        }

        public class AccountItem extends CardWithList.DefaultListObject {

            public String title;
            public String value;
            public int iconRes;
            public String type;

            /**
             * Each item registers its own click listener when it is created, so every row is
             * clickable as soon as initChildren has built it.
             */
            public AccountItem(Card card) {
                super(card);
                setupClickListener();
            }

            public final void setupClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView linearListView, View view, int position, CardWithList.ListObject cardListItem) {
                        AccountItem accountItem = (AccountItem) cardListItem;

                        // Dispatch is by exact, case-sensitive match on the type string, which
                        // must match the strings assigned in initChildren. An unknown type does nothing.
                        if (accountItem.type.equals("MESSAGE")) {
                            Intent newActivity = new Intent(appContext, ForumMessageActivity.class);
                            newActivity.putExtra("ARG_MODULE_ID", moduleId);
                            ForumAccountFragment.this.getActivity().startActivity(newActivity);
                        } else if (accountItem.type.equals("CONVERSATION")) {
                            Intent newActivity = new Intent(appContext, ForumConversationActivity.class);
                            newActivity.putExtra("ARG_MODULE_ID", moduleId);
                            ForumAccountFragment.this.getActivity().startActivity(newActivity);
                        } else if (accountItem.type.equals("SETTINGS")) {
                            Intent newActivity = new Intent(appContext, ForumSettingsActivity.class);
                            newActivity.putExtra("ARG_MODULE_ID", moduleId);
                            ForumAccountFragment.this.getActivity().startActivity(newActivity);
                        } else if (accountItem.type.equals("PEOPLE")) {
                            Intent newActivity = new Intent(appContext, ForumPeopleActivity.class);
                            newActivity.putExtra("ARG_MODULE_ID", moduleId);
                            ForumAccountFragment.this.getActivity().startActivity(newActivity);
                        } else if (accountItem.type.equals("PROFILE")) {
                            // Checked again at click time because the sign-in state can change
                            // between building the card and the tap, and the profile screen needs
                            // the current user's name and id.
                            if (account.isSignedIn()) {
                                Intent newActivity = new Intent(appContext, ForumProfileActivity.class);
                                newActivity.putExtra("ARG_MODULE_ID", moduleId);
                                newActivity.putExtra("ARG_USER_NAME", account.user.userName);
                                newActivity.putExtra("ARG_USER_ID", account.user.userId);
                                ForumAccountFragment.this.getActivity().startActivity(newActivity);
                            }
                        } else if (accountItem.type.equals("SIGNIN")) {
                            Intent newActivity = new Intent(appContext, ForumSignInActivity.class);
                            newActivity.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign-in and sign-up are started for a result through the activity
                            // with codes 3 and 7.
                            ForumAccountFragment.this.getActivity().startActivityForResult(newActivity, 3);
                        } else if (accountItem.type.equals("SIGNUP")) {
                            Intent newActivity = new Intent(appContext, ForumSignUpActivity.class);
                            newActivity.putExtra("ARG_MODULE_ID", moduleId);
                            ForumAccountFragment.this.getActivity().startActivityForResult(newActivity, 7);
                        } else if (accountItem.type.equals("SIGNOUT")) {
                            // Sign-out asks for confirmation first; the No button has no listener,
                            // so it only closes the dialog.
                            new MaterialAlertDialogBuilder(ForumAccountFragment.this.getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(ForumAccountFragment.this.getString(R.string.sign_out_prompt))
                                    .setPositiveButton(ForumAccountFragment.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Local state is cleared right away so that any card
                                            // built from now on shows the signed-out rows, before
                                            // the server sign-out in SignOutTask has finished.
                                            account.user = null;

                                            // Clearing the stored user name and password stops
                                            // those saved details from being used to sign in
                                            // again.
                                            appContext.settings.setForumUserName(account, null);
                                            appContext.settings.setForumPassword(account, null);

                                            SignOutTask task = new SignOutTask();
                                            task.execute();

                                            // Under MainActivity the whole module is reloaded by
                                            // the activity; in any other host only this fragment's
                                            // cards are rebuilt.
                                            if (ForumAccountFragment.this.getActivity() instanceof MainActivity) {
                                                ((MainActivity) ForumAccountFragment.this.getActivity()).reloadModule(true, false, moduleId);
                                            } else {
                                                loadTask = new LoadAccountTask();
                                                loadTask.execute();
                                            }
                                        }
                                    }).setNegativeButton(ForumAccountFragment.this.getString(R.string.no), null)
                                    .show();
                        }
                    }
                });
            }
        }

        /**
         * Header used by the account card. Its avatar is a remote image when a URL is set, or else
         * the default avatar for the current theme.
         */
        public class AccountHeader extends CardHeader {
            public String avatarUrl;

            public AccountHeader(Context context) {
                // The header layout must provide card_header_ico as a Fresco view and
                // card_header_title as a TextView; either may be missing, since both are
                // null-checked.
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    //Icon
                    SimpleDraweeView imgAvatarIcon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (imgAvatarIcon != null) {
                        // An empty or null URL means no signed-in user with a name, so a bundled
                        // default avatar is shown in the dark or light variant.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            if (appContext.theme.isDark()) {
                                try {
                                    imgAvatarIcon.setController(
                                            Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(ImageRequestBuilder
                                                            .newBuilderWithResourceId(R.drawable.default_avatar_dark)
                                                            .build())
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(imgAvatarIcon.getController())
                                                    .build());
                                } catch (Exception ex) {
                                    ErrorLogger.log(ex);
                                }
                            } else {
                                try {
                                    imgAvatarIcon.setController(
                                            Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(ImageRequestBuilder
                                                            .newBuilderWithResourceId(R.drawable.default_avatar_light)
                                                            .build())
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(imgAvatarIcon.getController())
                                                    .build());
                                } catch (Exception ex) {
                                    ErrorLogger.log(ex);
                                }
                            }
                        } else {
                            try {
                                // A remote avatar is loaded from the URL; parse or build failures
                                // are logged and the previous image is left as it was.
                                imgAvatarIcon.setController(
                                        Fresco.newDraweeControllerBuilder()
                                                .setImageRequest(ImageRequestBuilder
                                                        .newBuilderWithSource(Uri.parse(avatarUrl))
                                                        .build())
                                                .setAutoPlayAnimations(false)
                                                .setOldController(imgAvatarIcon.getController())
                                                .build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    //Title
                    TextView textView = (TextView) view.findViewById(R.id.card_header_title);
                    if (textView != null) {
                        // The title given with setTitle is written into the view, with the title
                        // colour chosen by the theme.
                        textView.setText(mTitle);
                        if (appContext.theme.isDark()) {
                            textView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            textView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }
    /**
     * Card for forum-wide features; it has no sign-in checks, so its rows depend only on the
     * module's feature flags and the list may be empty.
     */
    public class StatisticsCard extends CardWithList {

        public List<CardWithList.ListObject> items;

        //--------------------------------------------------------------------------------------------
        //Constructor & Init
        //--------------------------------------------------------------------------------------------
        public StatisticsCard(Context context) {
            super(context);
        }

        @Override
        public CardHeader initCardHeader() {
            // The header title is always the forum label; unlike the account header it never shows
            // a user.
            StatisticsHeader header = new StatisticsHeader(getContext());
            header.setTitle(ForumAccountFragment.this.getString(R.string.forum));
            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            items = new ArrayList<CardWithList.ListObject>();

            // People comes before Statistics when both features are enabled.
            if (account.isPeopleEnabled()) {
                StatisticsItem item = new StatisticsItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.people);
                item.type = "PEOPLE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }
            if (account.isStatisticsEnabled()) {
                StatisticsItem item = new StatisticsItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.statistics);
                item.type = "STATISTICS";
                item.iconRes = R.drawable.label_variant_outline;
                items.add(item);
            }

            return items;
        }

        @Override
        public void initCard() {
        }

        @Override
        public int getChildLayoutId() {

            int layout;
            if (appContext.theme.isDark()) {
                layout = R.layout.forum_account_cardwithlist_item_dark;
            } else {
                layout = R.layout.forum_account_cardwithlist_item_light;
            }

            return layout;
        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject item, View view, ViewGroup parent) {
            TextView labelView = (TextView) view.findViewById(R.id.row_label);
            TextView valueView = (TextView) view.findViewById(R.id.row_value);
            ImageView iconView = (ImageView) view.findViewById(R.id.icon);

            StatisticsItem info = (StatisticsItem) item;
            labelView.setText(info.title);
            valueView.setText(info.value);
            iconView.setImageResource(info.iconRes);
            // Tinted the same way as the account rows, so icons on both cards match.
            iconView.setColorFilter(valueView.getCurrentTextColor());

            return view;
        }

        public class StatisticsItem extends CardWithList.DefaultListObject {

            public String title;
            public String value;
            public int iconRes;
            public String type;

            public StatisticsItem(Card card) {
                super(card);
                setupClickListener();
            }

            public final void setupClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView linearListView, View view, int position, CardWithList.ListObject cardListItem) {
                        StatisticsItem statisticsItem = (StatisticsItem) cardListItem;

                        // Only STATISTICS and PEOPLE are handled; any other type does nothing.
                        if (statisticsItem.type.equals("STATISTICS")) {
                            Intent newActivity = new Intent(appContext, ForumStatisticsActivity.class);
                            newActivity.putExtra("ARG_MODULE_ID", moduleId);
                            ForumAccountFragment.this.getActivity().startActivity(newActivity);
                        } else if (statisticsItem.type.equals("PEOPLE")) {
                            Intent newActivity = new Intent(appContext, ForumPeopleActivity.class);
                            newActivity.putExtra("ARG_MODULE_ID", moduleId);
                            ForumAccountFragment.this.getActivity().startActivity(newActivity);
                        }
                    }
                });
            }
        }

        /**
         * Same header layout as the account card, but with no avatar URL the icon view is hidden
         * instead of showing a default image.
         */
        public class StatisticsHeader extends CardHeader {
            public String avatarUrl;

            public StatisticsHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    //Icon
                    SimpleDraweeView imgAvatarIcon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (imgAvatarIcon != null) {
                        if (TextUtils.isEmpty(avatarUrl)) {
                            // Hiding the icon with GONE removes its space from the layout as well,
                            // so the title sits where the icon would be.
                            imgAvatarIcon.setVisibility(View.GONE);
                        } else {
                            try {
                                imgAvatarIcon.setController(
                                        Fresco.newDraweeControllerBuilder()
                                                .setImageRequest(ImageRequestBuilder
                                                        .newBuilderWithSource(Uri.parse(avatarUrl))
                                                        .build())
                                                .setAutoPlayAnimations(false)
                                                .setOldController(imgAvatarIcon.getController())
                                                .build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    //Title
                    TextView textView = (TextView) view.findViewById(R.id.card_header_title);
                    if (textView != null) {
                        textView.setText(mTitle);
                        if (appContext.theme.isDark()) {
                            textView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            textView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

    }

    /**
     * Hides the progress bar once the fade-out from hideLoadingProgress ends; until then the bar
     * stays visible while it fades.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Loads what the cards need off the main thread, then builds both cards on the main thread in
     * onPostExecute.
     */
    public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            // Runs before the background work, so the progress bar is visible for the whole load.
            showLoadingProgress();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // The config is loaded only once per module; later runs skip this while
                // account.config is set.
                if (account.config == null) {
                    appContext.forumManager.loadForumConfig(moduleId);
                }
                // When there is no user object, the manager signs in with the stored name and
                // password only if it is not already logged in, and then loads the user for this
                // module.
                if (account.user == null) {
                    if (!appContext.forumManager.isLoggedIn()) {
                        String username = appContext.settings.getForumUserName(account);
                        String password = appContext.settings.getForumPassword(account);
                        appContext.forumManager.signIn(username, password);
                    }
                    appContext.forumManager.loadForumUser(moduleId);
                }
            } catch (Exception ex) {
                // Any failure ends the background step with false; sign-in, config and user
                // loading share this one handler.
                ErrorLogger.log(ex);
                return false;
            }
            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Boolean result) {
            // The task can finish after the fragment has been detached; without this check
            // getString and the card views would be used on a fragment that no longer has them.
            if (!ForumAccountFragment.this.isAdded()) {
                return;
            }

            // New card objects are built on every load from the module state as it is now, and the
            // result flag is not checked, so a failed load still shows cards for whatever state is
            // present.
            AccountCard newAccountCard = new AccountCard(appContext);
            newAccountCard.init();

            // A card view that has never held a card gets setCard; after that replaceCard is used
            // to swap in the new one.
            if (ForumAccountFragment.this.accountCard.getCard() == null) {
                ForumAccountFragment.this.accountCard.setCard(newAccountCard);
            } else {
                ForumAccountFragment.this.accountCard.replaceCard(newAccountCard);
            }
            ForumAccountFragment.this.accountCard.setVisibility(View.VISIBLE);

            StatisticsCard newForumCard = new StatisticsCard(appContext);
            newForumCard.init();

            if (ForumAccountFragment.this.forumCard.getCard() == null) {
                ForumAccountFragment.this.forumCard.setCard(newForumCard);
            } else {
                ForumAccountFragment.this.forumCard.replaceCard(newForumCard);
            }
            ForumAccountFragment.this.forumCard.setVisibility(View.VISIBLE);

            // The progress bar is hidden only after both cards have been set and made visible.
            hideLoadingProgress();
        }
    }

    /**
     * Runs the server-side sign-out after the confirmation dialog has already cleared the local
     * user and stored credentials.
     */
    public class SignOutTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Holds the value returned by signOut for this module; it is written on the background
         * thread.
         */
        public boolean accountRemoved;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // The session is cleared after signOut returns, so the sign-out call runs while the
            // session still exists.
            accountRemoved = appContext.forumManager.signOut(moduleId);
            appContext.forumManager.clearSession();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                // Nothing is updated after sign-out, since the dialog handler has already started
                // a reload; only the attached state is checked.
                if (!ForumAccountFragment.this.isAdded()) {
                    return;
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

}
