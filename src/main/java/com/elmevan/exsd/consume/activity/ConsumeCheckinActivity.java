/*
 * Records a consumption entry for another user in two network steps. First, the user id and phone
 * typed in are checked against the server's user record. A match stores userCode and checkedPhone,
 * and a later submit whose id and phone still equal them skips the check and posts the entry at
 * once. Both requests reply through CheckinHandler, which routes each message code to a response
 * or error method, and each of those hides the loading dialog first. A successful insert opens the
 * proof upload screen with the new record id and closes this one.
 */
package com.elmevan.exsd.consume.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.api.ApiService;
import com.elmevan.exsd.common.dialog.ConfirmDialog;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.KeyboardWatcher;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.UserSession;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.consume.api.DeclarationApi;
import com.elmevan.exsd.consume.vo.ConsumeVo;
import com.elmevan.exsd.my.vo.UserInfoVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ConsumeCheckinActivity extends BaseActivity {
	private ScrollView scrollView;
	private EditText userIdEdit;
	private EditText phoneEdit;
	private EditText productNameEdit;
	private EditText totalEdit;
	private ConfirmDialog messageDialog;
	private TextView userIdView;
	private TextView nextView;
	/**
	 * True when the lookup came from the user id button, so the success dialog only confirms.
	 * False when it came from Next, so confirming goes on to submit.
	 */
	private boolean fromUserIdQuery;
	private String phone;
	private String productName;
	private double total;
	/**
	 * userCode and checkedPhone hold the last verified pair. checkedPhone stays null until a
	 * lookup succeeds, so the first Next always looks the user up.
	 */
	private int userCode;
	private String checkedPhone;
	private LoadingDialog loadingDialog;
	/**
	 * Receives every network reply for this screen and passes it to the owning activity through
	 * onMessage.
	 */
	private CheckinHandler handler=new CheckinHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consume_checkin);
		watchKeyboard();
		initViews();
	}


	/**
	 * The typed id goes through StringUtil.toInt and UserSession.formatCode before it is sent. If
	 * that throws, the error is only logged and the params go out without userCode.
	 */
	private RequestParams buildUserParams(String id) {
		RequestParams params = new RequestParams(this);
		try {
			params.put("userCode", UserSession.getInstance().formatCode(StringUtil.toInt(id)));
		} catch (Exception e) {
			Logger.debug("ConsumeCheckinActivity", e.toString());
		}
		return params;
	}
	
	
	private void openConsumeUpload(int id) {
		ConsumeVo data = new ConsumeVo();
		data.setId(id);
		
		Intent intent = new Intent(this, ConsumeUploadConsumeCerActivity.class);
		intent.putExtra("consume", data);
		startActivity(intent);
		finish();
	}
	
	/**
	 * A success code is not enough on its own: the returned phone must equal the phone typed, or
	 * the same id-error dialog as a failed code is shown. A null result gives the generic server
	 * error instead.
	 */
	private void onUserInfoResponse(Message message) {
		hideLoading();
		BaseVo result = (BaseVo) message.obj;
		if (result == null) {
			ToastUtil.show(this, R.string.str_server_error);
		} else {
			if ("10000".equals(result.getCode())) {
				//校验手机号
				UserInfoVo userInfoVo =(UserInfoVo)result.getData();
				if(phone.equals(userInfoVo.getPhone())){
					showCheckDialog(userInfoVo);
				}else{
					showIdErrorDialog();
				}
				
			} else {
				showIdErrorDialog();
			}
		}
	}

	/**
	 * On code "10000" the returned record's id goes to openConsumeUpload. Any other code shows the
	 * server's own message text.
	 */
	private void onConsumeResponse(Message message) {
		hideLoading();
		BaseVo result = (BaseVo) message.obj;
		if (result == null) {
			ToastUtil.show(this, R.string.str_server_error);
		} else {
			if ("10000".equals(result.getCode())) {
				ConsumeVo consume = (ConsumeVo) result.getData();
				openConsumeUpload(consume.getId());
			} else {
				ToastUtil.show(this, result.getMsg());
			}
		}
	}
	
	/**
	 * 225281/225282 are the success and error codes that queryUser passes to getPersonalBase.
	 * 458755/458756 are the ones submitConsume passes to requestInsert. They must stay in step
	 * with those calls, and any other code is ignored.
	 */
	private static class CheckinHandler extends WeakHandler<ConsumeCheckinActivity> {
		public CheckinHandler(ConsumeCheckinActivity owner) {
			super(owner);
		}

		@Override
		public void onMessage(ConsumeCheckinActivity owner, Message message) {
			switch (message.what) {
			case 225281:
				owner.onUserInfoResponse(message);
				break;
			case 225282:
				owner.onUserQueryError();
				break;
			case 458755:
				owner.onConsumeResponse(message);
				break;
			case 458756:
				owner.onSubmitError();
				break;
			}
		}
	}
	
	private void closePage() {
		finish();
	}

	private void showLoading() {
		if (loadingDialog == null) {
			loadingDialog= new LoadingDialog(this);
		}
		loadingDialog.show();
	}

	private void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Checks run in this order: empty id, empty phone, phone format, then network. The first
	 * failure shows a toast and stops before the loading dialog appears. phone is stored in its
	 * field here because onUserInfoResponse compares against it.
	 */
	private void queryUser() {
		String id = StringUtil.trimToString(userIdEdit.getText());
		if (TextUtils.isEmpty(id)) {
			ToastUtil.show(this, R.string.str_consume_user_id_is_empty);
			return;
		}
		
		phone=StringUtil.trimToString(phoneEdit.getText());
		if(TextUtils.isEmpty(phone)){
			ToastUtil.show(this, R.string.str_consume_phone_is_empty);
			return;
		}else if(!StringUtil.isMobileNumber(phone)){
			ToastUtil.show(this, R.string.str_consume_phone_format_error);
			return;
		}
		

		if (!DeviceUtil.isNetworkAvailable(this)) {
			ToastUtil.show(this, R.string.str_internet_error);
			return;
		}
		showLoading();
		Type type = new TypeToken<BaseVo<UserInfoVo>>() {}.getType();
		ApiService.getInstance().getPersonalBase(handler, buildUserParams(id), 225281, 225282, type);
	}

		
	private void onUserQueryError()	{
		hideLoading();
		ToastUtil.show(this, R.string.str_server_error);
	}

	/**
	 * Runs the same id and phone checks as queryUser, then checks the product name and an amount
	 * above 0 and at most 10000000000.0. For example, 0 or -5 is rejected and 99.5 passes.
	 */
	private void validateAndSubmit() {
		String id = StringUtil.trimToString(userIdEdit.getText());
		if (TextUtils.isEmpty(id)) {
			ToastUtil.show(this, R.string.str_consume_user_id_is_empty);
			return;
		}
		
		phone=StringUtil.trimToString(phoneEdit.getText());
		if(TextUtils.isEmpty(phone)){
			ToastUtil.show(this, R.string.str_consume_phone_is_empty);
			return;
		}else if(!StringUtil.isMobileNumber(phone)){
			ToastUtil.show(this, R.string.str_consume_phone_format_error);
			return;
		}
		
		productName = StringUtil.trimToString(productNameEdit.getText());
		if (TextUtils.isEmpty(productName)) {
			ToastUtil.show(this, R.string.str_product_name_is_empty);
			return;
		}

		total = StringUtil.toDouble(totalEdit.getText());
		if (total <= 0 || total > 10000000000.0d) {
			ToastUtil.show(this, R.string.str_total_is_empty);
			return;
		}
		
		// If the id or phone changed since the last successful lookup, a fresh lookup runs first.
		// Because fromUserIdQuery is false, confirming its dialog then submits.
		if(StringUtil.toInt(id)!=userCode || !phone.equals(checkedPhone)){
			queryUser();
		}else {
			submitConsume();
		}
		
	}

	private void submitConsume() {
		if (!DeviceUtil.isNetworkAvailable(this)) {
			ToastUtil.show(this, R.string.str_internet_error);
			return;
		}
		showLoading();
		Type type = new TypeToken<BaseVo<ConsumeVo>>() {}.getType();
		DeclarationApi.getInstance().requestInsert(handler, buildConsumeParams(), 458755, 458756, type);
		
	}
	
	/**
	 * Uses the verified userCode and the fields saved by validateAndSubmit, not the text boxes, so
	 * it is only meaningful after a successful lookup and validation.
	 */
	private RequestParams buildConsumeParams() {
		RequestParams params = new RequestParams(this);
		try {
			params.put("userCode", userCode);
			params.put("phone",phone);
			params.put("commodityName", productName);
			params.put("consumptionMoney", total);
		} catch (Exception e) {
			Logger.debug("ConsumeCheckinActivity", e.toString());
		}
		return params;
	}

	private void onSubmitError() {
		hideLoading();
		ToastUtil.show(this, R.string.str_server_error);
	}
	
	public void initViews() {
		TextView title = findViewById(R.id.tv_title);
		title.setText(getString(R.string.str_consume_checkin));

		TextView left = findViewById(R.id.tv_left);
		left.setOnClickListener(clickListener);

		scrollView = findViewById(R.id.scrollView);
		
		TextView instructionView = findViewById(R.id.tv_consume_checkin_instructions);
		instructionView.setText(Html.fromHtml(getString(R.string.str_consume_checkin_instructions)));

		userIdEdit = findViewById(R.id.et_user_id);
		phoneEdit =findViewById(R.id.et_consume_phone);
		productNameEdit = findViewById(R.id.et_product_name);
		totalEdit = findViewById(R.id.et_total);

		userIdView = findViewById(R.id.tv_user_id);
		userIdView.setOnClickListener(clickListener);

		nextView = findViewById(R.id.tv_next);
		nextView.setOnClickListener(clickListener);
	}
	
	/**
	 * Saves the verified user code, parsed by UserSession, along with the phone that matched.
	 * validateAndSubmit later compares against this pair to decide whether it can skip the lookup.
	 */
	public void showCheckDialog(UserInfoVo userInfoVo){
		userCode= UserSession.getInstance().parseUserId(userInfoVo.getUserCode());
		checkedPhone = phone;
		messageDialog = new ConfirmDialog(this, getString(R.string.str_tip), getString(R.string.str_check_success));
		messageDialog.setHideCancel(true);
		messageDialog.setConfirmText(getString(R.string.str_confirm));
		messageDialog.setListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				messageDialog.dismiss();
				if(!fromUserIdQuery){
					submitConsume();
				}
			}

			@Override
			public void onCancel() {
				messageDialog.dismiss();
			}
		});
		if (messageDialog.isShowing()) {
			messageDialog.dismiss();
		}
		messageDialog.show();
	}
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.tv_left:
				closePage();
				break;
			case R.id.tv_user_id:
				fromUserIdQuery=true;
				queryUser();
				break;
			case R.id.tv_next:
				fromUserIdQuery=false;
				validateAndSubmit();
				break;
			}
		}
	};
	
	/**
	 * When the keyboard opens, a scroll is posted through the handler rather than run inline. It
	 * moves the form down by half the screen height past its current position, e.g. from 200 to
	 * 1160 on a 1920-pixel-high screen, so the lower fields stay in view.
	 */
	public void watchKeyboard() {
		new KeyboardWatcher(this).setKeyboardListener
		(new KeyboardWatcher.KeyboardListener() { 
			@Override
			public void onKeyboardChanged(boolean showing, int keyboardHeight) {
				if (showing) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(
									0,
									scrollView.getScrollY()+DeviceUtil.getScreenHeight(ConsumeCheckinActivity.this)/2
							);
						}
					});
				}
			}
		});
	}
	
	
	/**
	 * Shown both when the server rejects the id and when the phone does not match. Confirming only
	 * closes it, so the user must correct the fields and try again.
	 */
	public void showIdErrorDialog(){
		messageDialog = new ConfirmDialog(this, getString(R.string.str_tip), getString(R.string.str_id_error_tips));
		messageDialog.setHideCancel(true);
		messageDialog.setConfirmText(getString(R.string.str_know));
		messageDialog.setListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				messageDialog.dismiss();
			}

			@Override
			public void onCancel() {
				messageDialog.dismiss();
			}
		});
		if (messageDialog.isShowing()) {
			messageDialog.dismiss();
		}
		messageDialog.show();
	}
}
