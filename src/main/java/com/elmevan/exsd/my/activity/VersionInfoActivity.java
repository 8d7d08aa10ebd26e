/*
 * Shows an about page with the logo, app name, description and version name, plus contact rows for
 * a WeChat code, two phone numbers and two QQ numbers. onClick records the tapped row in
 * clickedAction, copies the text of the WeChat and QQ rows to the clipboard, and opens a
 * ConfirmDialog. The same clickedAction picks the confirm button text. On confirm it also picks
 * the action: a toast for WeChat, the dialer for the phones, or DeviceUtil.startQqChat for QQ.
 */
package com.elmevan.exsd.my.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.dialog.ConfirmDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.ToastUtil;

public class VersionInfoActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private ImageView companyIcon;
    private TextView appNameView;
    private TextView innovateView;
    private TextView versionView;
    private RelativeLayout phoneOneLayout;
    private RelativeLayout phoneTwoLayout;
    private RelativeLayout weChatLayout;
    private RelativeLayout qqOneLayout;
    private RelativeLayout qqTwoLayout;
    private TextView weChatCodeView;
    private TextView phoneOneView;
    private TextView phoneTwoView;
    private TextView qqOneView;
    private TextView qqTwoView;
    private ConfirmDialog contactDialog;
    /**
     * 1 WeChat, 2 and 3 phones, 4 and 5 QQ. onClick sets it before calling showContactDialog,
     * which reads it when building the dialog and again when the dialog is confirmed.
     */
    private int clickedAction;

    private final String logTag = "VersionInfoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_info);
        // initData has an empty body, so only initView does work here.
        initData();
        initView();
    }

    public void initView() {
        titleView = findViewById(R.id.tv_title);
        ((TextView) findViewById(R.id.tv_left)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        companyIcon = findViewById(R.id.iv_company_icon);
        appNameView = findViewById(R.id.tv_app_name);
        innovateView = findViewById(R.id.tv_innovate_content);
        versionView = findViewById(R.id.tv_version_name);
        weChatLayout = findViewById(R.id.rly_we_chat_code);
        weChatLayout.setOnClickListener(this);
        weChatCodeView = findViewById(R.id.tv_we_chat_code_number);
        phoneOneLayout = findViewById(R.id.rly_phone_number_one);
        phoneOneLayout.setOnClickListener(this);
        phoneOneView = findViewById(R.id.tv_phone_number_one);
        phoneTwoLayout = findViewById(R.id.rly_phone_number_two);
        phoneTwoLayout.setOnClickListener(this);
        phoneTwoView = findViewById(R.id.tv_phone_number_two);
        qqOneLayout = findViewById(R.id.rly_contact_qq_one);
        qqOneLayout.setOnClickListener(this);
        qqOneView = findViewById(R.id.tv_contact_qq_one);
        qqTwoLayout = findViewById(R.id.rly_contact_qq_two);
        qqTwoLayout.setOnClickListener(this);
        qqTwoView = findViewById(R.id.tv_contact_qq_two);
        fillVersionInfo();
    }

    public void initData() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rly_we_chat_code:                        //微信号
                clickedAction = 1;
                // Copied before the dialog opens, so the code is on the clipboard even if the user
                // cancels; confirming only shows a toast about it.
                copyTextToClipboard(weChatCodeView);
                showContactDialog(
                        getString(R.string.str_we_chat_code),
                        getString(R.string.str_we_chat_code_content));
                break;
            case R.id.rly_phone_number_one:                    //电话1
                clickedAction = 2;
                // Phone rows copy nothing; confirming dials the number shown in the row.
                showContactDialog(
                        getString(R.string.str_rly_phone_number),
                        getString(R.string.str_rly_phone_number_content));
                break;
            case R.id.rly_phone_number_two:                    //电话2
                clickedAction = 3;
                showContactDialog(
                        getString(R.string.str_rly_phone_number),
                        getString(R.string.str_rly_phone_number_content_two));
                break;
            case R.id.rly_contact_qq_one:                    //QQ1
                clickedAction = 4;
                copyTextToClipboard(qqOneView);
                showContactDialog(
                        getString(R.string.str_rly_contact_qq),
                        getString(R.string.str_rly_contact_qq_content));
                break;
            case R.id.rly_contact_qq_two:                    //QQ2
                clickedAction = 5;
                copyTextToClipboard(qqTwoView);
                showContactDialog(
                        getString(R.string.str_rly_contact_qq),
                        getString(R.string.str_rly_contact_qq_content));
                break;
        }
    }

    private void copyTextToClipboard(TextView textView) {
        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the clipboard contents with the row's current text.
        manager.setText(textView.getText());
    }


    private void dialPhone(String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in and needs no call permission; the
        // user still places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    private void showContactDialog(String title, String content) {
        // A new dialog is built on every tap. The content string goes through Html.fromHtml, so
        // markup in the resource is rendered.
        contactDialog = new ConfirmDialog(this, title, Html.fromHtml(content));
        contactDialog.setCancelText(getString(R.string.str_cancel));
        switch (clickedAction) {        //根据点击的view来设置对话框的文字
            case 1:
                contactDialog.setConfirmText(getString(R.string.str_pay_attention));
                break;
            case 2:
                contactDialog.setConfirmText(getString(R.string.str_call));
                break;
            case 3:
                contactDialog.setConfirmText(getString(R.string.str_call));
                break;
            case 4:
                contactDialog.setConfirmText(getString(R.string.str_add));
                break;
            case 5:
                contactDialog.setConfirmText(getString(R.string.str_add));
                break;
        }
        contactDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                switch (clickedAction) {        //根据点击的view来做出相应的判断
                    case 1:
                        ToastUtil.show(VersionInfoActivity.this, getString(R.string.str_copy));
                        break;
                    case 2:
                        // The number comes from the row's TextView, so the dialer gets exactly the
                        // text shown.
                        dialPhone(phoneOneView.getText().toString());
                        break;
                    case 3:
                        dialPhone(phoneTwoView.getText().toString());
                        break;
                    case 4:
                        DeviceUtil.startQqChat(VersionInfoActivity.this, qqOneView.getText().toString());
                        break;
                    case 5:
                        DeviceUtil.startQqChat(VersionInfoActivity.this, qqTwoView.getText().toString());
                        break;
                }
                contactDialog.dismiss();
            }

            @Override
            public void onCancel() {
                contactDialog.dismiss();
            }
        });
        if (contactDialog.isShowing()) {
            contactDialog.dismiss();
        }
        contactDialog.show();
    }

    private void fillVersionInfo() {
        titleView.setText(getString(R.string.str_version_info));
        companyIcon.setImageResource(R.drawable.common_version_logo);
        appNameView.setText(getString(R.string.str_setting_app_name));
        innovateView.setText(getString(R.string.str_innovate_content));
        // str_version_code is a format string, and its placeholder is filled with the version name
        // from DeviceUtil.
        versionView.setText(String.format(getString(R.string.str_version_code), DeviceUtil.getVersionName()));
    }

}
