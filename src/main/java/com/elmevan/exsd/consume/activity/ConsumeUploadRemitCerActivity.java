/*
 * Collects a payer name, an amount and a voucher photo for a consume record and submits them. The
 * record and a resubmit flag come from the launching intent, and onCreate reads them before
 * initViews fills the form. A photo taken or picked is copied to a temp file, and its path is kept
 * as the voucher image's tag. submit validates the inputs, uploads that file if there is one,
 * pairs the returned URL with its key and then posts the update. Both network calls report back
 * through ResultHandler by message code, and a successful update opens the review detail screen
 * and closes this one.
 */
package com.elmevan.exsd.consume.activity;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 上传转账凭证页面
 */
public class ConsumeUploadRemitCerActivity extends BaseActivity {


    /**
     * Amount read from the input in submit and sent later by buildRemitParams; it is kept in a
     * field because the send may happen only after the upload callback.
     */
    private  double transferMoney;

    private static final String TAG = "ConsumeUploadRemitCerActivity";

    private static final int IMAGE_FROM_CAMERA = 1;
    private static final int IMAGE_FROM_ALBUM = 2;
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 3;
    private static final int PERMISSION_ALBUM_REQUEST_CODE = 4;
    /**
     * Created once on first use in showPhotoChooser and reused after that.
     */
    private SelectDialog photoChooserDialog;

    private ImageView certificateImage;
    private TextView certificateText;
    /**
     * Slot that receives the next picked photo; the click listener sets it, and onCreate sets it
     * again after recreation, both to the single voucher slot.
     */
    private ImageView currentCertificateImage;
    private TextView currentCertificateText;

    private EditText transferredPersonInput;
    private EditText transferredMoneyInput;

    private TextView rangliMoneyText;
    private TextView nextView;

    /**
     * For the camera this is the MediaStore row made in openCamera; for the album it is replaced
     * by the returned data. It is saved across recreation so a late camera result can still be
     * found.
     */
    private Uri photoUri;
    private LoadingDialog loadingDialog;
    /**
     * Key to local path of each file still to upload, rebuilt on every submit; insertion order
     * matters because upload URLs are matched to keys by position.
     */
    private LinkedHashMap<String, String> uploadFiles;

    private final String transferVoucherKey = "transferVoucher";
    /**
     * Server URL of the voucher; set from the upload response or, on resubmit with no new photo,
     * from the record, and required by submitRemit.
     */
    private String voucherUrl;
    private ConfirmDialog tipDialog;

    private ConsumeVo consumeVo;
    private String transferUserName;

    /**
     * "2" marks a resubmit; any other value, null included, is handled as a first submit.
     */
    private String resubmitFlag;

    /**
     * Receives the upload and update results by message code; see onMessage.
     */
    private ResultHandler resultHandler = new ResultHandler(this);

    private void openReviewDetail(int id){
         // Passes the id returned by the update, then finishes this screen so back does not return
         // to the filled form.
         Intent intent = new Intent(this,ConsumeRemitReviewDetailActivity.class);
         intent.putExtra("id",id);
         startActivity(intent);
         finish();
    }

    private void handlePickedImage(int requestCode,Intent data){
        // A camera result carries the photo in the photoUri given as EXTRA_OUTPUT, so only the
        // album path reads the uri from the returned intent.
        if(requestCode == IMAGE_FROM_ALBUM) {
            if(data == null){
                return;
            }
            photoUri = data.getData();
            if(photoUri == null){
                return;
            }
        }

        final String[] imgs = {MediaStore.Images.Media.DATA};
        // Resolves the content uri to a file path through the DATA column; if the cursor is null,
        // empty or the column is null, path stays null and nothing is shown.
        Cursor cursor = getContentResolver().query(photoUri, imgs, null, null, null);
        String path = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                int index = cursor.getColumnIndexOrThrow(imgs[0]);
                cursor.moveToFirst();
                path = cursor.getString(index);
            }

