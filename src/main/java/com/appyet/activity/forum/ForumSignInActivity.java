/*
 * Signs a user in to one forum module, named by ARG_MODULE_ID, with the form's user name and
 * password. The module is looked up once in onCreate. Each tap starts a SignInTask that selects
 * that module again, signs in and loads the forum user on success. It then saves the credentials
 * for that module and finishes, or shows the failure.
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

import java.util.Map;

import app.common.BackgroundTask;
import app.data.forum.ForumModule;
import app.service.ForumClient.ServiceResult;

/** Signs in on the forum's server; on success keeps the credentials and ends with RESULT_OK. */
public class ForumSignInActivity extends AppCompatActivity {
    private ApplicationContext appContext;
    private ForumModule module;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        appContext = (ApplicationContext) getApplicationContext();
        // A missing extra looks up module 0.
        module = appContext.forumManager.getModule(getIntent().getLongExtra("ARG_MODULE_ID", 0));
        // The user name is trimmed; the password is passed exactly as typed.
        findViewById(R.id.forum_sign_in).setOnClickListener(v -> new SignInTask(
                ((EditText) findViewById(R.id.forum_user_name)).getText().toString().trim(),
                ((EditText) findViewById(R.id.forum_password)).getText().toString()).execute());
    }

    private class SignInTask extends BackgroundTask<Void, Void, ServiceResult<Map<String, Object>>> {
        private final String userName;
        private final String password;

        SignInTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        public ServiceResult<Map<String, Object>> doInBackground(Void... params) {
            // signIn acts on the module looked up last.
            appContext.forumManager.getModule(module.moduleId);
            ServiceResult<Map<String, Object>> result = appContext.forumManager.signIn(userName, password);
            // The forum user is loaded only after a successful sign-in, as part of the task's
            // work, before the result is returned.
            if (result.success)
                appContext.forumManager.loadForumUser(module.moduleId);
            return result;
        }

        @Override
        public void onPostExecute(ServiceResult<Map<String, Object>> result) {
            if (result.success) {
                // Settings keys both values by the module's id, so each forum module keeps its own
                // credentials.
                appContext.settings.setForumUserName(module, userName);
                appContext.settings.setForumPassword(module, password);
                setResult(RESULT_OK);
                finish();
            } else {
                TextView message = findViewById(R.id.forum_message);
                // An empty or null server message falls back to the generic sign-in failure text.
                message.setText(TextUtils.isEmpty(result.message) ? getString(R.string.sign_in_failed) : result.message);
                message.setVisibility(View.VISIBLE);
            }
        }
    }
}
