/*
 * Builds the home screen, which shows either a member view or a business view of the signed-in
 * user's balances, points and shop figures, plus a grid of menu entries that open other screens.
 * Every visible value is read from PrefsUtil, so the flow is the same each time: a network call
 * answers through HomeHandler, the matching on... method stores the response in preferences or
 * UserSession, and then the update... methods redraw from those stored values. onCreate must call
 * setContentView, then initState, then bindViews, then initLoadingDialog, because each step uses
 * fields set by the one before it. onResume asks again for business data and user info every time
 * the screen comes back. The isBusinessMode, keyBackAllowed and auditTipPending flags are shared
 * by the handlers, and they decide which layout, menu and prompts appear.
 */
package com.elmevan.exsd.home.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.bankcard.activity.BankSaveActivity;
import com.elmevan.exsd.business.activity.BusinessApplyActivity;
import com.elmevan.exsd.business.activity.BusinessApplyInfoActivity;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.dialog.ConfirmDialog;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StateNotifier;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.UserSession;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.consume.activity.ConsumeCheckinActivity;
import com.elmevan.exsd.consume.activity.ConsumeFormsActivity;
import com.elmevan.exsd.consume.activity.ConsumeRecordsActivity;
import com.elmevan.exsd.consume.activity.ConsumeReviewedActivity;
import com.elmevan.exsd.home.activity.helper.ConsumeHelper;
import com.elmevan.exsd.integral.activity.EnioyIntegralDetailActivity;
import com.elmevan.exsd.integral.activity.FundDetailActivity;
import com.elmevan.exsd.integral.activity.IntegralDetailActivity;
import com.elmevan.exsd.integral.activity.XIntegralOpreateActivity;
import com.elmevan.exsd.my.activity.MyRecommendActivity;
import com.elmevan.exsd.my.activity.SettingActivity;
import com.elmevan.exsd.my.activity.UserInfoActivity;
import com.elmevan.exsd.my.api.UserApi;
import com.elmevan.exsd.my.avatar.AvatarHelper;
import com.elmevan.exsd.my.vo.BusinessDataVo;
import com.elmevan.exsd.my.vo.LoginVo;
import com.elmevan.exsd.my.vo.UserInfoVo;
import com.elmevan.exsd.upgradevip.activity.UpGradeVipActivity;
import com.elmevan.exsd.upgradevip.request.UpgradeVipApi;
import com.elmevan.exsd.upgradevip.vo.UpGradeVipVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 首页
 */
public class HomeActivity extends BaseActivity {
    /**
     * Set in initState and used by buildMenuGrid to inflate one cell per grid slot.
     */
    private LayoutInflater inflater;
    /**
     * 屏幕宽度
     */
    private int screenWidth;

    /**
     * 主界面
     */
    private LinearLayout headerLayout, memberInfoLayout,
            businessInfoLayout;
    /**
     * Background comes from AvatarHelper.avatarIconRes, mapped from the stored "logoImg"
     * preference.
     */
    private ImageView headerImage;
    /**
     * Views whose names start with b are filled only in business mode, and eIntegralText and
     * enjoyIntegralText only in member mode. The shop statistics views are filled by
     * updateBusinessStats in both modes.
     */
    private TextView idText, accountBalanceText, withdrawCashText,
            eIntegralText, enjoyIntegralText, bEIntegralText,
            bEnjoyIntegralText, bEbIntegralText, bEbRateText,
            businessSumText, eRateText, businessVolumeText,
            shareVolumeText;
    /**
     * Mode switch button; it is shown only while UserSession reports the shop as open, and its
     * label names the mode it will switch to.
     */
    private TextView changeButton;

    // 菜单
    private GridLayout menuGrid;
    /**
     * Rebuilt by initMenuItems on every grid build, so the order of ids here is the order of cells
     * on screen.
     */
    private ArrayList<Integer> menuIds;
    /**
     * Supplies the menu id arrays, icon and title resources, styled amount text and contact tips
     * used throughout the activity.
     */
    private ConsumeHelper menuData;

    /**
     * Mirrors the "isBusinessMode" preference; it is read in initState and rewritten only by
     * applyBusinessMode after a successful switch.
     */
    private boolean isBusinessMode; // 是否商家端