            cursor.close();
        }

        if(path == null){
            return;
        }
        if(StringUtil.isPathValid(path)) {
            // The image is copied to a new temp file, so later changes to the source do not touch
            // the file that will be uploaded.
            final String destPath = AppStorage.getTempDir() + FileNameUtil.newFileName();
            final String sourcePath = path;
            // The copy runs off the main thread; the view update is posted back through
            // resultHandler, and a failed copy leaves the slot unchanged.
            ThreadPool.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    boolean result = FileUtils.copyFile(sourcePath, destPath);
                    if (result) {
                        resultHandler.post( new Runnable() {
                            @Override
                            public void run() {
                                showCurrentCertificate(destPath);
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * Runs on the upload-success message; the loading dialog is hidden first on every branch.
     */
    private void handleUploadResult(Message msg){
        hideLoading();
        final UploadVo response = (UploadVo) msg.obj;
        if(response == null){
            ToastUtil.show( this, R.string.str_server_error);
        }else{
            if("10000".equals(response.getCode())){
                ArrayList<String> urls = response.getUrls();
                // Each queued file must get exactly one URL. For example, one queued voucher with
                // two URLs returned shows the upload error and stops.
                if(uploadFiles.size() != urls.size()){
                    ToastUtil.show(this, R.string.str_upload_error);
                }else{
                    int urlIndex = 0;
                    // Walks keys in insertion order and uses the URL at the same position, so with
                    // {transferVoucher: /tmp/a.jpg} and URLs [u0], voucherUrl becomes u0.
                    Iterator<String> it = uploadFiles.keySet().iterator();
                    String key;
                    while (it.hasNext()) {
                        key = it.next();
                        switch (key){
                            case transferVoucherKey:
                                voucherUrl = urls.get(urlIndex);
                                urlIndex++;
                                break;
                        }

                    }
                    // Runs only after every URL is assigned, so submitRemit sees the new
                    // voucherUrl.
                    submitRemit();
                }
            }else{
                ToastUtil.show( this,response.getMsg());
            }
        }
    }

    private void handleUploadError() {
        hideLoading();
        ToastUtil.show( this,R.string.str_server_error);
    }

    private void handleSubmitResult(Message msg){
        hideLoading();
        // The cast matches the TypeToken given in submitRemit.
        final BaseVo<ConsumeVo> response = (BaseVo<ConsumeVo>) msg.obj;
        if(response == null){
            ToastUtil.show( this, R.string.str_server_error);
        }else{
            if("10000".equals(response.getCode())){
                // The update response carries the record id that the detail screen is opened with.
                openReviewDetail(response.getData().getId());
            }else{
                ToastUtil.show( this,response.getMsg());
            }
        }
    }

    private void handleSubmitError() {
        hideLoading();
        ToastUtil.show( this,R.string.str_server_error);
    }

    private void goBack() {
        finish();
    }

    /**
     * 显示线下支付凭证图片
     */
    private void showCertificateImage(String imageUrl,TextView textView,ImageView imageView){
        //设置图片
        ImageLoader.getInstance().displayImage(imageUrl,
                imageView,ImageOptions.thumbnailSize(this));

        // Only a non-http value is tagged; a server URL shown on resubmit leaves the tag empty, so
        // checkVoucher reuses the existing voucher instead of uploading it again.
        if(!imageUrl.startsWith("http")){
            imageView.setTag(imageUrl);
        }
        //设置文件上传框内层的背景
        textView.setBackgroundResource(R.mipmap.common_icon_readd);
        //移除文件上传框外层的提示信息
        textView.setText("");
    }

    /**
     * 本地显示线下支付凭证图片
     */
    private void showCurrentCertificate(String path){
        //设置文件上传框内层的背景
        currentCertificateText.setBackgroundResource(R.mipmap.common_icon_readd);
        //移除文件上传框外层的提示信息
        currentCertificateText.setText("");
        //设置图片
        ImageLoader.getInstance().displayImage(DeviceUtil.toFileUri(path),
                currentCertificateImage,ImageOptions.thumbnailSize(this));
        //设置tag,用于提交文件
        currentCertificateImage.setTag(path);

    }

    /**
     * 显示让利金额；重新提交时回填已有的转账信息
     */
    private void fillForm(){
        // Needs consumeVo to be set already, which is why onCreate calls readIntentExtras before
        // initViews.
        rangliMoneyText.setText(String.format(getString(R.string.str_format_yuan),
                StringUtil.formatAmount(consumeVo.getRangliMoney())));

        if("2".equals(resubmitFlag)){ //重新提交
            transferredPersonInput.setText(consumeVo.getTransferUserName());
            // Prefills the amount and voucher only on resubmit; a first submit starts with empty
            // inputs.
            transferredMoneyInput.setText(consumeVo.getTransferMoney());
            if(!TextUtils.isEmpty(consumeVo.getTransferVoucher())){
                showCertificateImage(consumeVo.getTransferVoucher(),certificateText,certificateImage);
            }
        }
    }

    private void submit() {

        // Cleared on each attempt so files from a failed earlier try are not uploaded again.
        uploadFiles = new LinkedHashMap<>();

        transferUserName = StringUtil.trimToString(transferredPersonInput.getText());

        if(TextUtils.isEmpty(transferUserName)){//转款人姓名
            ToastUtil.show(this,R.string.str_transferred_person_is_empty);
            return;
        }
        transferMoney = StringUtil.toDouble(transferredMoneyInput.getText());

        if(transferMoney <  StringUtil.toDouble(consumeVo.getRangliMoney())){//转款金额
            ToastUtil.show(this,R.string.str_transferred_money_is_empty);
            return;
        }
        if(transferMoney <= 0 || transferMoney > 10000000000.0){
            ToastUtil.show(this,R.string.str_rangli_is_empty);
            return;
        }

        if(!checkVoucher()){
            return;
        }
        // With a new photo queued, submitRemit waits for the upload callback; otherwise it runs at
        // once with the voucherUrl that checkVoucher kept.
        if(uploadFiles.size() > 0){
             uploadImages();
        }else{
            submitRemit();
        }

    }

    /**
     * 校验转账凭证，需要上传的图片放入待上传列表
     */
    private boolean checkVoucher(){
        String path;
        // A first submit needs a local photo. A resubmit can keep the existing voucher URL when no
        // new photo was picked.
        if(!"2".equals(resubmitFlag)){//首次提交
            path = StringUtil.trimToString(certificateImage.getTag());//认领凭证
            if(TextUtils.isEmpty(path)){
                ToastUtil.show(this,R.string.str_transfer_voucher_is_empty);
                return false;
            }
            uploadFiles.put(transferVoucherKey,path);
        }else{//重新提交
            path = StringUtil.trimToString(certificateImage.getTag());//认领凭证
            if(!TextUtils.isEmpty(path)){
                uploadFiles.put(transferVoucherKey,path);
            }else{
                voucherUrl = consumeVo.getTransferVoucher();
            }
        }
        return true;
    }

    private void showLoading(){
        // One dialog is created lazily and shared by both requests.
        if(loadingDialog == null){
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    private void hideLoading(){
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
    }
    /**
     * 上传提交
     */
    private void uploadImages(){
        if(DeviceUtil.isNetworkAvailable(this)){
            // The TypeToken tells the uploader to parse the reply as UploadVo, which
            // handleUploadResult casts msg.obj to.
            Type type = new TypeToken<UploadVo>(){}.getType();
            HashMap<String,Object> files = buildUploadFiles();
            // 4097 and 4098 are the message codes for success and failure that ResultHandler
            // dispatches.
            FileUploader.getInstance().upload(resultHandler,"pictureFile",
                    files, 4097,
                    4098, type);
            showLoading();
        }else{
            ToastUtil.show(this,R.string.str_internet_error);
        }
    }

    private HashMap<String,Object> buildUploadFiles(){
        // Built as a LinkedHashMap so files are sent in the same order as uploadFiles, which the
        // positional URL matching relies on. Keys are paths, so equal paths would merge into one
        // entry.
        HashMap<String,Object> files = new LinkedHashMap<>();
        try {
            Iterator<Map.Entry<String, String>> it = uploadFiles.entrySet().iterator();
            String imgPath;
            Map.Entry<String, String> pair;
            while (it.hasNext()) {
                pair = it.next();
                imgPath = pair.getValue();
                files.put(imgPath,new File(imgPath));
            }
        } catch (Exception e) {
            Logger.debug(TAG, e.toString());
        }
        return files;
    }

    /**
     * 提交转账信息
     */
    private void submitRemit(){
        // Also checked here because voucherUrl is set on two paths: after an upload, or from the
        // record on resubmit.
        if(TextUtils.isEmpty(voucherUrl)){
            ToastUtil.show(this,R.string.str_transfer_voucher_is_empty);
            return;
        }else if(DeviceUtil.isNetworkAvailable(this)){
            showLoading();
            Type type = new TypeToken<BaseVo<ConsumeVo>>(){}.getType();

            // 458755 and 458756 are the success and failure codes routed by ResultHandler.
            DeclarationApi.getInstance().requestUpdate(resultHandler,buildRemitParams(),
                    458755, 458756, type);
        }else{
            ToastUtil.show(this,R.string.str_internet_error);
        }

    }

    private RequestParams buildRemitParams() {
        RequestParams params = new RequestParams(this);
        try {
            params.put("id",consumeVo.getId());
            params.put("transferVoucher",voucherUrl);
            params.put("transferUserName",transferUserName);
            params.put("transferMoney",transferMoney);
            // type "2" tells the server this is a resubmit and "1" a first submit, matching
            // resubmitFlag.
            if("2".equals(resubmitFlag)){
                params.put("type","2");
            }else{
                params.put("type","1");
            }
        } catch (Exception e) {
            Logger.debug(TAG,e.toString());
        }

        return  params;
    }

    /**
     * 动态申请权限弹框提示
     */
    private void showTipDialog(String tip) {
        // A new dialog is built on each call, replacing the field; the buttons only dismiss it.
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

    private void checkCameraPermission() {
        // Reached only when starting the camera threw. If a runtime permission is missing it is
        // requested; otherwise the failure has another cause and a tip is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (!DeviceUtil.hasPermission(this, Manifest.permission.CAMERA)
                    || !DeviceUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            requestCameraPermissions();
        } else {
            showTipDialog(getString(R.string.str_not_camera_permission));
        }
    }

    private void requestCameraPermissions() {
        // The result comes back in onRequestPermissionsResult under
        // PERMISSION_CAMERA_REQUEST_CODE, which expects exactly these two grants.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSION_CAMERA_REQUEST_CODE);
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSION_ALBUM_REQUEST_CODE);
    }

    /**
     * 显示线下支付照片选择器
     */
    private void showPhotoChooser() {
        if (photoChooserDialog == null) {
            photoChooserDialog = new SelectDialog(this,
                    getResources().getStringArray(R.array.str_add_photo));
            photoChooserDialog.setListener(new SelectDialog.SelectListener() {
                @Override
                public void onSelect(int index) {
                    // Index 0 opens the camera and index 1 the album, in the order of the
                    // str_add_photo array.
                    switch (index) {
                        //拍照
                        case 0:
                            openCamera();
                            break;
                        //从相册中选取
                        case 1:
                            openAlbum();
                            break;
                    }
                }
            });
        }
        if (photoChooserDialog.isShowing()) {
            photoChooserDialog.dismiss();
        }
        photoChooserDialog.show();
    }

    private void openCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Inserts an empty image row to get a uri the camera app writes the photo to; any
            // exception in this block goes to the permission check.
            ContentValues values = new ContentValues();
            photoUri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, IMAGE_FROM_CAMERA);
        } catch (Exception e) {
            checkCameraPermission();
        }
    }

    private void openAlbum() {
        // Below Android M permissions are granted at install, so the album opens directly;
        // otherwise a missing storage permission is requested and openAlbum runs again once it is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!DeviceUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestStoragePermission();
            } else {
                DeviceUtil.openAlbum(this, IMAGE_FROM_ALBUM);
            }
        } else {
            DeviceUtil.openAlbum(this, IMAGE_FROM_ALBUM);
        }
    }


    @Override
    public void initViews() {
        TextView titleHead=findViewById(R.id.tv_title);//文字头
        titleHead.setText(getString(R.string.str_consume_checkin));
        TextView leftHead=findViewById(R.id.tv_left);//返回键
        leftHead.setOnClickListener(clickListener);

        certificateImage = findViewById(R.id.iv_rangli_certificate);
        certificateText = findViewById(R.id.tv_rangli_certificate);
        certificateText.setOnClickListener(clickListener);
        transferredPersonInput = findViewById(R.id.et_transferred_person);//转款人
        transferredMoneyInput = findViewById(R.id.et_transferred_money);

        rangliMoneyText = findViewById(R.id.tv_rangli_money);//让利金额
        nextView = findViewById(R.id.tv_next);//下一步
        nextView.setOnClickListener(clickListener);

        // Runs last, after every view field it writes to has been looked up.
        fillForm();
    }

    @Override
    public void readIntentExtras() {
        Intent intent = getIntent();
        // Serialized consume record; fillForm and the submit steps use it without a null check.
        consumeVo = (ConsumeVo) intent.getSerializableExtra("consume");
        resubmitFlag = intent.getStringExtra("resubmit");
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                //提交
                case R.id.tv_next:
                    submit();
                    break;
                //上一步
                case R.id.tv_left:
                    goBack();
                    break;
                //线下支付选择照片
                case R.id.tv_rangli_certificate:
                    // Records which slot the chosen photo goes into before the chooser opens.
                    currentCertificateText = (TextView) view;
                    currentCertificateImage = certificateImage;
                    showPhotoChooser();
                    break;
            }
        }
    };

    private static class ResultHandler extends WeakHandler<ConsumeUploadRemitCerActivity> {
        public ResultHandler(ConsumeUploadRemitCerActivity owner) {
            super(owner);
        }

        @Override
        public void onMessage(ConsumeUploadRemitCerActivity owner,Message msg) {
            switch (msg.what) {
                case 4097:
                    owner.handleUploadResult(msg);
                    break;
                case 4098:
                    owner.handleUploadError();
                    break;
                case 458755:
                    owner.handleSubmitResult(msg);
                    break;
                case 458756:
                    owner.handleSubmitError();
                    break;
            }
        }
    }

    /**
     * 申请权限结果返回
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_CAMERA_REQUEST_CODE) {
            // Camera use needs both grants in the order requested; on success the camera is
            // started again.
            if (grantResults.length == 2
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                showTipDialog(getString(R.string.str_not_camera_permission));
            }
        } else if(requestCode == PERMISSION_ALBUM_REQUEST_CODE){
            if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                openAlbum();
            }else{
                showTipDialog(getString(R.string.str_not_album_permission));
            }
        }
    }

    /**
     * 回调
     */
    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case IMAGE_FROM_CAMERA: //从相机获取图片
                // Canceled or failed picks are ignored; only RESULT_OK goes on to
                // handlePickedImage.
                if (resultCode == RESULT_OK) {
                    handlePickedImage(requestCode,data);
                }
                break;
            case IMAGE_FROM_ALBUM:
                if(resultCode == RESULT_OK){
                    handlePickedImage(requestCode,data);
                }
                break;
        }
    }

    /**
     * 入口方法
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consume_upload_remit_cer);

        readIntentExtras();

        initViews();
        // A camera result may reach a recreated screen: the photo's uri and its slot come back.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
            currentCertificateText = certificateText;
            currentCertificateImage = certificateImage;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera target uri, since the camera app may finish after this screen was
        // destroyed.
        outState.putParcelable("photoUri", photoUri);
    }
}
