/*
 * Collects a real name, an ID number and up to three document photos, then submits them for
 * real-name verification. When the page is created it fetches any earlier submission and uses it
 * to prefill the two text fields. Tapping a photo slot makes that slot current. A camera shot or
 * album pick is then copied into app storage off the main thread and previewed in that slot, and
 * the slot's ImageView tag keeps the local path. Submitting checks the fields, uploads the photos,
 * maps the returned URLs back to their slots by position and then posts the form. Network replies
 * arrive as handler messages whose codes match those passed with each request.
 */
package com.elmevan.exsd.my.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.api.ApiService;
import com.elmevan.exsd.common.api.FileUploader;
import com.elmevan.exsd.common.dialog.ConfirmDialog;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.dialog.SelectDialog;
import com.elmevan.exsd.common.storage.AppStorage;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.FileNameUtil;
import com.elmevan.exsd.common.util.FileUtils;
import com.elmevan.exsd.common.util.ImageOptions;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ThreadPool;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.common.vo.RealNameAuditVo;
import com.elmevan.exsd.common.vo.UploadVo;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class UserAuthActivity extends BaseActivity {

	/**
	 * Receives network replies. Each request below passes its own success and failure codes, and
	 * onMessage routes each code to the matching callback.
	 */
	private UserAuthHandler handler = new UserAuthHandler(this);
	private ConfirmDialog tipDialog;
	private LoadingDialog loadingDialog;

	/**
	 * Photo slots set currentPhotoLabel and currentPhotoImage before opening the choice dialog,
	 * because the later pick result is shown in whichever slot was tapped last.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_left:
				closePage();
				break;
			case R.id.tv_certificate_front_photo:
				currentPhotoLabel = (TextView) v;
				currentPhotoImage = certificateFrontImage;
				showPhotoChoice();
				break;
			case R.id.tv_certificate_back_photo:
				currentPhotoLabel = (TextView) v;
				currentPhotoImage = certificateBackImage;
				showPhotoChoice();
				break;
			case R.id.tv_id_card_photo:
				currentPhotoLabel = (TextView) v;
				currentPhotoImage = idCardImage;
				showPhotoChoice();
				break;
			case R.id.tv_next:
				submit();
				break;
			default:
				break;
			}
		}
	};

	private TextView certificateFrontLabel, certificateBackLabel, idCardPhotoLabel,currentPhotoLabel;
	/**
	 * Once a preview is shown, each photo ImageView's tag holds the local path of the copied file.
	 * collectPhotoPaths reads these tags, so a slot that was never filled has no tag.
	 */
	private ImageView certificateFrontImage, certificateBackImage, idCardImage, currentPhotoImage;
	private TextView nextButton;
	private EditText realNameInput, idCardInput;
	private RealNameAuditVo realNameAudit;
	/**
	 * Rebuilt on every submit. Keys are slot names, and their insertion order (front, ID card,
	 * then the optional back) decides which returned upload URL goes to which slot.
	 */
	private LinkedHashMap<String, String> uploadPaths;
	/**
	 * Hold the server URLs from the last successful upload. They keep their values across submits
	 * and are sent as the photo fields.
	 */
	private String idCardPhotoUrl;
	private String frontPhotoUrl;
	private String backPhotoUrl;
	private String realName, idCard;
	private SelectDialog photoChoiceDialog;

	/**
	 * Output URI created for the camera capture. An album result replaces it with the URI of the
	 * picked image.
	 */
	private Uri imageUri;

	private static class UserAuthHandler extends WeakHandler<UserAuthActivity> {

		public UserAuthHandler(UserAuthActivity target) {
			super(target);
		}

		@Override
		public void onMessage(UserAuthActivity theActivity, Message msg) {
			switch (msg.what) {
			case 4097:
				theActivity.onUploadResult(msg);
				break;
			case 4098:
				theActivity.onUploadError();
				break;
			case 9:
				theActivity.onAuditResult(msg);
				break;
			case 16:
				theActivity.onAuditError();
				break;
			case 7:
				theActivity.onSubmitResult(msg);
				break;
			case 8:
				theActivity.onSubmitError();
				break;
			}
		}
	}

	/**
	 * 显示提示框
	 */
	private void showTip(String tip) {
		// A new dialog is built on every call with only the confirm button visible, and both
		// callbacks just dismiss it.
		tipDialog = new ConfirmDialog(this, getString(R.string.str_tip), tip);
		tipDialog.setHideCancel(true);
		tipDialog.setConfirmText(getString(R.string.str_confirm));
		tipDialog.setListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				tipDialog.dismiss();
			}

			@Override
			public void onCancel() {
				tipDialog.dismiss();
			}
		});
		if (tipDialog.isShowing()) {
			tipDialog.dismiss();
		}
		tipDialog.show();
	}

	/**
	 * 处理拍照或相册选图结果
	 */
	private void onPhotoPicked(int requestCode, Intent data) {
		// Request code 2 is the album, so the image URI comes from the returned intent. For the
		// camera (code 1) the URI created in takePhoto is used and data is not read.
		if (requestCode == 2) {
			if (data == null) {
				return;
			}
			imageUri = data.getData();
			if (imageUri == null) {
				return;
			}
		}
		// Resolves the file system path through the MediaStore DATA column. If the cursor is null
		// or empty, or the path is blank, the pick is ignored without any message.
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = getContentResolver().query(imageUri, projection, null, null, null);
		String sourcePath = null;
		if (cursor != null && cursor.getCount() > 0) {
			int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
			cursor.moveToFirst();
			sourcePath = cursor.getString(columnIndex);
		}
		if (cursor != null) {
			cursor.close();
		}
		if (sourcePath == null || !StringUtil.hasText(sourcePath)) {
			return;
		}
		// The image is copied to a fresh file in the app data directory on a pool thread. Only
		// when the copy succeeds is the preview posted back through handler to the main thread,
		// where view updates happen.
		final String destPath = AppStorage.getDataDir() + FileNameUtil.newFileName();
		final String finalSourcePath = sourcePath;
		ThreadPool.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				final boolean copyResult = FileUtils.copyFile(finalSourcePath, destPath);
				if (copyResult) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							showPreview(destPath);
						}
					});
				}
			}
		});

	}

	/**
	 * 处理获取审核结果
	 */
	@SuppressWarnings("unchecked")
	private void onAuditResult(Message msg) {
		// Code "10000" is taken as success and prefills the form. Any other code shows the server
		// message, and a null reply shows a generic server error.
		hideLoading();
		BaseVo<RealNameAuditVo> response = (BaseVo<RealNameAuditVo>) msg.obj;
		if (response == null) {
			ToastUtil.show(this, R.string.str_server_error);
		} else {
			if ("10000".equals(response.getCode())) {
				realNameAudit = response.getData();
				fillForm();
			} else {
				ToastUtil.show(this, response.getMsg());
			}
		}
	}

	/**
	 * 处理提交资料结果
	 */
	private void onSubmitResult(Message msg) {
		hideLoading();
		BaseVo response = (BaseVo) msg.obj;
		if (response == null) {
			ToastUtil.show(this, R.string.str_server_error);
		} else {
			if ("10000".equals(response.getCode())) {
				// On success, stores "4" under isRealName, then opens the status page and closes
				// this one.
				PrefsUtil.put(this, "isRealName", "4");
				goToStatus();
			} else {
				ToastUtil.show(this, response.getMsg());
			}
		}
	}

	/**
	 * 显示证件照预览
	 */
	private void showPreview(String photoPath) {
		// Replaces the slot's label with a re-add icon and stores photoPath in the ImageView tag,
		// which is what submit reads later.
		currentPhotoLabel.setBackgroundResource(R.mipmap.common_icon_readd);
		currentPhotoLabel.setText("");
		ImageLoader.getInstance().displayImage(DeviceUtil.toFileUri(photoPath), currentPhotoImage,
				ImageOptions.thumbnailSize(this));
		currentPhotoImage.setTag(photoPath);
	}

	/**
	 * 显示加载
	 */
	private void showLoading() {
		// The loading dialog is created once and reused.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}

		loadingDialog.show();
	}

	/**
	 * 关闭加载
	 */
	private void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	private void closePage() {
		finish();
	}

	/**
	 * 处理审核请求错误
	 */
	private void onAuditError() {
		hideLoading();
		ToastUtil.show(this, R.string.str_server_error);
	}

	/**
	 * 处理提交资料错误
	 */
	private void onSubmitError() {
		hideLoading();
		ToastUtil.show(this, R.string.str_server_error);
	}

	/**
	 * 处理文件上传结果
	 */
	private void onUploadResult(Message msg) {
		hideLoading();
		UploadVo response = (UploadVo) msg.obj;
		if (response == null) {
			ToastUtil.show(this, R.string.str_server_error);
		} else {
			if ("10000".equals(response.getCode())) {
				ArrayList<String> urls = response.getUrls();
				// URLs are matched to slots by position against the insertion order of
				// uploadPaths. For example, with front and ID card photos only, uploadPaths is
				// {certificateFrontPhotoPath, idCardPhotoPath}, and urls [a, b] give frontPhotoUrl
				// = a and idCardPhotoUrl = b. A count mismatch stops with an upload error toast
				// and nothing is submitted.
				if (uploadPaths.size() != urls.size()) {
					ToastUtil.show(this, R.string.str_upload_error);
				} else {
					int index = 0;
					for (String key : uploadPaths.keySet()) {
						switch (key) {
							case "idCardPhotoPath":
								idCardPhotoUrl = urls.get(index);
								index++;
								break;
							case "certificateFrontPhotoPath":
								frontPhotoUrl = urls.get(index);
								index++;
								break;
							case "certificateBackPhotoPath":
								backPhotoUrl = urls.get(index);
								index++;
								break;
						}
					}
					// The form is posted only after every returned URL has been assigned.
					submitRealName();
				}
			} else {
				ToastUtil.show(this, response.getMsg());
			}
		}
	}

	/**
	 * 处理上传文件错误
	 */
	private void onUploadError() {
		hideLoading();
		ToastUtil.show(this, R.string.str_server_error);
	}

	/**
	 * 填充认证信息
	 */
	private void fillForm() {
		if (realNameAudit != null) {
			realNameInput.setText(realNameAudit.getRealName());
			idCardInput.setText(realNameAudit.getIdCard());
		}
	}

	/**
	 * 检查相机权限
	 */
	private void checkCameraPermission() {
		if (Build.VERSION.SDK_INT >= 23 && (!DeviceUtil.hasPermission(this, Manifest.permission.CAMERA)
				|| !DeviceUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
			requestCameraPermission();
		} else {
			showTip(getString(R.string.str_not_camera_permission));
		}
	}


	/**
	 * 申请相机权限
	 */
	private void requestCameraPermission() {
		// Request code 3 is answered in onRequestPermissionsResult, which starts the camera only
		// if both permissions come back granted.
		ActivityCompat.requestPermissions(this, new String[]{
				Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Code 3 needs exactly two grants, for camera and storage. Code 4 needs its single storage
		// grant before the album opens. Any denial shows a tip instead.
		if (requestCode == 3) {
			if (grantResults.length == 2
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				takePhoto();
			} else {
				showTip(getString(R.string.str_not_camera_permission));
			}
		}else if(requestCode == 4){
			if (grantResults.length == 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				pickFromAlbum();
			} else {
				showTip(getString(R.string.str_not_album_permission));
			}
		}
	}

	/**
	 * 申请存储权限
	 */
	private void requestStoragePermission() {
		ActivityCompat.requestPermissions(this, new String[]{
				Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
	}

	/**
	 * 选择照片方式
	 */
	private void showPhotoChoice() {
		// Built once. Position 0 of the option list starts the camera, position 1 opens the album,
		// and other positions do nothing.
		if (photoChoiceDialog == null) {
			photoChoiceDialog = new SelectDialog(this, getResources()
					.getStringArray(R.array.str_add_photo));
			photoChoiceDialog.setListener(new SelectDialog.SelectListener() {
				@Override
				public void onSelect(int pos) {
					switch (pos) {
						case 0:
							takePhoto();
							break;
						case 1:
							pickFromAlbum();
							break;
					}
				}
			});
		}
		if (photoChoiceDialog.isShowing()) {
			photoChoiceDialog.dismiss();
		}

		photoChoiceDialog.show();
	}

	/**
	 * 跳转到相机拍照
	 */
	private void takePhoto() {
		// Inserts an empty MediaStore image entry for the camera to write into, and keeps its URI
		// in imageUri for onPhotoPicked. Any exception while inserting or launching falls through
		// to checkCameraPermission.
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			ContentValues values = new ContentValues();
			imageUri = UserAuthActivity.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, 1);
		} catch (Exception e) {
			checkCameraPermission();
		}
	}

	/**
	 * 从相册选择照片
	 */
	private void pickFromAlbum() {
		// On API 23 and above without storage permission, a request with code 4 is made first, and
		// the album opens from the permission callback.
		if (Build.VERSION.SDK_INT >= 23 && !DeviceUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			requestStoragePermission();
		} else {
			DeviceUtil.openAlbum(this, 2);
		}
	}

	/**
	 * 提交审核资料
	 */
	private void submit() {
		// Checking stops at the first problem with a toast, in this order: name, ID number, then
		// the required photos.
		realName = StringUtil.trimToString(realNameInput.getText());
		if (TextUtils.isEmpty(realName)) {
			ToastUtil.show(this, R.string.str_real_name_is_empty);
			return;
		}
		idCard = StringUtil.trimToString(idCardInput.getText());
		if (TextUtils.isEmpty(idCard)) {
			ToastUtil.show(this, R.string.str_id_card_is_empty);
			return;
		}
		// A fresh map on each attempt drops paths left from an earlier failed attempt. Photos are
		// uploaded first, and the form is posted later from onUploadResult.
		uploadPaths = new LinkedHashMap<>();
		if (collectPhotoPaths()) {
			if (uploadPaths.size() > 0) {
				uploadPhotos();
			} else {
				submitRealName();
			}
		}

	}

	/**
	 * 获取审核结果
	 */
	private void loadAudit() {
		if (DeviceUtil.isNetworkAvailable(this)) {
			Type type = new TypeToken<BaseVo<RealNameAuditVo>>() {
			}.getType();
			// Replies come back as message 9 on success and 16 on failure.
			ApiService.getInstance().checkRealName(handler,
					createAuditParams(),
					9,
					16,
					type);
			showLoading();
		} else {
			ToastUtil.show(this, R.string.str_internet_error);
		}
	}

	/**
	 * 创建获取审核结果请求参数
	 */
	private RequestParams createAuditParams() {
		return new RequestParams(this);
	}

	/**
	 * 提交审核
	 */
	private void submitRealName() {
		if (DeviceUtil.isNetworkAvailable(this)) {
			Type type = new TypeToken<BaseVo>() {
			}.getType();
			// Replies arrive as message 7 or 8. Either callback closes the loading dialog shown
			// afterwards.
			ApiService.getInstance().verifyRealName(handler,
					buildSubmitParams(),
					7,
					8,
					type);
			showLoading();
		} else {
			ToastUtil.show(this, R.string.str_internet_error);
		}
	}

	/**
	 * 初始化请求参数(实名认证提交)
	 */
	private RequestParams buildSubmitParams() {
		// Photo URL fields may be null, for instance backPhotoUrl when no back photo has been
		// uploaded. Any exception while filling the params is only logged, and the params are
		// still returned.
		RequestParams requestParams = new RequestParams(this);
		try {
			requestParams.put("idCard", idCard);
			requestParams.put("realName", realName);
			requestParams.put("frontPic", frontPhotoUrl);
			requestParams.put("backPic", backPhotoUrl);
			requestParams.put("fullPic", idCardPhotoUrl);
		} catch (Exception e) {
			Logger.debug(UserAuthActivity.class.getSimpleName(), e.toString());
		}
		return requestParams;
	}

	/**
	 * 获取图片路径
	 */
	private boolean collectPhotoPaths() {
		// The front photo and the ID card photo are required and are checked in that order; the
		// back photo is optional. Returns true only when both required paths exist. The put order
		// here fixes the URL matching in onUploadResult.
		String certificateFrontPhotoPath = StringUtil.trimToString(certificateFrontImage.getTag());
		if (TextUtils.isEmpty(certificateFrontPhotoPath)) {
			ToastUtil.show(this, R.string.str_certificate_front_photo_is_empty);
		} else {
			uploadPaths.put("certificateFrontPhotoPath", certificateFrontPhotoPath);
			String idCardPhotoPath = StringUtil.trimToString(idCardImage.getTag());
			if (TextUtils.isEmpty(idCardPhotoPath)) {
				ToastUtil.show(this, R.string.str_id_card_photo_is_empty);
			} else {
				uploadPaths.put("idCardPhotoPath", idCardPhotoPath);
				String certificateBackPhotoPath = StringUtil.trimToString(certificateBackImage.getTag());
				if (!TextUtils.isEmpty(certificateBackPhotoPath)) {
					uploadPaths.put("certificateBackPhotoPath", certificateBackPhotoPath);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * 上传照片
	 */
	private void uploadPhotos() {
		if (DeviceUtil.isNetworkAvailable(this)) {
			Type type = new TypeToken<UploadVo>() {
			}.getType();
			HashMap<String, Object> files = buildUploadFiles();
			// Sends all files under the field name pictureFile. Replies come back as message 4097
			// or 4098.
			FileUploader.getInstance().upload(handler, "pictureFile", files,
					4097, 4098, type);
			showLoading();
		} else {
			ToastUtil.show(this, R.string.str_internet_error);
		}
	}

	/**
	 * 获取文件上传参数
	 */
	private HashMap<String, Object> buildUploadFiles() {
		// Each file is keyed by its own path and keeps the order of uploadPaths, because the map
		// is a LinkedHashMap.
		HashMap<String, Object> files = new LinkedHashMap<>();
		try {
			for (Map.Entry<String, String> entry : uploadPaths.entrySet()) {
				String filePath = entry.getValue();
				files.put(filePath, new File(filePath));
			}
		} catch (Exception e) {
			Logger.debug(UserAuthActivity.class.getSimpleName(), e.toString());
		}
		return files;
	}


	/**
	 * 跳转实名认证状态
	 */
	private void goToStatus() {
		Intent intent = new Intent(this, UserAuthStatusActivity.class);
		startActivity(intent);
		// Finishing removes this form from the back stack, so going back from the status page does
		// not reopen it.
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_auth);
		// initViews also starts loadAudit, so the views are bound before the reply can fill them.
		initData();
		initViews();
	}

	@Override
	public void initViews() {
		TextView titleLabel = findViewById(R.id.tv_title);
		titleLabel.setText(getString(R.string.str_member_real_name_auth));
		findViewById(R.id.tv_left).setOnClickListener(clickListener);
		realNameInput = findViewById(R.id.et_real_name);
		idCardInput = findViewById(R.id.et_id_card);
		idCardPhotoLabel = findViewById(R.id.tv_id_card_photo);
		idCardPhotoLabel.setOnClickListener(clickListener);
		certificateFrontLabel = findViewById(R.id.tv_certificate_front_photo);
		certificateFrontLabel.setOnClickListener(clickListener);
		certificateBackLabel = findViewById(R.id.tv_certificate_back_photo);
		certificateBackLabel.setOnClickListener(clickListener);
		idCardImage = findViewById(R.id.iv_id_card_photo);
		certificateFrontImage = findViewById(R.id.iv_certificate_front_photo);
		certificateBackImage = findViewById(R.id.iv_certificate_back_photo);
		nextButton = findViewById(R.id.tv_next);
		nextButton.setOnClickListener(clickListener);
		loadAudit();
	}

	@Override
	public void initData() {
	}

	@Override
	public void finish() {
		// Hides the keyboard before every finish, including those from closePage and goToStatus.
		DeviceUtil.hideSoftInput(this);
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so a cancelled camera or album pick leaves the current slot
		// unchanged.
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					onPhotoPicked(requestCode, data);
				}
				break;
			case 2:
				if (resultCode == RESULT_OK) {
					onPhotoPicked(requestCode, data);
				}
				break;
			default:
				break;
		}
	}
}