    /**
     * Shared by the switch and upgrade requests; initLoadingDialog replaces any earlier instance
     * with one that watches the back key.
     */
    private LoadingDialog loadingDialog;

    /**
     * Holds the most recent dialog built by showTipDialog or showContactDialog, so callers can
     * change its listener after it has been built.
     */
    private ConfirmDialog dialog;
    /**
     * Cleared when the user backs out of the loading dialog; the upgrade handlers then swallow one
     * result and set it back to true.
     */
    private boolean keyBackAllowed = true; // 加载框未被返回键取消
    private static final String tag = "HomeActivity";
    /**
     * True until a failed audit has been shown once; after that, tapping the upgrade entry goes
     * straight to the upgrade screen.
     */
    private boolean auditTipPending = true;
    /**
     * Last audit status response, kept after onUpgradeLoaded reads it.
     */
    private UpGradeVipVo upGradeVip;
    /**
     * Every request in this class is given this handler, so all results come back through
     * HomeHandler.onMessage.
     */
    private HomeHandler handler = new HomeHandler(this);

    /**
     * Sends each request result back to the HomeActivity it was built with, picking the callback
     * from msg.what. Each request is issued with a success code and an error code, and both codes
     * must have a case here or the result is dropped.
     */
    private static class HomeHandler extends WeakHandler<HomeActivity> {
        public HomeHandler(HomeActivity activity) { super(activity); }

        @Override
        public void onMessage(HomeActivity activity, Message msg) {
            switch (msg.what) {
                case 221185:
                    activity.onBusinessDataLoaded(msg);
                    break;
                case 221186:
                    activity.onBusinessDataError();
                    break;
                case 225283:
                    activity.onUserInfoLoaded(msg);
                    break;
                case 225284:
                    activity.onUserInfoError();
                    break;
                case 225335:
                    activity.onUpgradeLoaded(msg);
                    break;
                case 225336:
                    activity.onUpgradeError();
                    break;
                case 225361:
                    activity.onSwitchResult(msg);
                    break;
                case 225362:
                    activity.onSwitchError();
                    break;
            }
        }
    }

