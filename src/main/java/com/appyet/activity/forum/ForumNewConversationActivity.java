/*
 * Sends a new forum conversation from the form's recipients, subject and text through the forum
 * manager, for the module given as ARG_MODULE_ID. Each send tap builds a SendTask that takes a
 * snapshot of the form fields and runs the request. It then either finishes the screen or shows
 * the server's message.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.leicester.news.football.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.common.BackgroundTask;
import app.service.ForumClient.ServiceResult;

/** Starts a conversation with the users named in "to" (comma separated); ends with result 1. */
public class ForumNewConversationActivity extends AppCompatActivity {
    private ApplicationContext appContext;
    private long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_conversation);
        appContext = (ApplicationContext) getApplicationContext();
        // A missing extra gives module 0.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        findViewById(R.id.forum_send).setOnClickListener(v -> new SendTask().execute());
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /**
     * Field initializers and the constructor read the EditTexts when the task is built in the
     * click handler, so later edits don't change a send already started.
     */
    private class SendTask extends BackgroundTask<Void, Void, ServiceResult<Map<String, Object>>> {
        private final List<String> userNames = new ArrayList<>();
        private final String subject = text(R.id.forum_subject);
        private final String body = text(R.id.forum_text);

        /**
         * Splits on commas and drops blank names, e.g. "amy, ,bob" becomes amy and bob; an empty
         * field splits into one empty string and gives no names.
         */
        SendTask() {
            for (String name : text(R.id.forum_to).split(","))
                if (!name.trim().isEmpty())
                    userNames.add(name.trim());
        }

        @Override
        public ServiceResult<Map<String, Object>> doInBackground(Void... params) {
            return appContext.forumManager.newConversation(moduleId, userNames, subject, body);
        }

        @Override
        public void onPostExecute(ServiceResult<Map<String, Object>> result) {
            if (result.success) {
                setResult(RESULT_FIRST_USER);
                finish();
            } else {
                TextView message = findViewById(R.id.forum_message);
                // An empty or null server message falls back to the standard error text.
                message.setText(TextUtils.isEmpty(result.message) ? getString(R.string.standard_error_message) : result.message);
                message.setVisibility(View.VISIBLE);
            }
        }
    }
}
