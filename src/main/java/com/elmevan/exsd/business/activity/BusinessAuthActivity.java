/*
 * Collects a legal representative's name, ID number and three photos for a shop, uploads the
 * photos and then submits real-name authentication. initViews binds the views and calls
 * requestShopInfo, which looks up the shop by the stored userId and prefills the company name and
 * licence number. Each "add" tap records the target views, then the camera (request 1) or the
 * album (request 2) returns an image. handlePickedImage copies that image to the temp directory
 * off the main thread, and showPhoto stores the copy's path in the image view's tag. submitForm
 * validates the input, uploadPictures sends the files, handleUploadResponse maps the returned
 * URLs, and submitAuthInfo posts everything. AuthHandler routes each reply by its message code.
 */
package com.elmevan.exsd.business.activity;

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
import android.widget.ScrollView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.business.api.BusinessApi;
import com.elmevan.exsd.business.vo.BusinessSimpleVo;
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
import com.elmevan.exsd.common.util.KeyboardWatcher;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ThreadPool;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.vo.BaseVo;
import com.elmevan.exsd.common.vo.UploadVo;
import com.elmevan.exsd.my.activity.UserAuthStatusActivity;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BusinessAuthActivity extends BaseActivity{

    private ScrollView scrollView;
    private EditText etRealName;
    private EditText etIdCard;

    private TextView tvBusinessLicenceAdd;
    private TextView tvIdCardFrontAdd;
    private TextView tvLegalHoldAdd;

    private ImageView ivIdCardFront;
    private ImageView ivLegalHold;
    private ImageView ivBusinessLicence;

    private EditText etCompanyName;
    private EditText etBusinessNo;
    private TextView tvNext;

    /**
     * Set by the click listener just before the chooser opens and read later by showPhoto. Only
     * one slot is tracked at a time, so the latest tap decides where the next picked image lands.
     */
    private TextView currentAddView;
    private ImageView currentPhotoView;

    private LoadingDialog loadingDialog;
    private ConfirmDialog tipDialog;
    /**
     * The three URL fields are filled by handleUploadResponse and read by buildAuthParams.
     */
    private String idCardFrontUrl;
    private String legalHoldUrl;
    private String businessLicenceUrl;
    private String legalName;
    private String legalIdCard;
    private String licenseNumber;
    /**
     * Rebuilt on every submit. A LinkedHashMap keeps insertion order (ID front, hand-held,
     * licence), and handleUploadResponse relies on that order to pair keys with URL positions.
     */
    private LinkedHashMap<String, String> uploadPaths;
    private BusinessSimpleVo businessSimpleInfo;
    private SelectDialog photoChooser;
    /**
     * For the camera, this is the MediaStore entry created in takePhoto before launch. For the
     * album, it is replaced by the URI returned in the result.
     */
    private Uri photoUri;

    private AuthHandler handler = new AuthHandler(this);

    /**
     * Handles three pairs of codes. Each pair matches the success and failure codes passed in
     * requestShopInfo, submitAuthInfo and uploadPictures respectively.
     */
    private static class AuthHandler extends WeakHandler<BusinessAuthActivity>{
        public AuthHandler(BusinessAuthActivity activity) {
            super(activity);
        }

        @Override
        public void onMessage(BusinessAuthActivity activity, Message msg) {
            switch (msg.what){

                case 225331:
                    activity.handleShopResponse(msg);
                    break;

                case 225332:
                    activity.onShopLookupFailed();
                    break;

                case 7:
                    activity.handleRealNameResponse(msg);
                    break;

                case 8:
                    activity.onRealNameFailed();
                    break;

                case 4097:
                    activity.handleUploadResponse(msg);
                    break;

                case 4098:
                    activity.onUploadFailed();
                    break;
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){

                case R.id.tv_left:
                    goBack();
                    break;

                // Each add case records which TextView and ImageView the next picked image belongs
                // to before opening the chooser.
                case R.id.tv_business_licence_photo:
                    currentAddView = (TextView) v;
                    currentPhotoView = ivBusinessLicence;
                    showPhotoChooser();
                    break;

                case R.id.tv_id_card_front_photo:
                    currentAddView = (TextView) v;
                    currentPhotoView = ivIdCardFront;
                    showPhotoChooser();
                    break;

                case R.id.tv_legal_hold_id_card_photo:
                    currentAddView = (TextView) v;
                    currentPhotoView = ivLegalHold;
                    showPhotoChooser();
                    break;

                case R.id.tv_next:
                    submitForm();
                    break;
            }
        }
    };

    /**
     * Null shows the server error; code "10000" stores the shop and prefills the form; any other
     * code shows the server message.
     */
    private void handleShopResponse(Message msg){
        hideLoading();
        BaseVo<BusinessSimpleVo> response = (BaseVo<BusinessSimpleVo>) msg.obj;
        if(response==null){
            ToastUtil.show(this, R.string.str_server_error);
        }else if("10000".equals(response.getCode())){
            this.businessSimpleInfo = response.getData();
            fillCompanyInfo();
        }else{
            ToastUtil.show(this, response.getMsg());
        }
    }

    /**
     * Builds a new single-button dialog on each call; both confirm and cancel only dismiss it.
     */
    private void showPermissionTip(String content){
        tipDialog = new ConfirmDialog(this, getString(R.string.str_tip), content);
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
        if(tipDialog.isShowing()){
            tipDialog.dismiss();
        }
        tipDialog.show();
    }

    /**
     * On code "10000", stores "4" under the "isRealName" preference, then opens the status screen
     * and finishes.
     */
    private void handleRealNameResponse(Message msg){
        hideLoading();
        BaseVo response = (BaseVo) msg.obj;
        if(response==null){
            ToastUtil.show(this, R.string.str_server_error);
        }else if("10000".equals(response.getCode())){
            PrefsUtil.putString(this, "isRealName", "4");
            goToAuthStatus();
        }else{
            ToastUtil.show(this, response.getMsg());
        }
    }

    /**
     * For album results the URI comes from the returned Intent. For camera results the earlier
     * photoUri is kept, because the camera wrote to the EXTRA_OUTPUT set in takePhoto. The DATA
     * column is queried to turn the URI into a file path.
     */
    private void handlePickedImage(int requestCode, Intent data){
        String path = null;
        if(requestCode==2){
            if(data==null){
                return;
            }
            this.photoUri = data.getData();
            if(this.photoUri==null){
                return;
            }
        }
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(this.photoUri, projection, null, null, null);
        // An empty or null cursor leaves path null, so nothing is copied or shown.
        if(cursor!=null && cursor.getCount()>0){
            int column_index = cursor.getColumnIndexOrThrow(projection[0]);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        }
        if(cursor!=null){
            cursor.close();
        }
        if(path!=null && StringUtil.isNotEmpty(path)) {
            // copy the picked image into the temp dir off the main thread, then show the copy
            final String srcPath = path;
            // The copy runs on the pool thread. showPhoto is posted back through the handler,
            // which was created on the main thread, because it changes views. If the copy fails,
            // nothing is shown.
            final String destPath = AppStorage.getTempDir() + FileNameUtil.newFileName();
            ThreadPool.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (FileUtils.copyFile(srcPath, destPath)) {
                        handler.post(new Runnable() {
                            public void run() {
                                showPhoto(destPath);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Swaps the add button to the re-add icon and shows the copy through a file URI. The tag set
     * last is the only record of the chosen photo, and validatePhotos reads it.
     */
    private void showPhoto(String path){
        this.currentAddView.setBackgroundResource(R.mipmap.common_icon_readd);
        this.currentAddView.setText("");
        ImageLoader.getInstance().displayImage(DeviceUtil.toFileUri(path), this.currentPhotoView, ImageOptions.thumbnailSize(this));
        this.currentPhotoView.setTag(path);
    }

    private void showLoading(){
        if(loadingDialog==null){
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    /**
     * Requires exactly one URL per uploaded path; on a mismatch it shows the upload error and
     * stops. Keys are walked in insertion order and the i-th key takes urls[i]. For example, with
     * three paths, urls[0] goes to the ID front, urls[1] to the hand-held photo and urls[2] to the
     * licence. submitAuthInfo is then called.
     */
    private void handleUploadResponse(Message msg){
        hideLoading();
        UploadVo response = (UploadVo) msg.obj;
        if(response==null){
            ToastUtil.show(this, R.string.str_server_error);
        }else if("10000".equals(response.getCode())){
            int i=0;
            ArrayList<String> urls = response.getUrls();
            if(uploadPaths.size() != urls.size()){
                ToastUtil.show(this, R.string.str_upload_error);
            }else{
                for(String key: uploadPaths.keySet()){
                    switch (key){
                        case "idCardFrontPhotoPath":
                            idCardFrontUrl = urls.get(i++);
                            break;

                        case "legalHoldIdCardPhotoPath":
                            legalHoldUrl = urls.get(i++);
                            break;

                        case "businessLicencePhotoPath":
                            businessLicenceUrl = urls.get(i++);
                            break;
                    }
                }
                submitAuthInfo();
            }
        }else{
            ToastUtil.show(this, response.getMsg());
        }
    }

    private void hideLoading(){
        if(loadingDialog!=null){
            loadingDialog.dismiss();
        }
    }

    private void goBack(){
        finish();
    }

    /**
     * Leaves the fields unchanged when the lookup returned no data.
     */
    private void fillCompanyInfo(){
        if(businessSimpleInfo!=null) {
            etCompanyName.setText(businessSimpleInfo.getShopsName());
            etBusinessNo.setText(businessSimpleInfo.getLicenseNumber());
        }
    }

    /**
     * Reached when takePhoto throws. From API 23 up, if camera or storage permission is missing,
     * both are requested with code 3. In every other case the no-camera-permission tip is shown.
     */
    private void checkCameraPermission(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && (!DeviceUtil.hasPermission(this, Manifest.permission.CAMERA)
                || !DeviceUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            requestCameraPermissions();
        }else {
            showPermissionTip(getString(R.string.str_not_camera_permission));
        }
    }

    private void requestCameraPermissions(){
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
    }

    private void requestStoragePermission(){
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
    }

    /**
     * The chooser is built once. Position 0 launches the camera and position 1 opens the album,
     * following the order of the str_add_photo array.
     */
    private void showPhotoChooser(){
        if(this.photoChooser==null){
            photoChooser = new SelectDialog(this, getResources().getStringArray(R.array.str_add_photo));
            photoChooser.setListener(new SelectDialog.SelectListener() {
                @Override
                public void onSelect(int position) {
                    switch (position){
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
        if(photoChooser.isShowing()){
            photoChooser.dismiss();
        }
        photoChooser.show();
    }

    /**
     * Inserts an empty MediaStore row to get a URI for the camera to write into, then starts
     * request 1. Any exception hands over to the permission check.
     */
    private void takePhoto(){
        try{
            Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, 1);
        }catch (Exception e){
            checkCameraPermission();
        }
    }

    /**
     * From API 23 up, without storage permission, it requests code 4; onRequestPermissionsResult
     * calls this method again once the permission is granted.
     */
    private void pickFromAlbum() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && !DeviceUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            requestStoragePermission();
        }else {
            DeviceUtil.openAlbum(this, 2);
        }
    }

    /**
     * Checks run in order: legal name, ID number, the three photo tags, then the licence number.
     * The number must be non-empty and at least 15 characters, so "12345678901234" (14) is
     * rejected. The first failure shows its toast and returns.
     */
    private void submitForm(){
        this.legalName = StringUtil.toStr(etRealName.getText());
        if(TextUtils.isEmpty(this.legalName)){
            ToastUtil.show(this, R.string.str_legal_name_is_empty);
            return;
        }

        this.legalIdCard = StringUtil.toStr(etIdCard.getText());
        if(TextUtils.isEmpty(this.legalIdCard)){
            ToastUtil.show(this, R.string.str_id_card_is_empty);
            return;
        }

        // Reset before validatePhotos fills it, so entries from an earlier submit never leak into
        // this one.
        uploadPaths = new LinkedHashMap<>();
        if(!validatePhotos()){
            return;
        }

        this.licenseNumber = StringUtil.toStr(etBusinessNo.getText());
        if(TextUtils.isEmpty(this.licenseNumber)){
            ToastUtil.show(this, R.string.str_business_licence_is_empty);
            return;
        }

        if(this.licenseNumber.length()<15){
            ToastUtil.show(this, R.string.str_business_licence_format_is_error);
            return;
        }

        // When there are photos, they are uploaded first, and the auth request is sent from the
        // upload reply rather than from here.
        if(uploadPaths.size()>0){
            uploadPictures();
        }else{
            submitAuthInfo();
        }
    }

    private void requestShopInfo(){
        if(DeviceUtil.isNetworkAvailable(this)){
            Type type = new TypeToken<BaseVo<BusinessSimpleVo>>(){}.getType();
            BusinessApi.getInstance().getShopByUserId(handler, buildUserParams(), 225331, 225332, type);
            showLoading();
        }else{
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    /**
     * Reads the int userId from preferences as a string. An exception is only logged, and the
     * params are returned as built so far.
     */
    private RequestParams buildUserParams(){
        RequestParams params = new RequestParams(this);
        try {
            params.put("userId", StringUtil.toStr(PrefsUtil.getInt(this, "userId")));
        }catch (Exception e){
            Logger.debug("BusinessAuthActivity", e.toString());
        }
        return params;
    }

    private void onRealNameFailed(){
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    /**
     * Uses ApiService with codes 7 and 8, which AuthHandler routes to handleRealNameResponse and
     * onRealNameFailed.
     */
    private void submitAuthInfo(){
        if(DeviceUtil.isNetworkAvailable(this)){
            Type type = new TypeToken<BaseVo>(){}.getType();
            ApiService.getInstance().shopRealName(handler, buildAuthParams(), 7, 8, type);
            showLoading();
        }else{
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    /**
     * The ID-front URL goes under legalPic and the hand-held URL under holdPic. Any exception is
     * logged and the partly filled params are still returned.
     */
    private RequestParams buildAuthParams(){
        RequestParams params = new RequestParams(this);
        try {
            params.put("businessLicense", businessLicenceUrl);
            params.put("legalIdcard", legalIdCard);
            params.put("legalName", legalName);
            params.put("legalPic", idCardFrontUrl);
            params.put("holdPic", legalHoldUrl);
            params.put("licenseNumber", this.licenseNumber);
        }catch (Exception e){
            Logger.debug("BusinessAuthActivity", e.toString());
        }
        return params;
    }

    private void onShopLookupFailed(){
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    /**
     * Checks the tags in the fixed order ID front, hand-held, licence, and stops at the first
     * empty one with its own toast. This put order is the order in which URLs are later assigned.
     */
    private boolean validatePhotos(){
        String idCardFrontPath = StringUtil.toStr(ivIdCardFront.getTag());
        if(TextUtils.isEmpty(idCardFrontPath)){
            ToastUtil.show(this, R.string.str_id_card_front_photo_is_empty);
            return false;
        }
        uploadPaths.put("idCardFrontPhotoPath", idCardFrontPath);

        String legalHoldIdCardPath = StringUtil.toStr(ivLegalHold.getTag());
        if(TextUtils.isEmpty(legalHoldIdCardPath)){
            ToastUtil.show(this, R.string.str_legal_hold_id_card_photo_is_empty);
            return false;
        }
        uploadPaths.put("legalHoldIdCardPhotoPath", legalHoldIdCardPath);

        String businessLicencePhotoPath = StringUtil.toStr(ivBusinessLicence.getTag());
        if(TextUtils.isEmpty(businessLicencePhotoPath)){
            ToastUtil.show(this, R.string.str_business_licence_photo_is_empty);
            return false;
        }
        uploadPaths.put("businessLicencePhotoPath", businessLicencePhotoPath);
        return true;
    }

    /**
     * Sends every file under the form name "pictureFile" with codes 4097 and 4098 for the reply.
     */
    private void uploadPictures(){
        if(DeviceUtil.isNetworkAvailable(this)){
            Type type = new TypeToken<UploadVo>(){}.getType();
            HashMap<String, Object> files = buildUploadParams();
            FileUploader.getInstance().upload(handler, "pictureFile", files, 4097, 4098, type);
            showLoading();
        }else{
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    /**
     * Uses each file path as its own key with a File value. The LinkedHashMap iterates in the same
     * order as uploadPaths.
     */
    private HashMap<String, Object> buildUploadParams(){
        HashMap<String, Object> files = new LinkedHashMap<>();
        try{
            for(Map.Entry<String, String> entry: uploadPaths.entrySet()){
                String path = entry.getValue();
                files.put(path, new File(path));
            }
        }catch (Exception e){
            Logger.debug("BusinessAuthActivity", e.toString());
        }
        return files;
    }

    private void onUploadFailed(){
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    private void goToAuthStatus(){
        startActivity(new Intent(this, UserAuthStatusActivity.class));
        finish();
    }

    /**
     * The company name field is disabled, so it is only filled by fillCompanyInfo. The shop lookup
     * starts once all views are bound.
     */
    public void initViews() {
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.str_business_real_name_auth));
        TextView tvLeft = findViewById(R.id.tv_left);
        tvLeft.setOnClickListener(clickListener);

        this.scrollView = findViewById(R.id.scrollView);
        this.etRealName = findViewById(R.id.et_real_name);
        this.etIdCard = findViewById(R.id.et_id_card);

        this.tvBusinessLicenceAdd = findViewById(R.id.tv_business_licence_photo);
        this.tvBusinessLicenceAdd.setOnClickListener(clickListener);

        this.tvIdCardFrontAdd = findViewById(R.id.tv_id_card_front_photo);
        this.tvIdCardFrontAdd.setOnClickListener(clickListener);

        this.tvLegalHoldAdd = findViewById(R.id.tv_legal_hold_id_card_photo);
        this.tvLegalHoldAdd.setOnClickListener(clickListener);

        this.ivIdCardFront = findViewById(R.id.iv_id_card_front_photo);
        this.ivLegalHold = findViewById(R.id.iv_legal_hold_id_card_photo);
        this.ivBusinessLicence = findViewById(R.id.iv_business_licence_photo);

        this.etCompanyName = findViewById(R.id.et_company_name);
        this.etCompanyName.setEnabled(false);
        this.etBusinessNo = findViewById(R.id.et_business_no);

        this.tvNext = findViewById(R.id.tv_next);
        this.tvNext.setOnClickListener(clickListener);
        requestShopInfo();
    }

    /**
     * When the keyboard opens, offset is the screen height minus the keyboard height minus the
     * focused view's top. Below 150dp it scrolls by 150dp minus offset. For example, with a 1920px
     * screen, an 800px keyboard and a view at y 1000, offset is 120; at 450px per 150dp the scroll
     * is 330px. The scroll is posted through the handler so it runs after the current layout pass.
     */
    public void listenKeyboard() {
        KeyboardWatcher watcher = new KeyboardWatcher(this);
        watcher.setListener(new KeyboardWatcher.KeyboardListener() {
            @Override
            public void onKeyboardChanged(boolean isActive, int height) {
                if(isActive){
                    // keep the focused field at least 150dp above the keyboard
                    final View view = getWindow().getDecorView().findFocus();
                    final int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    final int offset = DeviceUtil.getScreenHeight(BusinessAuthActivity.this)-height-location[1];
                    if(offset<DeviceUtil.dp2px(BusinessAuthActivity.this, 150f)){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, scrollView.getScrollY()+DeviceUtil.dp2px(BusinessAuthActivity.this, 150f)-offset);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Hides the soft keyboard before closing so it does not stay up over the next screen.
     */
    @Override
    public void finish() {
        DeviceUtil.hideSoftInput(this);
        super.finish();
    }

    /**
     * Both the camera (1) and the album (2) results reach handlePickedImage only when RESULT_OK;
     * cancelled or failed results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){

            case 1:
                if(resultCode==RESULT_OK){
                    handlePickedImage(requestCode, data);
                }
                break;

            case 2:
                //从相册选择
                if (resultCode == RESULT_OK) {
                    handlePickedImage(requestCode, data);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The keyboard listener is installed before initViews, but it only reacts to later
        // keyboard changes.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_auth);
        listenKeyboard();
        initViews();
    }

    /**
     * Code 3 retries takePhoto only when both camera and storage are granted. Code 4 retries
     * pickFromAlbum when storage is granted. A denial shows the matching tip.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 3){
            if(grantResults.length==2 && grantResults[0]==PackageManager.PERMISSION_GRANTED && grantResults[1]==PackageManager.PERMISSION_GRANTED){
                takePhoto();
            }else{
                showPermissionTip(getString(R.string.str_not_camera_permission));
            }
        }else if(requestCode == 4){
            if(grantResults.length==1 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                pickFromAlbum();
            }else{
                showPermissionTip(getString(R.string.str_not_album_permission));
            }
        }
    }
}