    /**
     * 加载商家信息
     */
    private void loadBusinessData() {
        // When offline, no request is sent and only a toast is shown; no loading dialog is
        // involved in this request.
        if (DeviceUtil.isNetworkAvailable(this)) {
            // The anonymous TypeToken subclass keeps the generic type, so the response can be
            // parsed into BaseVo<BusinessDataVo> rather than a raw BaseVo.
            Type type = new TypeToken<BaseVo<BusinessDataVo>>() {}.getType();
            // Sent with no parameters; the reply comes back as 221185 on success or 221186 on
            // failure.
            UserApi.getInstance().getSysIndex(handler, null,
                    221185,
                    221186, type);
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    /**
     * A failed business data request only shows a toast; the stored values and the views stay as
     * they were.
     */
    private void onBusinessDataError() {
        ToastUtil.show(this, R.string.str_server_error);
    }

    /**
     * 加载用户信息
     */
    private void loadUserInfo() {
        // Runs on every onResume; its success path also rebuilds the menu and may start a mode
        // switch.
        if (DeviceUtil.isNetworkAvailable(this)) {
            Type type = new TypeToken<BaseVo<UserInfoVo>>() {}.getType();
            // Parameters come from buildUserParams, which reads isBusinessMode, so the profile
            // requested matches the current mode.
            UserApi.getInstance().getPersonalInfo(handler, 
                    buildUserParams(), 225283, 
                    225284, type);
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    /**
     * Builds the profile request body from the stored "userId" and the type code UserSession gives
     * for the current mode.
     */
    private RequestParams buildUserParams() {
        RequestParams params = new RequestParams(this);
        // If a put throws, the error is logged and the partly filled params are still returned and
        // sent.
        try {
            params.put("userId", PrefsUtil.getInt(this, "userId"));
            params.put("userTypeCode", UserSession.getInstance().typeCode(isBusinessMode));
        } catch (Exception e) {
            Logger.debug(tag, e.toString());
        }
        return params;
    }

    private void onUserInfoError() {
        ToastUtil.show(this, R.string.str_server_error);
    }

    /**
     * 切换消费模式
     */
    private void switchMode() {
        // The loading dialog is shown only when a request is actually sent; onSwitchResult or
        // onSwitchError hides it.
        if (DeviceUtil.isNetworkAvailable(this)) {
            showLoading();
            Type type = new TypeToken<BaseVo<LoginVo>>() {}.getType();
            UserApi.getInstance().switchUser(handler, 
                    buildSwitchParams(), 225361, 
                    225362, type);
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    /**
     * Builds the switch request; "type" is 2 when UserSession.isBusinessUser returns true and 1
     * otherwise.
     */
    private RequestParams buildSwitchParams() {
        RequestParams params = new RequestParams(this);
        try {
            // The value depends on UserSession only, not on the isBusinessMode field.
            params.put("type", UserSession.getInstance()
                .isBusinessUser(this) ? 2 : 1);
        } catch (Exception e) {
            Logger.debug(tag, e.toString());
        }
        return params;
    }

    /**
     * Hides the loading dialog before the toast, so a failed switch does not leave the screen
     * blocked.
     */
    private void onSwitchError() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    /**
     * 请求升级审核状态
     */
    private void requestUpgradeVip() {
        // Started from the menu entry with id 10; the reply is handled by onUpgradeLoaded or
        // onUpgradeError.
        if (DeviceUtil.isNetworkAvailable(this)) {
            // Shown before the request, so pressing back while it is visible clears keyBackAllowed
            // for this request.
            showLoading();
            Type type = new TypeToken<BaseVo<UpGradeVipVo>>() {}.getType();
            UpgradeVipApi.getInstance().requestExamine(handler,  
                    null, 225335, 
                    225336, type);
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    /**
     * Hides the loading dialog in both branches; it then either shows the error or, if the user
     * had backed out, stays silent and resets the flag for the next request.
     */
    private void onUpgradeError() {
        hideLoading();
        // False only when the back key was pressed on the loading dialog, so the user is not shown
        // an error for a request they cancelled.
        if (keyBackAllowed) {
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            keyBackAllowed = true;
        }
    }

    /**
     * Creates the dialog only if initLoadingDialog has not run yet; otherwise it reuses the
     * instance that has the back key listener.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    /**
     * Safe to call before any dialog exists, because the error and result handlers call it whether
     * or not a dialog was shown.
     */
    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Called last in onCreate; it replaces loadingDialog so that every later showLoading call
     * reuses this instance and its key listener.
     */
    private void initLoadingDialog() {
        loadingDialog = new LoadingDialog(this);
        // The listener only records the back press; it does not cancel the network request itself.
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog,
                    int keyCode, KeyEvent event) {
                boolean allowed = true;
                // Only the first KEYCODE_BACK event counts (repeat count 0), so holding the key
                // down does not change the flag again.
                if (keyCode == KeyEvent.KEYCODE_BACK && 
                        event.getRepeatCount() == 0) {
                    // 返回键取消加载，之后不再提示请求结果
                    keyBackAllowed = false;
                    // Returning false leaves the key event unconsumed, so the dialog's own back
                    // key handling still runs.
                    allowed = false;
                }
                // Every other key also returns true and so is consumed by this listener.
                return allowed;
            }
        });
    }

    /**
     * Each cell is a third of the screen width, which gives three columns per row, and the 1 pixel
     * right and bottom margins leave a gap between cells.
     */
    private GridLayout.LayoutParams createItemParams(int index) {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = screenWidth / 3;
        params.setGravity(Gravity.FILL);
        params.setMargins(0, 0, 1, 1);
        return params;
    }

    /**
     * A success code of "10000" stores the five shop figures, then redraws; any other code shows
     * the server's message.
     */
    private void onBusinessDataLoaded(Message msg) {
        BaseVo<BusinessDataVo> baseVo = (BaseVo<BusinessDataVo>) msg.obj;
        // A null body means the response could not be used, so only the generic server error is
        // shown.
        if (baseVo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else if ("10000".equals(baseVo.getCode())) {
            BusinessDataVo data = baseVo.getData();
            // These preference keys are exactly the ones updateBusinessStats and
            // updateUserInfoViews read back.
            PrefsUtil.put(this, "businessNum", data.getBusinessNum());
            PrefsUtil.put(this, "yesterdayMoney", data.getYesterdayMoney());
            PrefsUtil.put(this, "totalShareMoney", data.getTotalShareMoney());
            PrefsUtil.put(this, "eProportion", data.geteProportion());
            PrefsUtil.put(this, "jeProportion", data.getJeProportion());
            // Both redraws are needed, because "jeProportion" also feeds bEbRateText in
            // updateUserInfoViews.
            updateBusinessStats();
            updateUserInfoViews();
        } else {
            // Unlike onUpgradeLoaded, a failure code here shows the server's own message rather
            // than a generic one.
            ToastUtil.show(this, baseVo.getMsg());
        }
    }

    /**
     * Builds a new one-button ConfirmDialog, stores it in dialog and shows it; both callbacks only
     * dismiss it. Callers can call setListener on the dialog field afterwards to replace these
     * callbacks.
     */
    private void showTipDialog(String title, String content, String confirm) {
        dialog = new ConfirmDialog(this, title, content);
        dialog.setHideCancel(true);
        dialog.setConfirmText(confirm);
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
            }
            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        
        if (dialog.isShowing()) dialog.dismiss();
        dialog.show();
    }

    /**
     * On success it saves the profile, tells StateNotifier listeners "updateUserData", then
     * redraws the info, switch button and menu, because those read the profile that was just
     * saved.
     */
    private void onUserInfoLoaded(Message msg) {
        BaseVo<UserInfoVo> baseVo = (BaseVo<UserInfoVo>) msg.obj;
        if (baseVo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else if ("10000".equals(baseVo.getCode())) {
            // Must come before the redraws below, since they read what UserSession stores.
            UserSession.getInstance().saveUserInfo(this, baseVo.getData());
            // Listeners registered elsewhere hear "updateUserData" before this screen redraws.
            StateNotifier.getInstance().notifyListeners(null, "updateUserData");
            updateUserInfoViews();
            updateChangeButton();
            // The menu is rebuilt because isLevelTwo and isShopOpen, which decide whether entries
            // 10 and 11 appear, may have changed with the new profile.
            buildMenuGrid();
            // When the screen is in business mode and the stored "shopsStatus" is 0, a switch
            // request is sent at once; the view then follows onSwitchResult.
            if (isBusinessMode && 
                    PrefsUtil.getInt(this, "shopsStatus") == 0) {
                switchMode();
            }
        } else {
            ToastUtil.show(this, baseVo.getMsg());
        }
    }

    /**
     * On success it stores the new token and the profile with its isRealName value mapped,
     * notifies listeners, and then applyBusinessMode redraws every section.
     */
    private void onSwitchResult(Message msg) {
        hideLoading();
        BaseVo<LoginVo> baseVo = (BaseVo<LoginVo>) msg.obj;
        if (baseVo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else if ("10000".equals(baseVo.getCode())) {
            LoginVo userVo = baseVo.getData();
            // The token is stored before the profile, so any later request already carries the new
            // token.
            UserSession.getInstance().setToken(this, userVo.getToken());
            UserInfoVo data = userVo.getData();
            // isRealName goes through AvatarHelper.post2StatusCode before saving, so the stored
            // value is the mapped one rather than the raw value from the response.
            data.setIsRealName(AvatarHelper
                .post2StatusCode(data.getIsRealName()));
            UserSession.getInstance().saveUserInfo(this, data);
            StateNotifier.getInstance().notifyListeners(null, "updateUserData");
            // Reads the new mode from UserSession rather than flipping the field, so the layout
            // follows what the server returned.
            applyBusinessMode();
        } else {
            ToastUtil.show(this, baseVo.getMsg());
        }
    }

    /**
     * 刷新应用显示
     */
    private void refreshViews() {
        // The order matters: updateChangeButton and updateModeLayouts use isBusinessMode, and
        // buildMenuGrid must run before the user info redraw, which does not touch the grid.
        updateChangeButton();
        updateModeLayouts();
        buildMenuGrid();
        updateUserInfoViews();
        updateBusinessStats();
    }

    /**
     * Chooses the outcome from the returned audit status: "0", "1", "2" or "-1". Any other
     * non-empty status does nothing, and any code other than "10000" shows the generic server
     * error.
     */
    private void onUpgradeLoaded(Message msg) {
        hideLoading();
        BaseVo<UpGradeVipVo> baseVo = (BaseVo<UpGradeVipVo>) msg.obj;
        if (baseVo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else if ("10000".equals(baseVo.getCode())) {
                upGradeVip = baseVo.getData();
            // A reply with both an empty status and an empty opinion counts as a server error,
            // even when the code was "10000".
            if (TextUtils.isEmpty(upGradeVip.getAuditStatus()) && 
                    TextUtils.isEmpty(upGradeVip.getAuditOpinion()))  { // 审核状态与意见均为空
                ToastUtil.show(this, R.string.str_server_error);
            } else if ("0".equals(upGradeVip.getAuditStatus())) { //审核失败
                // While the flag is true, the user sees why the audit failed before they are sent
                // to the upgrade screen.
                if (auditTipPending) {
                    showTipDialog(getString(R.string.str_examine_fail),
                            upGradeVip.getAuditOpinion(),
                            getString(R.string.str_confirm));
                    // Replaces the dismiss-only listener that showTipDialog set on the same dialog
                    // field, so confirming opens UpGradeVipActivity instead of only closing the
                    // dialog.
                    dialog.setListener(new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            startActivity(new Intent(HomeActivity.this, UpGradeVipActivity.class));
                        }
                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                        }
                    });
                    // Set after the dialog is shown, so the next status "0" reply goes through the
                    // else branch.
                    auditTipPending = false;
                } else {
                    // Reached on a repeat "0" reply; the upgrade screen opens without the tip.
                    startActivity(new Intent(this, UpGradeVipActivity.class));
                }
            } else if ("1".equals(upGradeVip.getAuditStatus())) {
                // Status "1" shows an information tip and sets auditTipPending back to true, so a
                // later "0" reply shows its tip again.
                showTipDialog(getString(R.string.str_tip),
                        getString(R.string.str_vip_up),
                        getString(R.string.str_know));
                // Resetting here means the failure prompt is shown again after a new round of
                // review.
                auditTipPending = true;
            } else if ("2".equals(upGradeVip.getAuditStatus())) { // 审核成功
                // Status "2" shows the success tip and reloads the profile, so the menu and values
                // are rebuilt from the new data.
                showTipDialog(getString(R.string.str_tip),
                        getString(R.string.str_upgrade_success),
                        getString(R.string.str_confirm));
                // Because this leads to onUserInfoLoaded, buildMenuGrid runs again and the
                // level-based menu entries are filtered again.
                loadUserInfo();
            } else if ("-1".equals(upGradeVip.getAuditStatus())) { // 跳升级界面
                // When the user cancelled with back, the result is skipped once and the flag is
                // reset, matching onUpgradeError.
                if (keyBackAllowed) {
                    startActivity(new Intent(this, UpGradeVipActivity.class));
                } else {
                    keyBackAllowed = true;
                }
            }
        } else {
            // Failure codes from this request always show the generic message, not
            // baseVo.getMsg().
            ToastUtil.show(this, R.string.str_server_error);
        }
    }

    /**
     * Copies the base id list for the current mode, then removes the entries the session rules
     * out.
     */
    private void initMenuItems() {
        if (isBusinessMode) {
            // Wrapping Arrays.asList in an ArrayList gives a resizable copy; the fixed-size list
            // from Arrays.asList would throw on remove, and the helper's array is left as it was.
            menuIds = new ArrayList<Integer>(
                    Arrays.asList(menuData.businessMenuIds));
        } else {
            menuIds = new ArrayList<Integer>(
                    Arrays.asList(menuData.memberMenuIds));
        }
        // Id 10 is the VIP upgrade entry in menuClickListener; it is hidden when isLevelTwo is
        // true.
        if (UserSession.getInstance().isLevelTwo(this)) {
            // Integer.valueOf makes this remove(Object), which removes the value 10; remove(10)
            // with an int would remove the item at index 10 instead.
            menuIds.remove(Integer.valueOf(10));
        }
        if (UserSession.getInstance().isShopOpen(this)) {
            // Id 11, the business apply entry, is dropped while the shop is open.
            menuIds.remove(Integer.valueOf(11));
        }
    }

    /**
     * 菜单点击监听
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        // Cells are linked to this listener in buildMenuGrid, and only cells that carry a menu id
        // get it.
        @Override
        public void onClick(View v) {
            // The tag holds the menu id stored by buildMenuGrid; an id with no case is ignored.
            switch (StringUtil.toInt(v.getTag())) {
                case 1:
                    openConsumeCheckin();
                    break;
                case 2:
                    openConsumeReviewed();
                    break;
                case 3:
                    openConsumeForms();
                    break;
                case 4:
                    openConsumeRecords();
                    break;
                case 5:
                    openIntegralDetail();
                    break;
                case 6:
                    openIntegralOperate();
                    break;
                case 7:
                    openFundDetail();
                    break;
                case 8:
                    openBankSave();
                    break;
                case 9:
                    openRecommend();
                    break;
                case 10:
                    openVipUpgrade();
                break;
                case 11:
                    openBusinessApply();
                    break;
            }
        }
    };

    /**
     * Public redraw of the header values from preferences; the mode decides which of the two sets
     * of point views gets filled.
     */
    public void updateUserInfoViews() {
        // 显示头像
        headerImage.setBackgroundResource(AvatarHelper
                .avatarIconRes(PrefsUtil.getString(this, "logoImg")));
        // The stored "userCode" is put into the str_id format string.
        idText.setText(String.format(getString(R.string.str_id),
                PrefsUtil.getString(this, "userCode")));
        accountBalanceText.setText(StringUtil.formatAmount(
                PrefsUtil.getString(this, "overMoney")));
        withdrawCashText.setText(Html.fromHtml(String.format(
                getString(R.string.str_freeze_money),
                StringUtil.formatAmount(PrefsUtil.getString(this, "freezeMoney")))));
        // In business mode, the four b... views get labelled text from buildStyledAmount; the
        // member-only views keep whatever they last showed.
        if (isBusinessMode) {
            bEIntegralText.setText(menuData.buildStyledAmount(
                    getString(R.string.str_e_integral_t),
                    StringUtil.formatAmount(PrefsUtil.getString(this, "integralA"))));
            bEnjoyIntegralText.setText(menuData.buildStyledAmount(
                    getString(R.string.str_enjoy_integral_t),
                    StringUtil.formatAmount(PrefsUtil.getString(this, "integral"))));
            bEbIntegralText.setText(menuData.buildStyledAmount(
                    getString(R.string.str_eb_integral),
                    StringUtil.formatAmount(PrefsUtil.getString(this, "integralB"))));
            // The rate is shown with StringUtil.toPlainString, not as a formatted amount, because
            // it is a proportion.
            bEbRateText.setText(menuData.buildStyledAmount(
                    getString(R.string.str_eb_rate_t),
                    StringUtil.toPlainString(PrefsUtil.getString(this, "jeProportion"))));
        } else {
            // Member mode shows only the two plain amounts, without labels.
            eIntegralText.setText(StringUtil.formatAmount(
                    PrefsUtil.getString(this, "integralA")));
            enjoyIntegralText.setText(StringUtil.formatAmount(
                    PrefsUtil.getString(this, "integral")));
        }
    }

    /**
     * The switch button is visible only while the shop is open; its text is refreshed only when it
     * becomes visible.
     */
    private void updateChangeButton() {
        if (UserSession.getInstance().isShopOpen(this)) {
            updateSwitchText();
            changeButton.setVisibility(View.VISIBLE);
        } else {
            changeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Exactly one of the two info sections is visible, picked by isBusinessMode.
     */
    private void updateModeLayouts() {
        if (isBusinessMode) {
            businessInfoLayout.setVisibility(View.VISIBLE);
            memberInfoLayout.setVisibility(View.GONE);
        } else {
            businessInfoLayout.setVisibility(View.GONE);
            memberInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 动态添加菜单到表格中
     */
    private void buildMenuGrid() {
        // The grid is rebuilt from scratch each time, so a new menuIds list never mixes with old
        // cells.
        initMenuItems();
        View gridItem;
        int menuId;
        // Clears the old cells first; without this, each call would add another full set.
        menuGrid.removeAllViews();
        // Rounds the cell count up to a multiple of three: 7 ids give 7/3*3 = 6 plus 3 = 9 cells,
        // 6 ids give 6, and 0 ids give 0.
        int count = menuIds.size() / 3 * 3 +
                ((menuIds.size() % 3 == 0) ? 0 : 3);
        for (int i = 0; i < count; i++) {
            // Cells at or past menuIds.size() stay blank, with no tag or listener, so the last row
            // is filled out.
            gridItem = inflater.inflate(R.layout.my_menu_item, null);
            menuGrid.addView(gridItem, createItemParams(i));
            // Only real entries get an icon, a title, the Integer tag that menuClickListener
            // reads, and the click listener.
            if (i < menuIds.size()) {
                menuId = menuIds.get(i);
                TextView tv = ((TextView)gridItem.findViewById(R.id.tv_title));
                tv.setCompoundDrawablesWithIntrinsicBounds(0, 
                        menuData.getIconRes(menuId), 0, 0);
                tv.setText(menuData.getTitleRes(menuId));
                // The Integer tag stored here is what StringUtil.toInt turns back into the menu
                // id.
                gridItem.setTag(Integer.valueOf(menuId));
                gridItem.setOnClickListener(menuClickListener);
            }
        }
    }

    // 启动界面
    private void openRecommend() {
       startActivity(new Intent(this, MyRecommendActivity.class));
    }

    // 启动界面
    private void openIntegralDetail() {
        startActivity(new Intent(this,
                IntegralDetailActivity.class));
    }

    // 启动界面
    private void openFundDetail() {
        startActivity(new Intent(this,
                FundDetailActivity.class));
    }

    private void openIntegralOperate() {
        startActivity(new Intent(this, XIntegralOpreateActivity.class));
    }

    private void openEnjoyIntegral() {
        startActivity(new Intent(this,
                EnioyIntegralDetailActivity.class));
    }

    // 客服提示
    private void showContactDialog() {
        dialog = new ConfirmDialog(this, "",
                menuData.buildContactTips());
        dialog.getContentView().setLineSpacing(0, 1.5f);
        dialog.getContentView().setMovementMethod(LinkMovementMethod.getInstance());
        dialog.getContentView().setHighlightColor(getResources().getColor(R.color.color_00ffffff));
        dialog.setHideCancel(true);
        dialog.setConfirmText(getString(R.string.str_confirm));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
            }
            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        if (dialog.isShowing()) dialog.dismiss();
        dialog.show();
    }

    /**
     * Writes UserSession's mode into the "isBusinessMode" preference and reads it back into the
     * field, so later launches and this screen agree, and then redraws everything.
     */
    private void applyBusinessMode() {
        PrefsUtil.put(this, "isBusinessMode",
                UserSession.getInstance().isBusinessMode(this));
        // Reading back from preferences keeps the field equal to what initState would load next
        // time.
        isBusinessMode = PrefsUtil.getBoolean(this, "isBusinessMode");
        refreshViews();
    }

    private void updateSwitchText() {
        if (isBusinessMode) {
            changeButton.setText(getString(R.string.str_change_to_member));
        } else {
            changeButton.setText(getString(R.string.str_change_to_business));
        }
    }

    private void openVipUpgrade() {
        // 请求后台获取升级审核状态
        requestUpgradeVip();
    }

    // 启动设置
    private void openSettings() {
        startActivity(new Intent(this, SettingActivity.class));
    }

    private void openUserInfo() {
       startActivity(new Intent(this, UserInfoActivity.class));
    }

    /**
     * A stored "shopsStatus" of 3 or 1 opens the application details screen; any other value opens
     * the apply form.
     */
    private void openBusinessApply() {
        if (PrefsUtil.getInt(this, "shopsStatus") == 3 || 
                PrefsUtil.getInt(this, "shopsStatus") == 1) {
            startActivity(new Intent(this, BusinessApplyInfoActivity.class));
        } else {
            startActivity(new Intent(this, BusinessApplyActivity.class));
        }
    }

    // 启动界面
    private void openConsumeCheckin() {
        startActivity(new Intent(this, ConsumeCheckinActivity.class));
    }

    // 启动界面
    private void openConsumeRecords() {
       startActivity(new Intent(this, ConsumeRecordsActivity.class));
    }

    // 启动界面
    private void openConsumeForms() {
        startActivity(new Intent(this, ConsumeFormsActivity.class));
    }

    // 启动界面
    private void openConsumeReviewed() {
        startActivity(new Intent(this, ConsumeReviewedActivity.class));
    }

    // 启动界面
    private void openBankSave() {
        startActivity(new Intent(this, BankSaveActivity.class));
    }

    /**
     * 更新小店数据显示
     */
    private void updateBusinessStats() {
        // Values come from the keys stored by onBusinessDataLoaded through getDetailValue; two of
        // them are put into the str_x_jia and str_x_yuan formats.
        businessSumText.setText(String.format(getString(R.string.str_x_jia),
                menuData.getDetailValue(this, "businessNum")));
        eRateText.setText(menuData.getDetailValue(this, "eProportion"));
        businessVolumeText.setText(String.format(getString(R.string.str_x_yuan),
                menuData.getDetailValue(this, "yesterdayMoney")));
        shareVolumeText.setText(menuData.getDetailValue(this, "totalShareMoney"));
    }

    /**
     * 界面点击事件监听
     */
    private View.OnClickListener mainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches by view id; the ids wired in bindViews are the ones that reach this
            // switch.
            switch (v.getId()) {
                case R.id.iv_contact:
                    showContactDialog();
                    break;
                case R.id.rll_header:
                    openUserInfo();
                    break;
                // The member and business point rows both open the same detail screen.
                case R.id.rly_enjoy_integral:
                case R.id.rly_b_enjoy_integral: // 启动可享积分明细
                    openEnjoyIntegral();
                    break;
                case R.id.tv_change: // 切换消费者与商家界面
                    switchMode();
                    break;
                case R.id.iv_right: // 设置
                    openSettings();
                    break;
            }
        }
    };

    /**
     * Must run before bindViews, because refreshViews at the end of bindViews uses the inflater,
     * screen width, helper and mode set here.
     */
    @Override
    public void initState() {
        // Cached for the many inflate calls in buildMenuGrid.
        inflater = LayoutInflater.from(this);
        screenWidth = DeviceUtil.getScreenWidth(this);
        menuData = new ConsumeHelper(this);
        // Restores the mode saved by applyBusinessMode, so the first draw matches the last chosen
        // side.
        isBusinessMode = PrefsUtil.getBoolean(this, "isBusinessMode");
    }

    /**
     * Finds each view and attaches the click listeners, then draws once from the stored
     * preferences, before any network reply arrives.
     */
    @Override
    public void bindViews() {
        // 标题
        changeButton = findViewById(R.id.tv_change);
        changeButton.setOnClickListener(mainClickListener);
        // 用户信息
        headerLayout = findViewById(R.id.rll_header);
        headerLayout.setOnClickListener(mainClickListener);
        headerImage = findViewById(R.id.iv_header);
        idText = findViewById(R.id.tv_id);
        accountBalanceText = findViewById(R.id.tv_account_balance);
        withdrawCashText = findViewById(R.id.tv_withdraw_cash);
        memberInfoLayout = findViewById(R.id.lly_member_info);
        businessInfoLayout = findViewById(R.id.lly_business_info);
        eIntegralText = findViewById(R.id.tv_e_integral);
        bEIntegralText = findViewById(R.id.tv_b_e_integral);
        enjoyIntegralText = findViewById(R.id.tv_enjoy_integral);
        bEnjoyIntegralText = findViewById(R.id.tv_b_enjoy_integral);
        bEbIntegralText = findViewById(R.id.tv_b_eb_integral);
        bEbRateText = findViewById(R.id.tv_b_eb_rate);
        businessSumText = findViewById(R.id.tv_business_sum);
        eRateText = findViewById(R.id.tv_e_rate);
        businessVolumeText = findViewById(R.id.tv_business_volume);
        shareVolumeText = findViewById(R.id.tv_share_volume);
        findViewById(R.id.iv_contact).setOnClickListener(mainClickListener);
        findViewById(R.id.rly_enjoy_integral).setOnClickListener(mainClickListener);
        findViewById(R.id.rly_b_enjoy_integral).setOnClickListener(mainClickListener);
        findViewById(R.id.iv_right).setOnClickListener(mainClickListener);

        // 表格菜单
        menuGrid = findViewById(R.id.gly_menu);
        // Called last, because every update method it runs uses the views found above.
        refreshViews();
    }

    /**
     * The order of calls below is required; see initState and bindViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before bindViews, or the findViewById calls would return null.
        setContentView(R.layout.activity_home);
        initState();
        bindViews();
        // Runs after bindViews; no request that shows the loading dialog can be sent before
        // onResume, so the listener is in place by then.
        initLoadingDialog();
    }

    /**
     * Runs after onCreate and on every return to this screen, so the data is reloaded each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The two requests run independently; each handler redraws its own part whenever its reply
        // arrives.
        loadBusinessData();
        loadUserInfo();
    }
}
