/*
 * Shows the signed-in user's profile screen (avatar, name, id, level badge, real-name status and
 * an unread-message badge) from values in PrefsUtil and UserSession, with rows that open other
 * screens. onCreate runs initData before initViews because refreshUserInfo, called at the end of
 * initViews, needs the VerifyStatusMapper that initData creates. The StateNotifier listener
 * registered in initData calls refreshMsgCount on "newMessage" and refreshUserInfo on
 * "updateUserData". onDestroy removes it again. Business mode, read from prefs in refreshUserInfo,
 * changes texts and row visibility and selects which QR code and authentication screens the click
 * handlers open.
 */
package com.elmevan.exsd.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.business.activity.BusinessAuthActivity;
import com.elmevan.exsd.business.activity.BusinessPlayInfoActivity;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.StateNotifier;
import com.elmevan.exsd.common.util.UserSession;
import com.elmevan.exsd.message.activity.MessageActivity;
import com.elmevan.exsd.message.activity.NoticeActivity;
import com.elmevan.exsd.my.activity.presenter.VerifyStatusMapper;
import com.elmevan.exsd.my.avatar.AvatarHelper;

/**
 * 我的界面
 */
public class MyActivity extends BaseActivity {

    private RelativeLayout rlyUserInfo;//个人信息
    private RelativeLayout rlyMyMessage;//我的消息
    private RelativeLayout rlyMyQrCode;//我的二维码

    private View vMyQrCode;//我的二维码分割线
    private RelativeLayout rlyNotice;//公告
    private RelativeLayout rlyRealNameAuth;//实名认证
    private TextView tvRealNameAuthStatus;//实名认证状态
    private TextView tvRealNameAuth;//实名认证文本
    private RelativeLayout rlySetting;//设置
    private TextView tvMsgNumbers;//显示消息个数
    private ImageView ivHeader;//头像
    private TextView tvName;//用户名
    private TextView tvId;//用户id
    private TextView tvLevel;//用户级别
    private RelativeLayout rlyBusinessInfo;//商户信息
    private View vBusinessInfo;//商户信息分割线
    private TextView tvMyQrCode;//我的二维码
    private StateNotifier.StateListener listener;//状态监听器
    private boolean isBusinessMode;//是否处于商户模式
    private String realNameStatus;
    private VerifyStatusMapper verifyStatusMapper;//实名认证状态显示映射器
    private final int REQUEST_CODE_CHOOSE_HEADER = 6;//请求选择头像

