/*
 * Forum message screen with no fragment, so ForumActivity lists its extras.
 */
package com.appyet.activity.forum;

public class ForumMessageActivity extends ForumActivity {
}
