/*
 * Shows the settings screen and wires each row to a click handler that opens another activity,
 * asks for confirmation, or clears caches. A single clickListener dispatches on view id, and
 * initViews attaches it to every row once onCreate has set the layout. Cache clearing runs the
 * CacheUtils calls on a ThreadPool worker and reports the outcome back through ClearCacheHandler,
 * which shows a toast and closes the loading dialog. Logging out clears the UserSession and
 * restarts at LoginActivity in a fresh task. The logout and clear-cache confirmations share the
 * dialog field, so it always refers to the one built last.
 */
package com.elmevan.exsd.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.business.activity.BusinessInfoActivity;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.dialog.ConfirmDialog;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.CacheUtils;
import com.elmevan.exsd.common.util.UserSession;
import com.elmevan.exsd.common.util.ThreadPool;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;

public class SettingActivity extends BaseActivity {
   
    /**
     * 清除缓存弹框
     */
  private LoadingDialog cacheDialog;
      
	/**
	 * Holds whichever confirmation dialog was built last; the listeners dismiss it through this
	 * field rather than through a local variable.
	 */
	private ConfirmDialog dialog;
	/**
	 * Created with the activity itself as host; results from the cache-clearing worker arrive here
	 * as Message.what 0 or 1.
	 */
	private ClearCacheHandler handler = new ClearCacheHandler(this);
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Ids with no matching case fall to default and are ignored.
			switch (view.getId()) {
			case R.id.tv_left:
				closeActivity();
				break;
				
			case R.id.rly_modify_password:
				openModifyPassword();
				break;

			case R.id.rly_set_secondary_password:
				openSecondaryPassword();
				break;

			case R.id.rly_change_phone:
				openChangePhone();
				break;
				
			case R.id.rly_business_apply_info:
				openBusinessInfo();
				break;

			case R.id.rly_instruction:
				openInstruction();
				break;
				
			case R.id.rly_feedback:
				openFeedback();
				break;
				
			case R.id.rly_version_info:
				openVersionInfo();
				break;
				
			case R.id.rly_clear_cache:
				clearCache();
				break;
				
			case R.id.rly_exit_login:
				exitLogin();
				break;

			default:
				break;
			}
		}
	};

	private void refreshState(){
	}
	
	private void openModifyPassword(){
		Intent intent = new Intent(SettingActivity.this, ModifyPwdActivity.class);
		startActivity(intent);
	}

	private void openSecondaryPassword(){
		Intent intent = new Intent(SettingActivity.this, SecondaryPwdActivity.class);
		startActivity(intent);
	}

	private void openChangePhone(){
		Intent intent = new Intent(SettingActivity.this, ModifyMobileActivity.class);
		startActivity(intent);
	}
	
	private void openBusinessInfo(){
		Intent intent = new Intent(SettingActivity.this, BusinessInfoActivity.class);
		startActivity(intent);
	}

	private void openInstruction(){
		Intent intent = new Intent(SettingActivity.this, InstructionActivity.class);
		startActivity(intent);
	}
	
	private void openFeedback(){
		Intent intent = new Intent(SettingActivity.this, FeedbackActivity.class);
		startActivity(intent);
	}
	
	private void openVersionInfo(){
		Intent intent = new Intent(SettingActivity.this, VersionInfoActivity.class);
		startActivity(intent);
	}
	
	private void clearCache(){
		showClearCacheDialog();
	}
	
	private void exitLogin(){
		showExitDialog();
	}
	
	private void goToLogin(){
		Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
		// NEW_TASK combined with CLEAR_TASK removes every activity in the current task, including
		// this one, so after logout Back cannot return to the logged-in screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
	
	private void showExitDialog(){
		dialog = new ConfirmDialog(SettingActivity.this, getString(R.string.str_tip), getString(R.string.str_exit_tips));
		dialog.setHideCancel(false);
		dialog.setConfirmText(getString(R.string.str_confirm));
 		// On confirm, the stored user is cleared first, then login is launched, then the dialog is
 		// dismissed; cancel only dismisses.
 		dialog.setListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				UserSession.getInstance().clearUser(SettingActivity.this);
 				goToLogin();
				dialog.dismiss();
			}

			@Override
			public void onCancel() {
 				dialog.dismiss();
			}
		});
		if(dialog.isShowing()){
			dialog.dismiss();
		}
		dialog.show();
	}
	
	private void closeActivity(){
		finish();
	}
	
	private void showClearCacheDialog(){
		// One Message is created per confirmation; the worker sets its what field and sends it
		// from the finally block.
		final Message message = new Message();
		dialog = new ConfirmDialog(SettingActivity.this, getString(R.string.str_tip), getString(R.string.str_clear_cache));
		dialog.setHideCancel(false);
		dialog.setConfirmText(getString(R.string.str_confirm));
		dialog.setCancelText(getString(R.string.str_cancel));
		dialog.setListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
			    // 显示弹框
                cacheDialog = new LoadingDialog(SettingActivity.this);
                // Shown on the UI thread before the work starts, and it stays up until
                // ClearCacheHandler dismisses it, at least 500 ms later.
                cacheDialog.show();
                // The five CacheUtils calls run on a pooled thread rather than on the UI thread.
                ThreadPool.getExecutor().execute(new Runnable() {
 
                    @Override
                    public void run() {
                        // The calls run in order, and the first exception skips the rest; for
                        // example, a failure in clearImageCache leaves temp and log files
                        // untouched and sets what to 1.
                        try {
                            // 清除数据缓存
                            CacheUtils.clearDataCache(getApplicationContext());

                            // 清除WebView缓存
                            CacheUtils.clearWebViewCache(getApplicationContext());

                            // 清除图片缓存
                            CacheUtils.clearImageCache(getApplicationContext());

                            // 清除临时文件
                            CacheUtils.clearTempFiles(getApplicationContext());

                            // 清除日志文件
                            CacheUtils.clearLogFiles(getApplicationContext());
                            // 0 means every clearing step returned without throwing.
                            message.what = 0;
                        } catch(Exception e){
                            e.printStackTrace();
                            message.what = 1;
                        } finally {
                            // 关闭弹框
                            handler.sendMessageDelayed(message, 500);
                        }
                    }
                });
				// The confirmation closes at once while the worker may still be running; only
				// cacheDialog shows progress.
				dialog.dismiss();			
			}

			@Override
			public void onCancel() {
				dialog.dismiss();
			}
		});
		if(dialog.isShowing()){
			dialog.dismiss();
		}
		dialog.show();
		

	}
	
	
	/**
	 * Must run after setContentView, because the findViewById lookups here need the inflated
	 * layout for the setter calls to work.
	 */
	public void initViews() {

		TextView titleText = findViewById(R.id.tv_title);
		titleText.setText(getString(R.string.str_setting));
		TextView returnText = findViewById(R.id.tv_left);
		returnText.setOnClickListener(clickListener);
		RelativeLayout modifyPasswordLayout = findViewById(R.id.rly_modify_password);
		modifyPasswordLayout.setOnClickListener(clickListener);
		RelativeLayout secondaryPasswordLayout = findViewById(R.id.rly_set_secondary_password);
		secondaryPasswordLayout.setOnClickListener(clickListener);
		RelativeLayout changePhoneLayout = findViewById(R.id.rly_change_phone);
		changePhoneLayout.setOnClickListener(clickListener);

        // 商家身份可见商家申请信息
        View businessInfoSplit = findViewById(R.id.v_business_apply_info);
		RelativeLayout businessInfoLayout = findViewById(R.id.rly_business_apply_info);
        boolean isBusiness = UserSession.getInstance().isBusinessMode(SettingActivity.this);
        // The business row and its divider are made visible, and the row gets the click listener,
        // only in business mode; otherwise both keep the visibility set in the layout.
        if (isBusiness) {
            businessInfoSplit.setVisibility(View.VISIBLE);
            businessInfoLayout.setVisibility(View.VISIBLE);
            businessInfoLayout.setOnClickListener(clickListener);
        }

		RelativeLayout instructionLayout = findViewById(R.id.rly_instruction);
		instructionLayout.setOnClickListener(clickListener);
		RelativeLayout feedbackLayout = findViewById(R.id.rly_feedback);
		feedbackLayout.setOnClickListener(clickListener);
		RelativeLayout versionInfoLayout = findViewById(R.id.rly_version_info);
		versionInfoLayout.setOnClickListener(clickListener);
		RelativeLayout clearCacheLayout = findViewById(R.id.rly_clear_cache);
		clearCacheLayout.setOnClickListener(clickListener);
		RelativeLayout exitLoginLayout = findViewById(R.id.rly_exit_login);
		exitLoginLayout.setOnClickListener(clickListener);
		 
		refreshState();
	} 

	public void initData() {

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before initViews looks up its views.
		setContentView(R.layout.activity_setting);
		initViews();
		initData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and on every return to the screen, so refreshState is called on each
		// resume as well as from initViews.
		refreshState();
	}

    /**
     * Receives the worker's result in onMessage with the host activity passed in, which lets it
     * reach the private cacheDialog field.
     */
    private static class ClearCacheHandler extends WeakHandler<SettingActivity> {

        public ClearCacheHandler(SettingActivity host) {
            super(host);
        }

        // 0: cache cleared, 1: clearing failed
        @Override
        public void onMessage(SettingActivity host, Message msg) {
            // Both outcomes show a toast and dismiss the loading dialog; any other what value is
            // ignored.
            switch (msg.what) {
                case 0:
                    ToastUtil.show(host, host.getString(R.string.str_clear_cache_success));
                    if (host.cacheDialog != null) {
                        host.cacheDialog.dismiss();
                    }
                    break;
                case 1:
                    ToastUtil.show(host, host.getString(R.string.str_clear_cache_failed));
                    if (host.cacheDialog != null) {
                        host.cacheDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }

    }
}
