/*
 * Base activity that subclasses extend to get lifecycle logging and analytics. When it is built
 * with a tag, each lifecycle callback logs a line with the task ID, and onCreate also queues an
 * open_page user event that names the tag. onResume and onPause report to MobclickAgent whether or
 * not a tag is set. Every override calls the superclass method before doing its own work.
 */
package com.teltania.android.app_core;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.Logger;
import com.umeng.analytics.MobclickAgent;

public class BaseAppCompatActivity extends AppCompatActivity {
    /**
     * Null when the no-argument constructor is used, which turns off all logging and the open_page
     * event; only the MobclickAgent calls still run.
     */
    String logTag = null;
    public BaseAppCompatActivity(String tag)
    {
        super();
        this.logTag = tag;
    }

    public BaseAppCompatActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.logTag != null) {
            // record a page-open event for this activity
            UserEvent event = new UserEvent();
            event.setEventName("open_page");
            // target holds the page tag and target2 the callback name, so events from different
            // pages can be told apart.
            event.setTarget(this.logTag);
            event.setTarget2("onCreate");
            UserEventManager.getInstance().addEvent(event);

            Logger.log(logTag, "onCreate, taskId:" + this.getTaskId());
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.logTag != null) {
            Logger.log(logTag, "onDestroy, taskId:" + this.getTaskId());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (this.logTag != null) {
            Logger.log(logTag, "onNewIntent, taskId:" + this.getTaskId());
            // Action and data are read from the intent passed in, not from getIntent(), which
            // still returns the earlier intent unless the subclass replaces it.
            Logger.log(logTag, "onNewIntent action:" + intent.getAction());
            Logger.log(logTag, "onNewIntent data string:" + intent.getDataString());
            Logger.log(logTag, "onNewIntent data:" + intent.getData());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This call pairs with the MobclickAgent.onResume call in onResume; both run even when
        // logTag is null.
        MobclickAgent.onPause(this);

        if (this.logTag != null) {
            Logger.log(logTag, "onPause, taskId:" + this.getTaskId());
        }
    }
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.logTag != null) {
            Logger.log(logTag, "onRestart, taskId:" + this.getTaskId());
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        if (this.logTag != null) {
            Logger.log(logTag, "onResume, taskId:" + this.getTaskId());
        }
    }
    @Override
    protected void onStart() {
        super.onStart();

        if (this.logTag != null) {
            Logger.log(logTag, "onStart, taskId:" + this.getTaskId());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (this.logTag != null) {
            Logger.log(logTag, "onStop, taskId:" + this.getTaskId());
        }
    }
}