    /**
     * One listener serves every clickable view. It switches on the view id, so the avatar and the
     * user info row open the same screen, and ids with no case are ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_left://返回
                    goBack();
                    break;
                case R.id.iv_header://点击头像
                    openUserInfo();
                    break;
                case R.id.rly_user_info://个人信息
                    openUserInfo();
                    break;
                case R.id.rly_business_info://商户信息
                    openBusinessInfo();
                    break;
                case R.id.rly_my_message://我的消息
                    openMessage();
                    break;
                case R.id.rly_notice://公告
                    openNotice();
                    break;
                case R.id.rly_real_name_auth://实名认证
                    openRealNameAuth();
                    break;
                case R.id.rly_my_qrcode://我的二维码
                    openQrCode();
                    break;
                case R.id.rly_setting://系统设置
                    openSetting();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only builds the listener; initData registers it right after. Event names must match exactly,
     * any other event type does nothing, and the object argument is not used.
     */
    private void initEventListener() {
        listener = new StateNotifier.StateListener() {
            @Override
            public void onChanged(Object object, String eventType) {
                switch (eventType) {
                    case "newMessage":
                        refreshMsgCount();
                        break;
                    case "updateUserData":
                        refreshUserInfo();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * 刷新用户信息
     */
    private void refreshUserInfo() {
        // Both values are cached in fields. openQrCode relies on isBusinessMode from the last
        // refresh, while openRealNameAuth reads realNameStatus again.
        realNameStatus = PrefsUtil.getString(MyActivity.this, "isRealName");
        isBusinessMode = PrefsUtil.getBoolean(MyActivity.this, "isBusinessMode");
        ivHeader.setImageResource(AvatarHelper.avatarIconRes(PrefsUtil.getString(MyActivity.this, "logoImg")));
        // Both branches hide the business info row and its divider. They differ in the level text,
        // the QR label, and whether the QR and real-name rows are visible. In business mode the
        // real-name row is hidden but still gets the business label.
        if (isBusinessMode) {//当前处于商户
            tvLevel.setText(getString(R.string.str_business));
            rlyBusinessInfo.setVisibility(View.GONE);//隐藏商户信息
            vBusinessInfo.setVisibility(View.GONE);
            tvMyQrCode.setText(getString(R.string.str_business_qrcode));//设置成商户二维码
            rlyMyQrCode.setVisibility(View.GONE);//隐藏我推荐的二维码
            vMyQrCode.setVisibility(View.GONE);
            tvRealNameAuth.setText(getString(R.string.str_business_real_name_auth));//设置成商户实名认证
            rlyRealNameAuth.setVisibility(View.GONE);//隐藏实名认证
        } else {
            tvLevel.setText(getString(R.string.str_member));
            rlyBusinessInfo.setVisibility(View.GONE);//隐藏商户信息
            vBusinessInfo.setVisibility(View.GONE);
            tvMyQrCode.setText(getString(R.string.str_my_qrcode));//设置成我的二维码
            rlyMyQrCode.setVisibility(View.VISIBLE);//显示我推荐的二维码
            vMyQrCode.setVisibility(View.VISIBLE);
            tvRealNameAuth.setText(getString(R.string.str_member_real_name_auth));//设置成实名认证
            rlyRealNameAuth.setVisibility(View.VISIBLE);//显示实名认证
        }
        //实名认证或二级用户
        boolean isLevelTwo = UserSession.getInstance().isLevelTwo(this);
        // The badge depends on both level and mode. Level two in business mode uses the plain
        // identity background with color_0470b6 text. Level two as a member uses the vip
        // background with white text. Any other user gets the plain background, and the text color
        // is left unchanged.
        if (isLevelTwo) {
            if (isBusinessMode) {//商家
                tvLevel.setBackgroundResource(R.drawable.pic_my_pc_identity);//显示实名认证标识
                tvLevel.setTextColor(getResources().getColor(R.color.color_0470b6));
            } else {//普通用户
                tvLevel.setBackgroundResource(R.drawable.pic_my_pc_identity_vip);//显示实名认证标识
                tvLevel.setTextColor(getResources().getColor(R.color.color_ffffff));
            }
        } else {
            tvLevel.setBackgroundResource(R.drawable.pic_my_pc_identity);//显示普通用户标识
        }
        //当前用户昵称
        String userName = PrefsUtil.getString(MyActivity.this, "userName");
        // A null or empty name hides the view instead of showing blank text.
        if (TextUtils.isEmpty(userName)) {
            tvName.setVisibility(View.GONE);
        } else {
            tvName.setVisibility(View.VISIBLE);
            tvName.setText(userName);
        }
        //当前用户id
        tvId.setText(String.format(getString(R.string.str_id), PrefsUtil.getString(MyActivity.this, "userCode")));
        //显示实名认证状态
        tvRealNameAuthStatus.setText(verifyStatusMapper.getVerifyStatusText(realNameStatus));
        // Status "2" removes the arrow and disables the row; any other value, including null or
        // empty, shows the arrow and keeps the row clickable.
        if ("2".equals(realNameStatus)) {
            // With the arrow removed, a 10dp right margin is set on the status text. The else
            // branch resets the margin to 0, so a later refresh with another status undoes it.
            tvRealNameAuthStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            ((RelativeLayout.LayoutParams) tvRealNameAuthStatus.getLayoutParams()).setMargins(0, 0, DeviceUtil.dp2px(MyActivity.this, 10.0F), 0);
            rlyRealNameAuth.setEnabled(false);
        } else {
            tvRealNameAuthStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.common_icon_arrow_right, 0);
            ((RelativeLayout.LayoutParams) tvRealNameAuthStatus.getLayoutParams()).setMargins(0, 0, 0, 0);
            rlyRealNameAuth.setEnabled(true);
        }
    }

    /**
     * 刷新消息数量
     */
    private void refreshMsgCount() {
        // The count comes from the "newMsgCount" pref. For example, 7 shows "7", any value of 100
        // or more shows the fixed overflow string, and 0 or a negative value hides the badge.
        int newMsgCount = PrefsUtil.getInt(MyActivity.this, "newMsgCount");
        // The null checks keep this from failing if it runs before initViews has set tvMsgNumbers;
        // in that case it does nothing.
        if (tvMsgNumbers != null && newMsgCount > 0) {
            tvMsgNumbers.setVisibility(View.VISIBLE);
            if (newMsgCount >= 100) {
                tvMsgNumbers.setText(getString(R.string.str_show_exceed_new_msg_count));//判断是否超过消息上限
            } else {
                tvMsgNumbers.setText(newMsgCount + "");
            }
        } else {
            if (tvMsgNumbers != null) {
                tvMsgNumbers.setVisibility(View.GONE);
            }
        }
    }

    private void openUserInfo() {
        startActivity(new Intent(this, UserInfoActivity.class));
    }

    private void openBusinessInfo() {
        startActivity(new Intent(this, BusinessPlayInfoActivity.class));
    }

    private void openNotice() {
        startActivity(new Intent(this, NoticeActivity.class));
    }

    private void openMessage() {
        startActivity(new Intent(this, MessageActivity.class));
    }

    /**
     * 点击我的二维码
     */
    private void openQrCode() {
        if (isBusinessMode) {//打开商家二维码
            startActivity(new Intent(this, QrCodeBusinessActivity.class));
        } else {//打开推荐用户二维码
            startActivity(new Intent(this, QrCodeRecommendActivity.class));
        }
    }

    /**
     * 点击实名认证
     */
    private void openRealNameAuth() {
        // The status is read from prefs again here instead of using the value cached by
        // refreshUserInfo.
        realNameStatus = PrefsUtil.getString(MyActivity.this, "isRealName");
        // Statuses "4" and "5" open the status screen in either mode. The mode only decides the
        // target for other statuses.
        if ("5".equals(realNameStatus) || "4".equals(realNameStatus)) {
            startActivity(new Intent(MyActivity.this, UserAuthStatusActivity.class));
        } else {//普通用户或商户
            if (isBusinessMode) {
                startActivity(new Intent(this, BusinessAuthActivity.class));
            } else {
                startActivity(new Intent(this, UserAuthActivity.class));
            }
        }
    }

    private void openSetting() {
        startActivity(new Intent(this, SettingActivity.class));
    }

    private void goBack() {
        finish();
    }

    /**
     * Finds each view and attaches the shared click listener, then fills the views once with
     * refreshUserInfo and refreshMsgCount. Those two calls must stay last because they write to
     * the fields set above. Dividers and plain text views get no listener, so only the rows and
     * the avatar respond to taps.
     */
    public void initViews() {
        rlyUserInfo = findViewById(R.id.rly_user_info);
        rlyUserInfo.setOnClickListener(clickListener);
        rlyMyMessage = findViewById(R.id.rly_my_message);
        rlyMyMessage.setOnClickListener(clickListener);
        rlyMyQrCode = findViewById(R.id.rly_my_qrcode);
        rlyMyQrCode.setOnClickListener(clickListener);
        vMyQrCode = findViewById(R.id.v_my_qrcode);
        rlyNotice = findViewById(R.id.rly_notice);
        rlyNotice.setOnClickListener(clickListener);
        rlyRealNameAuth = findViewById(R.id.rly_real_name_auth);
        rlyRealNameAuth.setOnClickListener(clickListener);
        tvRealNameAuthStatus = findViewById(R.id.tv_real_name_auth_status);
        tvRealNameAuth = findViewById(R.id.tv_real_name_auth);
        rlySetting = findViewById(R.id.rly_setting);
        rlySetting.setOnClickListener(clickListener);
        tvMsgNumbers = findViewById(R.id.tv_msg_numbers);
        ivHeader = findViewById(R.id.iv_header);
        ivHeader.setOnClickListener(clickListener);
        tvName = findViewById(R.id.tv_name);
        tvId = findViewById(R.id.tv_id);
        tvLevel = findViewById(R.id.tv_level);
        rlyBusinessInfo = findViewById(R.id.rly_business_info);
        rlyBusinessInfo.setOnClickListener(clickListener);
        vBusinessInfo = findViewById(R.id.v_business_info);
        tvMyQrCode = findViewById(R.id.tv_my_qrcode);
        refreshUserInfo();
        refreshMsgCount();
    }

    /**
     * Creates the mapper and registers the listener. The listener stays registered until
     * onDestroy, so events also refresh the screen while it is paused.
     */
    public void initData() {
        verifyStatusMapper = new VerifyStatusMapper(this);
        initEventListener();
        StateNotifier.getInstance().addListener(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);
        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the same listener instance added in initData, so the notifier stops calling into
        // this activity once it is destroyed.
        StateNotifier.getInstance().removeListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the message badge is refreshed when the screen returns. Profile fields change after
        // creation only through the "updateUserData" event.
        refreshMsgCount();
    }
}
