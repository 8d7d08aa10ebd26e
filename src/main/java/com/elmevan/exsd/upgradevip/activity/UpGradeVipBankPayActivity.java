/*
 * Collects a photo of a bank-transfer receipt, uploads it, and sends the returned URL in a VIP
 * upgrade request. The photo comes from the camera or the album, is copied to a temp file on a
 * pool thread, and is then shown. On submit, the copy is uploaded; an upload success chains
 * straight into submitUpgrade. Async results come back through BankPayHandler as messages whose
 * what values are the ids passed to FileUploader and UpgradeVipApi, so those ids and the cases in
 * onMessage must match. Picker results use request codes 1 and 2, and permission requests use 3
 * and 4.
 */
package com.elmevan.exsd.upgradevip.activity;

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
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.MainActivity;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.api.FileUploader;
import com.elmevan.exsd.common.dialog.ConfirmDialog;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.dialog.SelectDialog;
import com.elmevan.exsd.common.storage.AppStorage;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.FileNameUtil;
import com.elmevan.exsd.common.util.FileUtils;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ThreadPool;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.common.vo.UploadVo;
import com.elmevan.exsd.upgradevip.request.UpgradeVipApi;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * @Description: 线下汇款入口
 */
public class UpGradeVipBankPayActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Bound in initViews. Tapping bankPhotoView opens the photo chooser, and enterButton starts
     * the upload.
     */
    private TextView userCodeText;
    private TextView enterButton;
    private TextView uploadTipText;
    private ImageView bankPhotoView;

    /** 会员号 */
    private String userCode;

    /** 弹出对话框 */
    private SelectDialog photoChooserDialog;
    /**
     * Replaced with a new instance on each showTipDialog call.
     */
    private ConfirmDialog tipDialog;
    /**
     * Built once on first success, then reused with a fresh listener each time.
     */
    private ConfirmDialog confirmDialog;
    /**
     * Created lazily and shared by the upload and submit steps. Each response handler dismisses
     * it.
     */
    private LoadingDialog loadingDialog;

    /**
     * Either the MediaStore entry made in openCamera or the Uri returned by the album.
     * handleImageResult queries it for a file path.
     */
    private Uri photoUri;
    /**
     * Path of the temp copy, not of the original image. It is set only after the copy succeeds,
     * and a non-empty value is what lets the enter button upload.
     */
    private String photoPath;
    /**
     * First URL from a successful upload, sent as consumptionPath by submitUpgrade.
     */
    private String uploadedUrl;

    /**
     * Log tag used when a request parameter cannot be added.
     */
    private final String TAG = "UpGradeVipBankPayActivity";

    /** 内部UI处理器 */
    private BankPayHandler handler = new BankPayHandler(this);

    /**
     * Receives async results together with the owning activity and forwards each known what code
     * to the matching owner method.
     */
    private static class BankPayHandler extends WeakHandler<UpGradeVipBankPayActivity> {

        /**
         * 构造器
         *
         * @param owner 实例
         */
        public BankPayHandler(final UpGradeVipBankPayActivity owner) {
            super(owner);
        }


        @Override
        public void onMessage(final UpGradeVipBankPayActivity owner, final Message message) {
            // 4097 and 4098 are the ids uploadPhoto passes to FileUploader; 225315 and 225316 are
            // those submitUpgrade passes to UpgradeVipApi. Any other code is ignored.
            switch (message.what) {
                case 4097:
                    owner.handleUploadResponse(message);
                    break;

                case 4098:
                    owner.onUploadFailed();
                    break;

                case 225315:
                    owner.handleSubmitResponse(message);
                    break;

                case 225316:
                    owner.onSubmitFailed();
                    break;
            }
        }
    }

    /**
     * 处理图片选择返回值
     *
     * @param requestCode 请求码
     * @param data        被选择照片Uri
     */
    private void handleImageResult(final int requestCode, final Intent data) {
        // For the album (code 2), the Uri comes from the result Intent and replaces photoUri. For
        // the camera (code 1), the Intent is not read, and the photoUri set in openCamera, or
        // restored in onCreate, is used instead.
        if (requestCode == 2) {
            if (data == null) {
                return;
            }

            photoUri = data.getData();
            if (photoUri == null) {
                return;
            }
        }
        // Resolves the content Uri to a file path through the MediaStore DATA column, reading only
        // the first row. A null or empty cursor leaves photoPath null, so nothing is shown.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(photoUri, filePathColumn, null, null, null);
        // This local shadows the field. The field is only assigned after the copy completes.
        String photoPath = null;
        if (cursor != null && cursor.getCount() > 0) {
            int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
            cursor.moveToFirst();
            photoPath = cursor.getString(columnIndex);
        }
        // The cursor is closed whether or not a row was read.
        if (cursor != null) {
            cursor.close();
        }

        // 处理图片并展示
        if (photoPath != null && StringUtil.isPathValid(photoPath)) {
            // The picked image is copied to a new temp file on the pool thread. Once the copy is
            // whole, the field names it, and the copy is what gets uploaded.
            final String copyPath = AppStorage.getTempDir() + FileNameUtil.newFileName();
            // A final copy of the local path, so the pool-thread Runnable can capture it.
            final String sourcePath = photoPath;

            ThreadPool.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // If the copy fails, nothing is posted: the field keeps its earlier value and
                    // the previous photo stays on screen.
                    if (FileUtils.copyFile(sourcePath, copyPath)) {
                        // Posted back through handler, so the field and the views are changed on
                        // the handler's thread rather than the pool thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UpGradeVipBankPayActivity.this.photoPath = copyPath;
                                showPhoto(copyPath);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * 处理图片上传响应
     *
     * @param message 响应消息
     */
    private void handleUploadResponse(final Message message) {
        hideLoading();
        // The obj is typed as UploadVo by the TypeToken in uploadPhoto. A null obj means the body
        // could not be used and gives a server-error toast.
        UploadVo uploadVo = (UploadVo) message.obj;
        if (uploadVo == null) {
            ToastUtil.show(UpGradeVipBankPayActivity.this, R.string.str_server_error);
        } else {
            // 图片上传成功，执行资料更新
            if ("10000".equals(uploadVo.getCode())) {
                // Only code "10000" counts as success. Only the first returned URL is kept before
                // the upgrade request is sent.
                uploadedUrl = uploadVo.getUrls().get(0);
                submitUpgrade();
            } else {
                // 上传图片失败
                ToastUtil.show(UpGradeVipBankPayActivity.this, R.string.str_internet_error);
            }
        }
    }

    /**
     * 显示提示对话框
     *
     * @param message 消息文本
     */
    private void showTipDialog(final String message) {
        // A fresh dialog is built on every call, so the isShowing check below applies to the new
        // instance, not to one already on screen.
        tipDialog = new ConfirmDialog(UpGradeVipBankPayActivity.this, getString(R.string.str_tip), message);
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

        // 显示
        if (tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
        tipDialog.show();
    }

    /**
     * Hides the loader, then shows the success dialog on code "10000" or an error toast on any
     * other code. A null obj only hides the loader.
     */
    private void handleSubmitResponse(Message message) {
        hideLoading();
        BaseVo baseVo = (BaseVo) message.obj;
        if (baseVo != null) {
            if ("10000".equals(baseVo.getCode())) {
                showSuccessDialog();
            } else {
                ToastUtil.show(UpGradeVipBankPayActivity.this, R.string.str_internet_error);
            }
        }
    }

    /**
     * 显示用户照片
     *
     * @param photoPath 图片路径
     */
    private void showPhoto(final String photoPath) {
        // Swaps the upload hint to the re-add icon and clears its text. The path is stored as the
        // image view's tag.
        uploadTipText.setBackgroundResource(R.mipmap.common_icon_readd);
        uploadTipText.setText("");
        ImageLoader.getInstance().displayImage(DeviceUtil.toFileUri(photoPath), bankPhotoView);
        bankPhotoView.setTag(photoPath);
    }

    /**
     * 上传图片
     */
    private void uploadPhoto() {
        // Without a network, only a toast is shown, and the loader is never opened.
        if (DeviceUtil.isNetworkAvailable(this)) {
            showLoading();
            Type type = new TypeToken<UploadVo>() {
            }.getType();
            // The path doubles as the map key, with the File as its value. The upload itself is
            // sent under the name "pictureFile".
            String path = StringUtil.toStr(photoPath);
            HashMap<String, Object> params = new HashMap<String, Object>();
            File file = new File(path);
            params.put(path, file);
            FileUploader.getInstance().upload(handler, "pictureFile", params, 4097,
                    4098, type);
        } else {
            ToastUtil.show(UpGradeVipBankPayActivity.this, R.string.str_internet_error);
        }
    }

    /**
     * 处理上传异常
     */
    private void onUploadFailed() {
        // Network or server failure of the upload: a toast is shown and the loader is hidden.
        ToastUtil.show(UpGradeVipBankPayActivity.this, R.string.str_server_error);
        hideLoading();
    }

    /**
     * 提交资料更新
     */
    private void submitUpgrade() {
    	
    	// The loader is shown before the network check, so the offline branch below must hide it
    	// again.
    	showLoading();
        if (DeviceUtil.isNetworkAvailable(this)) {
            // 请求接口
            Type type = new TypeToken<BaseVo>() {
            }.getType();
            RequestParams params = new RequestParams(this);
            
            
            try {
				// A failure to add the value is only logged, and the request is still sent.
				params.put("consumptionPath", uploadedUrl); // 支付凭证
			} catch (Exception e) {
				Logger.debug(TAG,e.toString());
			}
            
            // 执行请求
            UpgradeVipApi.getInstance().requestVip(handler, params, 225315,
                    225316, type);
        } else {
            // 网络不可用
            hideLoading();
            ToastUtil.show(UpGradeVipBankPayActivity.this, R.string.str_internet_error);
        }
    }

    /**
     * 处理更新异常
     */
    private void onSubmitFailed() {
        // Failure of the upgrade request: a toast is shown and the loader is hidden.
        ToastUtil.show(UpGradeVipBankPayActivity.this, R.string.str_server_error);
        hideLoading();
    }

    /**
     * 确保相机启动权限
     */
    private void ensureCameraPermission() {
        // 版本判断
        if (Build.VERSION.SDK_INT >= 23) {
            // 检查是否已经申请过相机及存储权限
            if (!DeviceUtil.hasPermission(this, "android.permission.CAMERA")
                    || !DeviceUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                // 缺少权限，进行申请权限
                requestCameraPermissions();
                return;
            }
        }

        // 权限已具备仍无法启动相机，提示用户
        showTipDialog(getString(R.string.str_not_camera_permission));
    }

    /**
     * 请求相机操作权限
     */
    private void requestCameraPermissions() {
        // Code 3 is handled in onRequestPermissionsResult, which reopens the camera only when both
        // permissions are granted.
        ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"}, 3);
    }

    /**
     * 请求存储权限
     */
    private void requestStoragePermission() {
        // Code 4 is handled in onRequestPermissionsResult, which reopens the album when granted.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                4);
    }

    /**
     * 显示选择对话框
     */
    private void showPhotoChooser() {
        // 构建实例
        if (null == photoChooserDialog) {
            // Built once. Position 0 opens the camera and 1 the album, following the order of
            // R.array.str_add_photo.
            photoChooserDialog = new SelectDialog(UpGradeVipBankPayActivity.this,
                    getResources().getStringArray(R.array.str_add_photo));
            photoChooserDialog.setListener(new SelectDialog.SelectListener() {
                @Override
                public void onSelect(final int position) {
                    switch (position) {
                        case 0:
                            // 相机
                            openCamera();
                            break;

                        case 1:
                            // 相册
                            openAlbum();
                            break;

                        default:
                            break;
                    }
                }
            });
        }
        // 显示
        if (photoChooserDialog.isShowing()) {
            photoChooserDialog.dismiss();
        }
        photoChooserDialog.show();
    }

    /**
     * 打开相机
     */
    private void openCamera() {
        try {
            // 启动摄像头
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Inserting empty ContentValues creates a new MediaStore image entry. Its Uri becomes
            // the camera's output target and is kept in photoUri for the result.
            ContentValues values = new ContentValues();
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Request code 1 is matched in onActivityResult.
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            ensureCameraPermission();
        }
    }

    /**
     * 选取相册图片
     */
    private void openAlbum() {
        // On API 23 and up, the album needs write-storage permission. If it is missing, the
        // permission is requested and the album opens later from onRequestPermissionsResult with
        // code 2.
        if (Build.VERSION.SDK_INT >= 23) {
            // 6.0版本，安全性限制，检查权限
            if (!DeviceUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                requestStoragePermission();
                return;
            }
        }

        // 打开相册
        DeviceUtil.openAlbum(this, 2);
    }

    /**
     * The listener is reset on each call. Confirm opens MainActivity and finishes this screen;
     * cancel only closes the dialog.
     */
    private void showSuccessDialog() {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(UpGradeVipBankPayActivity.this, getString(R.string.str_up_success), getString(R.string.str_up_loading));
            confirmDialog.setHideCancel(true);
            confirmDialog.setConfirmText(getString(R.string.str_confirm));
        }
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(UpGradeVipBankPayActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
                confirmDialog.dismiss();
            }

            @Override
            public void onCancel() {
                confirmDialog.dismiss();
            }
        });
        if (confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        confirmDialog.show();
    }

    /**
     * 显示加载框
     */
    private void showLoading() {
        // Lazily created, then reused for every later request.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(UpGradeVipBankPayActivity.this);
        }
        loadingDialog.show();
    }

    /**
     * 隐藏加载框
     */
    private void hideLoading() {
        // Null-checked, because a response can arrive when the loader was never created.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.str_vip_title));
        ((TextView) findViewById(R.id.tv_left)).setOnClickListener(this);

        // userCode is read in initData, which onCreate runs first, so it is already set here.
        userCodeText = findViewById(R.id.tv_user_code);
        userCodeText.setText(userCode);
        bankPhotoView = findViewById(R.id.iv_bank_photo);
        enterButton = findViewById(R.id.btn_bank_enter);

        uploadTipText = findViewById(R.id.tv_bank_pay_photo);
        TextView tipText = findViewById(R.id.tv_upGrade_des);
        // The instruction string resource holds markup, rendered through Html.fromHtml.
        tipText.setText(Html.fromHtml(getString(R.string.str_transfer_instructions)));

        bankPhotoView.setOnClickListener(this);
        enterButton.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Reads the stored member code under the key "userCode".
        userCode = PrefsUtil.getString(this, "userCode");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled. A cancelled camera or album result leaves photoUri and
        // photoPath as they were.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    handleImageResult(requestCode, data);
                }
                break;

            case 2:
                if (resultCode == RESULT_OK) {
                    handleImageResult(requestCode, data);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
                // 返回
                finish();
                break;

            case R.id.iv_bank_photo:
                // 选择图片
                showPhotoChooser();
                break;

            // photoPath is set only after a successful copy. Until then, this shows a prompt
            // instead of uploading.
            case R.id.btn_bank_enter:
                // 上传凭证
                if (TextUtils.isEmpty(photoPath)) {
                    ToastUtil.show(UpGradeVipBankPayActivity.this, getString(R.string.str_up_vip_upload));
                } else {
                    uploadPhoto();
                }
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_up_grade_vip_bank_pay);
        // photoUri, the camera's output entry, is kept across a recreation while the camera app is open.
        if (savedInstanceState != null) {
            // Restores the camera's target Uri, so a camera result delivered after recreation can
            // still be read.
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
        // initData must come first, so initViews can show userCode.
        initData();
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves photoUri for the restore in onCreate.
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3) {
            // Both results must be granted. Their order matches the array passed in
            // requestCameraPermissions.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // 所需权限均已同意，执行直接启动相机
                openCamera();
            } else {
                showTipDialog(getString(R.string.str_not_camera_permission));
            }
        } else if (requestCode == 4) {
            // Exactly one result is expected, for write-storage.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 所需权限已同意，打开相册
                openAlbum();
            } else {
                showTipDialog(getString(R.string.str_not_album_permission));
            }
        }
    }
}
