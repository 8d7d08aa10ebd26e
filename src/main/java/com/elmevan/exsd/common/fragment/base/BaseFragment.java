/*
 * Gives fragments empty initViews and initData hooks, and reports each fragment's visible time to
 * MobclickAgent analytics by pairing page start in onResume with page end in onPause.
 */
package com.elmevan.exsd.common.fragment.base;

import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragment extends Fragment {

    public void initViews() {
    }

    public void initData() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // The page name is the runtime subclass's simple name, so each subclass counts as its own
        // page and matches the name given in onResume.
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(getContext());
    }
}
