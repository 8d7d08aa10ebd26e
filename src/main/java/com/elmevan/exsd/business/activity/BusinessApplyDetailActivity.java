/*
 * Collects a shop application's license number and up to six photos, uploads the photos chosen on
 * this device, then submits the application with the returned URLs. Shop details arrive as Intent
 * extras, and an optional BusinessVo prefills the form with stored photos. Tapping a photo label
 * marks that label and image pair as pending; the camera or album result is copied to a temp file,
 * and its path is stored as the image's tag. On submit, the tagged paths are collected in slot
 * order and uploaded in one request. The returned URLs are matched back to the slots by that same
 * order and sent through BusinessApi, and both network results come back through MessageHandler.
 */
package com.elmevan.exsd.business.activity;

import android.Manifest;
import android.app.Activity;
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
import com.elmevan.exsd.business.api.BusinessApi;
import com.elmevan.exsd.business.vo.BusinessVo;
import com.elmevan.exsd.common.activity.base.BaseActivity;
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
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.common.vo.UploadVo;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BusinessApplyDetailActivity extends BaseActivity {

    private ImageView businessLicenseImage;
    private ImageView legalFrontImage;
    private ImageView legalBackImage;
    private ImageView holdPicImage;
    private ImageView shopPhotoImage;
    private ImageView delegatePhotoImage;
    private TextView nextButton;
    private TextView businessLicenseLabel;
    private TextView legalFrontLabel;
    private TextView legalBackLabel;
    private TextView holdPicLabel;
    private TextView shopPhotoLabel;
    private TextView delegatePhotoLabel;
    private TextView delegateButton;
    private EditText licenseNumberInput;

    /**
     * The label and image pair that the next camera or album result fills in. It is set when a
     * label is tapped, read by showPendingPhoto, and saved across recreation by view id.
     */
    private TextView pendingTextView;
    private ImageView pendingImageView;
    /**
     * Holds the MediaStore Uri that takePhoto asks the camera to write to, or the Uri the album
     * returned. handlePhotoResult queries it to find a file path.
     */
    private Uri photoUri;

    /**
     * A null value means a new application in which the first five photos must be chosen here. A
     * non-null value supplies stored URLs for any slot the user leaves unchanged.
     */
    private BusinessVo businessVo;
    private LoadingDialog loadingDialog;
    private ConfirmDialog tipDialog;
    private SelectDialog photoDialog;

    private String shopsName;
    private int classificationId;
    private String shopsAddress;
    private String shopsLinkman;
    private String shopsLinkphone;
    private String licenseNumber;

    /**
     * These are filled either from the upload response or from businessVo. submitApply checks them
     * and buildApplyParams sends them. Only delegatePhotoUrl may stay empty.
     */
    private String businessLicenseUrl;
    private String legalPic1Url;
    private String legalPic2Url;
    private String holdPicUrl;
    private String shopPhotoUrl;
    private String delegatePhotoUrl;

    /**
     * Insertion order matters. handleUploadResult assigns the returned URLs to slots by walking
     * these keys in the order they were put.
     */
    private LinkedHashMap<String, String> uploadParams;

    private int province;
    private int city;
    private int county;
    private int area;

    private MessageHandler handler = new MessageHandler(this);

    /**
     * Dispatches network results back to the activity through a WeakHandler. The four codes are
     * the same success and failure codes that uploadPictures and submitApply pass to their
     * requests.
     */
    private static class MessageHandler extends WeakHandler<BusinessApplyDetailActivity> {
        public MessageHandler(BusinessApplyDetailActivity target) {
            super(target);
        }

        @Override
        public void onMessage(BusinessApplyDetailActivity instance, Message msg) {
            switch (msg.what) {
                case 393217:
                    instance.handleSubmitResult(msg);
                    break;
                case 393218:
                    instance.onSubmitFailed();
                    break;
                case 4097:
                    instance.handleUploadResult(msg);
                    break;
                case 4098:
                    instance.onUploadFailed();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each photo label records itself and its matching image as the pending pair before opening
     * the chooser. The cast to TextView holds because every view registered with this listener in
     * initViews is a TextView.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_left:
                    goBack();
                    break;
                case R.id.tv_business_licence_photo:
                    pendingTextView = (TextView) v;
                    pendingImageView = businessLicenseImage;
                    showPhotoChooser();
                    break;
                case R.id.tv_legal_id_card_front:
                    pendingTextView = (TextView) v;
                    pendingImageView = legalFrontImage;
                    showPhotoChooser();
                    break;
                case R.id.tv_legal_id_card_back:
                    pendingTextView = (TextView) v;
                    pendingImageView = legalBackImage;
                    showPhotoChooser();
                    break;
                case R.id.tv_shop_photo:
                    pendingTextView = (TextView) v;
                    pendingImageView = shopPhotoImage;
                    showPhotoChooser();
                    break;
                case R.id.tv_legal_id_card_photo:
                    pendingTextView = (TextView) v;
                    pendingImageView = holdPicImage;
                    showPhotoChooser();
                    break;
                case R.id.tv_delegate_photo:
                    pendingTextView = (TextView) v;
                    pendingImageView = delegatePhotoImage;
                    showPhotoChooser();
                    break;
                case R.id.tv_next:
                    submit();
                    break;
                case R.id.tv_delegate:
                    openCommissionDoc();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    handlePhotoResult(requestCode, data);
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    handlePhotoResult(requestCode, data);
                }
                break;
            default:
                break;
        }
    }

    /**
     * For album results, photoUri is replaced with the picked Uri; for camera results, the Uri
     * that takePhoto inserted is reused. The DATA column gives a file path. An empty cursor leaves
     * the path null, and then nothing is shown.
     */
    private void handlePhotoResult(int requestCode, Intent data) {
        if (requestCode == 2) {
            if (data == null) {
                return;
            }
            photoUri = data.getData();
            if (photoUri == null) {
                return;
            }
        }

        String capturedPhotoPath = null;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(photoUri, filePathColumn, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
            cursor.moveToFirst();
            capturedPhotoPath = cursor.getString(columnIndex);
        }
        if (cursor != null) {
            cursor.close();
        }

        // Copy the chosen image into the app's own storage before showing it
        if (capturedPhotoPath != null && StringUtil.isNotEmpty(capturedPhotoPath)) {
            // The copy gets a fresh name in the temp directory. If the copy fails, the slot stays
            // as it was and submit does not see the new photo.
            String photoPath = AppStorage.getTempDir() + FileNameUtil.newFileName();
            boolean success = FileUtils.copyFile(capturedPhotoPath, photoPath);
            if (success) {
                showPendingPhoto(photoPath);
            }
        }
    }

    /**
     * On success code "10000", the URLs are assigned in the order of the uploadParams keys. For
     * example, with an existing record where only the ID front and shop photo changed, the keys
     * are legalIdCardFrontPath then shopPhotoPath, so urls[0] goes to legalPic1Url and urls[1] to
     * shopPhotoUrl. A count mismatch stops before any URL field is changed.
     */
    private void handleUploadResult(Message msg) {
        hideLoading();
        UploadVo uploadVo = (UploadVo) msg.obj;
        if (uploadVo == null) {
            ToastUtil.show(this, R.string.str_server_error);
            return;
        }

        if ("10000".equals(uploadVo.getCode())) {
            ArrayList<String> urls = uploadVo.getUrls();

            if (uploadParams.size() != urls.size()) {
                ToastUtil.show(this, R.string.str_upload_error);
            } else {
                int i = 0;
                for (String key : uploadParams.keySet()) {
                    switch (key) {
                        case "businessLicensePhotoPath":
                            businessLicenseUrl = urls.get(i++);
                            break;
                        case "legalIdCardFrontPath":
                            legalPic1Url = urls.get(i++);
                            break;
                        case "legalIdCardBackPath":
                            legalPic2Url = urls.get(i++);
                            break;
                        case "legalIdCardPath":
                            holdPicUrl = urls.get(i++);
                            break;
                        case "shopPhotoPath":
                            shopPhotoUrl = urls.get(i++);
                            break;
                        case "delegatePhotoPath":
                            delegatePhotoUrl = urls.get(i++);
                            break;
                        default:
                            break;
                    }
                }
                // submitApply checks the required URLs again before sending, so a slot the
                // response left empty is still reported.
                submitApply();
            }
        } else {
            ToastUtil.show(this, uploadVo.getMsg());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3) {
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                showTipDialog(getString(R.string.str_not_camera_permission));
            }
        } else if(requestCode == 4) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickFromAlbum();
            } else {
                showTipDialog(getString(R.string.str_not_album_permission));
            }
        }
    }

    /**
     * A new dialog replaces the field on every call, and both of its buttons simply dismiss it.
     */
    private void showTipDialog(String message) {
        tipDialog = new ConfirmDialog(this, getString(R.string.str_tip), message);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_apply_detail);

        initData();
        initViews();
        // After a recreation while the camera or album was open, the pending slot and the
        // camera's Uri come back, so the result still reaches its slot.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
            pendingTextView = findViewById(savedInstanceState.getInt("pendingText", View.NO_ID));
            pendingImageView = findViewById(savedInstanceState.getInt("pendingImage", View.NO_ID));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri);
        if (pendingTextView != null) {
            outState.putInt("pendingText", pendingTextView.getId());
            outState.putInt("pendingImage", pendingImageView.getId());
        }
    }

    /**
     * Only the labels get the click listener; the image views only display photos. fillForm runs
     * last because it needs every view to be found first.
     */
    public void initViews() {
        TextView titleText = findViewById(R.id.tv_title);
        titleText.setText(getString(R.string.str_business_apply));
        TextView backBtn = findViewById(R.id.tv_left);
        backBtn.setOnClickListener(clickListener);

        licenseNumberInput = findViewById(R.id.et_business_no);

        businessLicenseLabel = findViewById(R.id.tv_business_licence_photo);
        businessLicenseLabel.setOnClickListener(clickListener);
        legalFrontLabel = findViewById(R.id.tv_legal_id_card_front);
        legalFrontLabel.setOnClickListener(clickListener);
        legalBackLabel = findViewById(R.id.tv_legal_id_card_back);
        legalBackLabel.setOnClickListener(clickListener);
        holdPicLabel = findViewById(R.id.tv_legal_id_card_photo);
        holdPicLabel.setOnClickListener(clickListener);
        shopPhotoLabel = findViewById(R.id.tv_shop_photo);
        shopPhotoLabel.setOnClickListener(clickListener);
        delegatePhotoLabel = findViewById(R.id.tv_delegate_photo);
        delegatePhotoLabel.setOnClickListener(clickListener);
        delegateButton = findViewById(R.id.tv_delegate);
        delegateButton.setOnClickListener(clickListener);

        businessLicenseImage = findViewById(R.id.iv_business_licence_photo);
        legalFrontImage = findViewById(R.id.iv_legal_id_card_front);
        legalBackImage = findViewById(R.id.iv_legal_id_card_back);
        holdPicImage = findViewById(R.id.iv_legal_id_card_photo);
        shopPhotoImage = findViewById(R.id.iv_shop_photo);
        delegatePhotoImage = findViewById(R.id.iv_delegate_photo);

        nextButton = findViewById(R.id.tv_next);
        nextButton.setOnClickListener(clickListener);

        fillForm();
    }

    /**
     * Missing int extras default to 0 and missing string extras stay null. All of them are passed
     * on unchanged by buildApplyParams.
     */
    public void initData() {
        Intent intent = getIntent();

        shopsName = intent.getStringExtra("shopsName");
        classificationId = intent.getIntExtra("classificationId", 0);
        shopsAddress = intent.getStringExtra("shopsAddress");
        shopsLinkman = intent.getStringExtra("shopsLinkman");
        shopsLinkphone = intent.getStringExtra("shopsLinkphone");

        province = intent.getIntExtra("province", 0);
        city = intent.getIntExtra("city", 0);
        county = intent.getIntExtra("county", 0);
        area = intent.getIntExtra("area", 0);

        businessVo = (BusinessVo) getIntent().getSerializableExtra("businessInfo");
    }

    /**
     * Stored photos are shown in their slots, and the license number field is prefilled, only for
     * an existing record.
     */
    private void fillForm() {
        if (businessVo != null) {
            licenseNumberInput.setText(businessVo.getLicenseNumber());
            showPhoto(businessVo.getBusinessLicense(), businessLicenseLabel, businessLicenseImage);
            showPhoto(businessVo.getLegalPic1(), legalFrontLabel, legalFrontImage);
            showPhoto(businessVo.getLegalPic(), legalBackLabel, legalBackImage);
            showPhoto(businessVo.getHoldPic(), holdPicLabel, holdPicImage);
            showPhoto(businessVo.getFacadePhoto(), shopPhotoLabel, shopPhotoImage);
            if (!TextUtils.isEmpty(businessVo.getProxyPic())) {
                showPhoto(businessVo.getProxyPic(), delegatePhotoLabel, delegatePhotoImage);
            }
        }
    }

    /**
     * Shows a stored photo in its slot and swaps the label to the re-add icon.
     */
    private void showPhoto(String photoUrl, TextView tagText, ImageView photoImage) {
        // A slot with no stored photo keeps its add label, and submit reports it as missing.
        if (TextUtils.isEmpty(photoUrl)) {
            return;
        }
        ImageLoader.getInstance().displayImage(photoUrl, photoImage, ImageOptions.thumbnailSize(this));
        // Only local paths are tagged, so they get uploaded on submit
        if (!photoUrl.startsWith("http")) {
            photoImage.setTag(photoUrl);
        }
        tagText.setBackgroundResource(R.mipmap.common_icon_readd);
        tagText.setText("");
    }

    private void goBack() {
        finish();
    }

    /**
     * This is reached only after takePhoto threw. If the permissions are already held, or the SDK
     * is below M so there is nothing to ask for, asking again cannot help, so a tip is shown.
     * Otherwise the permissions are requested, and a grant retries takePhoto through request code
     * 3.
     */
    private void checkCameraPermission() {
        if((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)||(DeviceUtil.hasPermission(this,Manifest.permission.CAMERA) && DeviceUtil.hasPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))){
            showTipDialog(getString(R.string.str_not_camera_permission));
        } else {
            requestCameraPermissions();
        }
    }

    private void requestCameraPermissions() {
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE},3);
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},4);
    }

    /**
     * The dialog is built once and reused. Option index 0 takes a photo and index 1 opens the
     * album, following the order of the str_add_photo array.
     */
    private void showPhotoChooser() {
        if (photoDialog == null) {
            photoDialog = new SelectDialog(this, getResources().getStringArray(R.array.str_add_photo));
            photoDialog.setListener(new SelectDialog.SelectListener() {
                @Override
                public void onSelect(int index) {
                    switch (index) {
                        case 0:
                            takePhoto();
                            break;
                        case 1:
                            pickFromAlbum();
                            break;
                        default:
                            break;
                    }
                }
            });

        }
        if (photoDialog.isShowing()) {
            photoDialog.dismiss();
        }
        photoDialog.show();
    }

    /**
     * Inserts an empty MediaStore image row to get a Uri that the camera writes the full picture
     * into. Any exception from the insert or the launch is sent to the permission check.
     */
    private void takePhoto() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(takePictureIntent, 1);
        } catch (Exception e) {
            checkCameraPermission();
        }
    }

    /**
     * On M and later without storage permission, it requests the permission with code 4 and
     * returns. A grant calls back into this method and then opens the album with request code 2.
     */
    private void pickFromAlbum() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !DeviceUtil.hasPermission(BusinessApplyDetailActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            requestStoragePermission();
        }else {
            DeviceUtil.openAlbum(this, 2);
        }
    }

    /**
     * Opens a fixed document address with a view intent limited to browsable handlers.
     */
    private void openCommissionDoc() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri uri = Uri.parse("http://www.shop.example/resc/commission.docx");
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * The license number is trimmed before checking, and anything under 15 characters is rejected;
     * for example, " 91A3 " becomes 4 characters and fails. uploadParams is rebuilt on each submit
     * so that paths from an earlier attempt are not sent again.
     */
    private void submit() {
        licenseNumber = StringUtil.trimToString(licenseNumberInput.getText());
        if (TextUtils.isEmpty(licenseNumber)) {
            ToastUtil.show(this, R.string.str_business_licence_is_empty);
        } else if (licenseNumber.length() < 15) {
            ToastUtil.show(this, R.string.str_business_licence_format_is_error);
        } else {
            uploadParams = new LinkedHashMap<>();
            if (collectPhotoPaths()) {
                // Nothing to upload is possible only for an existing record with no changed slot,
                // so the stored URLs are submitted directly.
                if (uploadParams.size() > 0) {
                    uploadPictures();
                } else {
                    submitApply();
                }
            }
        }
    }

    /**
     * For a new application, the first five slots are required in a fixed order. It stops with a
     * toast and returns false at the first empty one, and the delegate photo is optional. For an
     * existing record, each slot is either queued for upload or takes its stored URL, and the
     * result is always true. The order of the puts sets the order in which handleUploadResult
     * matches URLs.
     */
    private boolean collectPhotoPaths() {
        if (businessVo == null) {
            String photoPath = StringUtil.trimToString(businessLicenseImage.getTag());
            if (TextUtils.isEmpty(photoPath)) {
                ToastUtil.show(this, R.string.str_business_license_photo_is_empty);
                return false;
            } else {
                uploadParams.put("businessLicensePhotoPath", photoPath);
            }

            photoPath = StringUtil.trimToString(legalFrontImage.getTag());
            if (TextUtils.isEmpty(photoPath)) {
                ToastUtil.show(this, R.string.str_legal_pic1_photo_is_empty);
                return false;
            } else {
                uploadParams.put("legalIdCardFrontPath", photoPath);
            }

            photoPath = StringUtil.trimToString(legalBackImage.getTag());
            if (TextUtils.isEmpty(photoPath)) {
                ToastUtil.show(this, R.string.str_legal_pic2_photo_is_empty);
                return false;
            } else {
                uploadParams.put("legalIdCardBackPath", photoPath);
            }

            photoPath = StringUtil.trimToString(holdPicImage.getTag());
            if (TextUtils.isEmpty(photoPath)) {
                ToastUtil.show(this, R.string.str_hold_pic_photo_is_empty);
                return false;
            } else {
                uploadParams.put("legalIdCardPath", photoPath);
            }

            photoPath = StringUtil.trimToString(shopPhotoImage.getTag());
            if (TextUtils.isEmpty(photoPath)) {
                ToastUtil.show(this, R.string.str_facade_photo_is_empty);
                return false;
            } else {
                uploadParams.put("shopPhotoPath", photoPath);
            }

            photoPath = StringUtil.trimToString(delegatePhotoImage.getTag());
            if (!TextUtils.isEmpty(photoPath)) {
                uploadParams.put("delegatePhotoPath", photoPath);
            }
        } else {
            String photoPath = StringUtil.trimToString(businessLicenseImage.getTag());
            if (!TextUtils.isEmpty(photoPath)) {
                uploadParams.put("businessLicensePhotoPath", photoPath);
            } else {
                businessLicenseUrl = businessVo.getBusinessLicense();
            }

            photoPath = StringUtil.trimToString(legalFrontImage.getTag());
            if (!TextUtils.isEmpty(photoPath)) {
                uploadParams.put("legalIdCardFrontPath", photoPath);
            } else {
                legalPic1Url = businessVo.getLegalPic1();
            }

            photoPath = StringUtil.trimToString(legalBackImage.getTag());
            if (!TextUtils.isEmpty(photoPath)) {
                uploadParams.put("legalIdCardBackPath", photoPath);
            } else {
                legalPic2Url = businessVo.getLegalPic();
            }

            photoPath = StringUtil.trimToString(holdPicImage.getTag());
            if (!TextUtils.isEmpty(photoPath)) {
                uploadParams.put("legalIdCardPath", photoPath);
            } else {
                holdPicUrl = businessVo.getHoldPic();
            }

            photoPath = StringUtil.trimToString(shopPhotoImage.getTag());
            if (!TextUtils.isEmpty(photoPath)) {
                uploadParams.put("shopPhotoPath", photoPath);
            } else {
                shopPhotoUrl = businessVo.getFacadePhoto();
            }

            photoPath = StringUtil.trimToString(delegatePhotoImage.getTag());
            if (!TextUtils.isEmpty(photoPath)) {
                uploadParams.put("delegatePhotoPath", photoPath);
            } else {
                delegatePhotoUrl = businessVo.getProxyPic();
            }
        }
        return true;
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Uploads the queued photo files in one request and reports the result through the handler
     * with codes 4097 and 4098. The loading dialog is shown after the request starts and is hidden
     * by either result handler.
     */
    private void uploadPictures() {
        if (DeviceUtil.isNetworkAvailable(this)) {
            Type type = new TypeToken<UploadVo>() {
            }.getType();
            HashMap<String, Object> files = buildUploadFiles();
            FileUploader.getInstance().upload(handler, "pictureFile", files, 4097, 4098, type);
            showLoading();
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    /**
     * Files are keyed by their path in a LinkedHashMap, so upload order follows uploadParams. If
     * two slots share the same path, they collapse into one entry. An exception while building the
     * map is logged, and whatever was added so far is returned.
     */
    private HashMap<String, Object> buildUploadFiles() {
        HashMap<String, Object> files = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, String> entry : uploadParams.entrySet()) {
                String path = entry.getValue();
                files.put(path, new File(path));
            }
        } catch (Exception e) {
            Logger.debug("BusinessApplyDetailActivity", e.toString());
        }
        return files;
    }

    /**
     * Any upload failure leaves the URL fields unchanged, so a later submit starts over from
     * collectPhotoPaths.
     */
    private void onUploadFailed() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    /**
     * Checks the five required URLs in slot order and reports only the first one that is empty.
     * The delegate URL is not required, and a null value is still passed through buildApplyParams.
     */
    private void submitApply() {
        if (TextUtils.isEmpty(businessLicenseUrl)) {
            ToastUtil.show(this, R.string.str_business_license_photo_is_empty);
        } else if (TextUtils.isEmpty(legalPic1Url)) {
            ToastUtil.show(this, R.string.str_legal_pic1_photo_is_empty);
        } else if (TextUtils.isEmpty(legalPic2Url)) {
            ToastUtil.show(this, R.string.str_legal_pic2_photo_is_empty);
        } else if (TextUtils.isEmpty(holdPicUrl)) {
            ToastUtil.show(this, R.string.str_hold_pic_photo_is_empty);
        } else if (TextUtils.isEmpty(shopPhotoUrl)) {
            ToastUtil.show(this, R.string.str_facade_photo_is_empty);
        } else if (DeviceUtil.isNetworkAvailable(this)) {
            Type type = new TypeToken<BaseVo>() {
            }.getType();
            BusinessApi.getInstance().applyShop(handler, buildApplyParams(), 393217, 393218, type);
            showLoading();
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    /**
     * Combines the Intent extras, the trimmed license number and the resolved photo URLs into one
     * request. An exception during filling is only logged, and the partly filled params are still
     * returned.
     */
    private RequestParams buildApplyParams() {
        RequestParams params = new RequestParams(this);
        try {
            params.put("shopsName", shopsName);
            params.put("classificationId", classificationId);
            params.put("shopsAddress", shopsAddress);
            params.put("shopsLinkman", shopsLinkman);
            params.put("shopsLinkphone", shopsLinkphone);

            params.put("licenseNumber", licenseNumber);
            params.put("businessLicense", businessLicenseUrl);
            params.put("legalPic1", legalPic1Url);
            params.put("legalPic2", legalPic2Url);
            params.put("holdPic", holdPicUrl);
            params.put("facadePhoto", shopPhotoUrl);
            params.put("proxyPic", delegatePhotoUrl);

            params.put("province", province);
            params.put("city", city);
            params.put("county", county);
            params.put("area", area);
        } catch (Exception e) {
            Logger.debug("BusinessApplyDetailActivity", e.toString());
        }
        return params;
    }

    private void onSubmitFailed() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    /**
     * Only code "10000" counts as success. Any other code shows the server's message and keeps the
     * form open so the user can try again.
     */
    private void handleSubmitResult(Message msg) {
        hideLoading();
        BaseVo baseVo = (BaseVo) msg.obj;
        if (baseVo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            if ("10000".equals(baseVo.getCode())) {
                openApplyInfo();
            } else {
                ToastUtil.show(this, baseVo.getMsg());
            }
        }
    }

    /**
     * Finishing the activity removes the form from the back stack, so going back from the info
     * screen does not return to a submitted form.
     */
    private void openApplyInfo() {
        Intent intent = new Intent(this, BusinessApplyInfoActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The label gets the re-add icon, and the image shows the copied file through a file Uri.
     * Tagging the image with the path is what makes collectPhotoPaths queue this file for upload.
     */
    private void showPendingPhoto(String photoPath) {
        pendingTextView.setBackgroundResource(R.mipmap.common_icon_readd);
        pendingTextView.setText("");
        ImageLoader.getInstance().displayImage(DeviceUtil.toFileUri(photoPath), pendingImageView, ImageOptions.thumbnailSize(this));
        pendingImageView.setTag(photoPath);
    }

}
