/*
 * Lets the user attach one consumption proof image to a record and submit it. It is a first
 * submission, or a resubmit when the intent's "resubmit" extra is "2". A photographed or album
 * image is copied into the temp dir on a pool thread and shown, and its local path is kept as the
 * proof ImageView's tag. Submitting collects that tag into uploadFiles and uploads the files
 * through FileUploader. The returned URL for proofKey becomes certificateUrl, which
 * DeclarationApi.requestSupplement sends. All replies arrive on one WeakHandler keyed by message
 * code, and a success opens ConsumeReviewDetailActivity for the returned record.
 */
package com.elmevan.exsd.consume.activity;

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
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevan.exsd.R;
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
import com.elmevan.exsd.common.util.ThreadPool;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.common.vo.UploadVo;
import com.elmevan.exsd.consume.api.DeclarationApi;
import com.elmevan.exsd.consume.vo.ConsumeVo;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConsumeUploadConsumeCerActivity extends BaseActivity {
    private TextView proofButton;
    private ImageView proofImage;
    private TextView submitButton;
    private SelectDialog photoPickerDialog;
    private ConsumeVo consumeVo;
    /**
     * Only the value "2" matters: it marks a resubmit, which may reuse the record's existing
     * certificate and sends type "2". Any other value, null included, is a first submission.
     */
    private String resubmitType;
    private LoadingDialog loadingDialog;
    private ConfirmDialog tipDialog;
    /**
     * Holds either the MediaStore row created for a camera shot or the uri of an album pick. It is
     * saved across recreation so that a camera result can still be read.
     */
    private Uri photoUri;
    /**
     * These are the target views for the next picked image. They are set when the proof button is
     * tapped and restored in onCreate after recreation; showCurrentProof uses them without a null
     * check.
     */
    private TextView currentProofText;
    private ImageView currentProofImage;
    /**
     * The key under which the proof path sits in uploadFiles; handleUploadResult matches on it to
     * assign the returned URL.
     */
    private final String proofKey = "colourConsumeProofPath";

    /**
     * Maps the proof key to a local file path and is rebuilt on every submit. Insertion order
     * decides which returned URL belongs to which key.
     */
    private LinkedHashMap<String, String> uploadFiles;
    /**
     * Sent as consumptionCertificate. It comes from the upload reply, or on a resubmit without a
     * new image from the record's existing certificate.
     */
    private String certificateUrl;
    private ConsumeUploadHandler handler = new ConsumeUploadHandler(this);
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_next:
                    submit();
                    break;
                case R.id.tv_left:
                    close();
                    break;
                case R.id.tv_colour_consume_proof:
                    currentProofText = (TextView) view;
                    currentProofImage = proofImage;
                    showPhotoPicker();
                    break;
            }
        }
    };

    /**
     * Routes 4097 and 4098, given to FileUploader, and 458755 and 458756, given to DeclarationApi,
     * to their result and error handlers; any other code is ignored.
     */
    private static class ConsumeUploadHandler extends WeakHandler<ConsumeUploadConsumeCerActivity> {

        public ConsumeUploadHandler(ConsumeUploadConsumeCerActivity owner) {
            super(owner);
        }

        @Override
        public void onMessage(ConsumeUploadConsumeCerActivity owner, Message msg) {
            switch (msg.what) {
                case 4097:
                    owner.handleUploadResult(msg);
                    break;
                case 4098:
                    owner.showUploadError();
                    break;
                case 458755:
                    owner.handleSubmitResult(msg);
                    break;
                case 458756:
                    owner.showSubmitError();
                    break;
            }
        }
    }

    private void openConsumeReview(int id) {
        Intent intent = new Intent(this, ConsumeReviewDetailActivity.class);
        intent.putExtra("id", id);
        startActivity(intent);
        // finish removes this form from the back stack, so going back from the review screen does
        // not return here.
        finish();
    }

    /**
     * Source 1 is the camera, whose image is already at photoUri from takePhoto. Source 2 is an
     * album pick, whose uri comes from the result intent and replaces photoUri. The uri is
     * resolved to a file path through the MediaStore DATA column. If no row or no valid path is
     * found, the pick is silently ignored.
     */
    private void handlePickedImage(int source, Intent data) {
        String path = null;
        if (source == 2) {
            if (data == null) {
                return;
            }
            photoUri = data.getData();
            if (photoUri == null) {
                return;
            }
        }
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(photoUri, filePathColumn, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                // Only the first matching row is read.
                cursor.moveToFirst();
                path = cursor.getString(columnIndex);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        if (path != null && StringUtil.isPathValid(path)) {
            // copy the picked image into the temp dir before showing it
            final String destPath = AppStorage.getTempDir() + FileNameUtil.newFileName();
            final String sourcePath = path;
            // The copy runs on a pool thread, and handler.post brings the display back to the
            // handler's thread. A failed copy is dropped without a message, and the previous image
            // stays.
            ThreadPool.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    boolean result = FileUtils.copyFile(sourcePath, destPath);
                    if (result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showCurrentProof(destPath);
                            }
                        });
                    }
                }
            });

        }
    }

    private void handleUploadResult(Message message) {
        hideLoading();
        UploadVo uploadVo = (UploadVo) message.obj;
        if (uploadVo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            if ("10000".equals(uploadVo.getCode())) {
                ArrayList<String> urls = uploadVo.getUrls();
                // Each local file must get exactly one URL back. For example, one proof file and
                // two URLs counts as an upload error, and nothing is submitted.
                if (uploadFiles.size() != urls.size()) {
                    ToastUtil.show(this, R.string.str_upload_error);
                } else {
                    int index = 0;
                    // Walks the keys in insertion order and takes URLs by position. index only
                    // advances for proofKey, so any other key would take no URL.
                    for (String key : uploadFiles.keySet()) {

                        switch (key) {
                            case proofKey:
                                certificateUrl = urls.get(index);
                                index++;
                                break;
                        }
                    }
                    // Called even if the loop met no proofKey; submitCertificate then rejects an
                    // empty certificateUrl.
                    submitCertificate();

                }
            } else {
                ToastUtil.show(this, uploadVo.getMsg());
            }
        }
    }

    private void showTipDialog(String msg) {
        tipDialog = new ConfirmDialog(this, getString(R.string.str_tip), msg);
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
     * Remote URLs are displayed but not stored as the tag. collectProofs therefore treats an http
     * proof as no new image and falls back to the existing certificate.
     */
    private void showProofImage(String path, TextView textView, ImageView imageView) {
        ImageLoader.getInstance().displayImage(path, imageView, ImageOptions.thumbnailSize(this));
        if (!path.startsWith("http")) {
            imageView.setTag(path);
        }
        textView.setBackgroundResource(R.mipmap.common_icon_readd);
        textView.setText("");
    }



    private void handleSubmitResult(Message message) {
        hideLoading();
        BaseVo baseVo = (BaseVo) message.obj;
        if (baseVo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            if ("10000".equals(baseVo.getCode())) {
                // Expects data to be a ConsumeVo, matching the BaseVo<ConsumeVo> TypeToken used in
                // submitCertificate; null data would throw here.
                ConsumeVo consume = (ConsumeVo) baseVo.getData();
                openConsumeReview(consume.getId());
            } else {
                ToastUtil.show(this, baseVo.getMsg());
            }
        }
    }

    private void showCurrentProof(String path) {
        currentProofText.setBackgroundResource(R.mipmap.common_icon_readd);
        currentProofText.setText("");
        // ImageLoader gets a file uri, while the tag keeps the plain path that is uploaded later.
        ImageLoader.getInstance().displayImage(DeviceUtil.toFileUri(path), currentProofImage, ImageOptions.thumbnailSize(this));
        currentProofImage.setTag(path);
    }

    private void showExistingProof() {
        // The old image is shown only on a resubmit whose record already has a certificate.
        if ("2".equals(resubmitType) && !TextUtils.isEmpty(consumeVo.getConsumptionCertificate())) {
            showProofImage(consumeVo.getConsumptionCertificate(), proofButton, proofImage);
        }
    }

    private void close() {
        finish();
    }

    /**
     * uploadFiles is replaced each time, so paths from an earlier attempt are not uploaded again.
     * With nothing to upload, the current certificateUrl is submitted directly.
     */
    private void submit() {
        uploadFiles = new LinkedHashMap<>();
        boolean result = collectProofs();
        if (result) {
            if (uploadFiles.size() > 0) {
                uploadFiles();
            } else {
                submitCertificate();
            }
        }
    }

    /**
     * Returns false only on a first submission with no image picked. A resubmit always passes here
     * and may leave certificateUrl empty, which submitCertificate then catches.
     */
    private boolean collectProofs() {
        boolean result = true;
        if (!"2".equals(resubmitType)) {
            String proof = StringUtil.toStr(proofImage.getTag());
            if (TextUtils.isEmpty(proof)) {
                ToastUtil.show(this, R.string.str_consume_proof_is_empty);
                result = false;
            } else {
                uploadFiles.put(proofKey, proof);
            }
        } else {
            // on resubmit the existing certificate is reused when no new image was picked
            String proof = StringUtil.toStr(proofImage.getTag());
            if (!TextUtils.isEmpty(proof)) {
                uploadFiles.put(proofKey, proof);
            } else {
                certificateUrl = consumeVo.getConsumptionCertificate();
            }
        }
        return result;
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

    private void uploadFiles() {
        if (DeviceUtil.isNetworkAvailable(this)) {
            Type type = new TypeToken<UploadVo>() {
            }.getType();
            HashMap<String, Object> files = buildUploadMap();
            FileUploader.getInstance().upload(handler, "pictureFile", files, 4097, 4098, type);
            // The loading dialog appears after the upload is started; handleUploadResult or
            // showUploadError hides it.
            showLoading();
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    /**
     * Keys the map by file path with File values, so the proofKey names are not sent.
     * LinkedHashMap keeps the same order as uploadFiles, which handleUploadResult relies on. Two
     * keys with the same path would collapse into one entry, and the URL count check would then
     * fail.
     */
    private HashMap<String, Object> buildUploadMap() {
        HashMap<String, Object> map = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, String> entry : uploadFiles.entrySet()) {
                String key = entry.getValue();
                File file = new File(key);
                map.put(key, file);
            }
        } catch (Exception e) {
            Logger.debug("ConsumeUploadConsumeCerActivity", e.toString());
        }
        return map;
    }

    private void showUploadError() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    private void submitCertificate() {
        // Empty when a resubmit has no new image and the record had no certificate.
        if (TextUtils.isEmpty(certificateUrl)) {
            ToastUtil.show(this, R.string.str_consume_proof_is_empty);
        } else {
            if (DeviceUtil.isNetworkAvailable(this)) {
                showLoading();
                Type type = new TypeToken<BaseVo<ConsumeVo>>() {
                }.getType();
                DeclarationApi.getInstance().requestSupplement(handler, buildSubmitParams(), 458755, 458756, type);
            } else {
                ToastUtil.show(this, R.string.str_internet_error);
            }
        }
    }

    private RequestParams buildSubmitParams() {
        RequestParams params = new RequestParams(this);
        try {
            params.put("id", consumeVo.getId());
            params.put("consumptionCertificate", certificateUrl);
            // type mirrors resubmitType: "2" for a resubmit and "1" otherwise.
            if ("2".equals(resubmitType)) {
                params.put("type", "2");
            } else {
                params.put("type", "1");
            }

        } catch (Exception e) {
            Logger.debug("ConsumeUploadConsumeCerActivity", e.toString());
        }
        return params;
    }

    private void showSubmitError() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    /**
     * Reached when launching the camera throws. With both permissions granted, or below Android M,
     * the tip dialog is shown. Otherwise both permissions are requested under code 3, which
     * onRequestPermissionsResult answers.
     */
    private void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasCameraPermission = DeviceUtil.hasPermission(this, Manifest.permission.CAMERA);
            boolean hasStoragePermission = DeviceUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (hasCameraPermission && hasStoragePermission) {
                showTipDialog(getString(R.string.str_not_camera_permission));
            } else {
                requestCameraPermissions();
            }
        } else {
            showTipDialog(getString(R.string.str_not_camera_permission));
        }
    }

    private void requestCameraPermissions() {
        // Request code 3 leads back to takePhoto once both permissions are granted.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
    }

    private void requestStoragePermission() {
        // Request code 4 leads back to pickFromAlbum once the permission is granted.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
    }

    private void showPhotoPicker() {
        // The dialog is built once and reused. Position 0 is the camera and 1 the album, following
        // the order of the str_add_photo array.
        if (photoPickerDialog == null) {
            String[] array = getResources().getStringArray(R.array.str_add_photo);
            photoPickerDialog = new SelectDialog(this, array);
            photoPickerDialog.setListener(new SelectDialog.SelectListener() {
                @Override
                public void onSelect(int position) {
                    switch (position) {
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
        if (photoPickerDialog.isShowing()) {
            photoPickerDialog.dismiss();
        }
        photoPickerDialog.show();
    }

    private void takePhoto() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            // An empty MediaStore row is inserted first so the camera app writes the photo there.
            // photoUri must survive until onActivityResult reads it back.
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Request code 1 marks a camera result in onActivityResult and in handlePickedImage.
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            checkCameraPermission();
        }
    }

    private void pickFromAlbum() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPermission = DeviceUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasPermission) {
                // Request code 2 marks an album result.
                DeviceUtil.openAlbum(this, 2);
            } else {
                requestStoragePermission();
            }
        } else {
            DeviceUtil.openAlbum(this, 2);
        }
    }

    public void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.str_consume_checkin));
        ((TextView) findViewById(R.id.tv_left)).setOnClickListener(clickListener);
        proofImage = findViewById(R.id.iv_colour_consume_proof);
        proofButton = findViewById(R.id.tv_colour_consume_proof);
        proofButton.setOnClickListener(clickListener);
        submitButton = findViewById(R.id.tv_next);
        submitButton.setOnClickListener(clickListener);

        // Must run after the views are bound and after loadIntentData has set resubmitType and
        // consumeVo.
        showExistingProof();
    }

    public void loadIntentData() {
        Intent intent = getIntent();
        consumeVo = (ConsumeVo) intent.getSerializableExtra("consume");
        resubmitType = intent.getStringExtra("resubmit");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other code, or without RESULT_OK (a cancelled camera, for example), are
        // ignored.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    handlePickedImage(requestCode, data);
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    handlePickedImage(requestCode, data);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consume_upload_cer);
        loadIntentData();
        initViews();
        // A camera result may reach a recreated screen: the photo's uri and its slot come back.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
            currentProofText = proofButton;
            currentProofImage = proofImage;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps photoUri so that a camera result can find its image after the activity is
        // recreated.
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3) {
            // Both results must be granted, in the order requested: camera, then storage. An empty
            // result array falls through to the tip dialog.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                showTipDialog(getString(R.string.str_not_camera_permission));
            }
        }else if( requestCode == 4){
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickFromAlbum();
            } else {
                showTipDialog(getString(R.string.str_not_album_permission));
            }
        }
    }
}
