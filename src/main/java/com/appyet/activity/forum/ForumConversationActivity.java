/*
 * Shows the forum's conversation box fragment inside the ForumActivity frame. A tapped
 * conversation is answered with a dialog built from the session's selected conversation, and
 * activity results are passed on to the hosted fragment.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.leicester.news.football.R;

import java.util.TreeSet;

import app.data.forum.Conversation;
import app.forum.statistics.ForumConversationBoxFragment;

/** The conversation box; a tapped conversation shows its title and participants. */
public class ForumConversationActivity extends ForumActivity implements ForumConversationBoxFragment.ConversationSelectListener {
    @Override
    protected Fragment createFragment() {
        return new ForumConversationBoxFragment();
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        // The listener's module and conversation ids go unused; the dialog reads whichever
        // conversation the shared forum session holds as selected.
        Conversation conversation = ((ApplicationContext) getApplicationContext()).forumSession.selectedConversation;
        // Participant names are the map's keys, sorted and joined, e.g. keys bob and amy give
        // "amy, bob"; a null map gives an empty list.
        String participants = conversation.participants == null ? "" : TextUtils.join(", ", new TreeSet<>(conversation.participants.keySet()));
        new MaterialAlertDialogBuilder(this)
                .setTitle(conversation.title)
                .setMessage(getString(R.string.forum_participants, participants))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** The fragment starts the new-conversation screen through this activity. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ForumActivity adds its fragment under this tag, so the lookup also finds a fragment the
        // manager restored after the activity was recreated.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ForumFragment");
        if (fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
    }
}
