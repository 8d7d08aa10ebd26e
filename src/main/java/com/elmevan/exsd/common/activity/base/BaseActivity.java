/*
 * Gives activities empty setup hooks to override and reports every resume and pause to the Umeng
 * MobclickAgent.
 */
package com.elmevan.exsd.common.activity.base;

import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's activities. The hooks are empty and are not called from here: each activity
 * calls its own after setContentView.
 */
public class BaseActivity extends FragmentActivity {

    public void initViews() {
    }

    public void initView() {
    }

    public void initData() {
    }

    public void initExtras() {
    }

    public void readIntentExtras() {
    }

    public void initState() {
    }

    public void bindViews() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subclasses that override onResume or onPause must call super, or the analytics agent
        // misses that screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
