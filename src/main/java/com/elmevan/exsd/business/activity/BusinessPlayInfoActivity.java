/*
 * Shows the logged-in user's shop and lets the user replace its facade photo. Loading takes two
 * requests in a chain. getShopByUserId, keyed by the userId in prefs, returns the shop id, and
 * examineShopUnion with that id returns the details to show. Tapping the photo runs permission
 * check → album (request 2) → crop page (request 7) → file upload → updateShopInfo with the
 * uploaded URL and shopId. After that the cropped local file is displayed. Each network reply
 * comes back as a handler message with its own success and failure code. The steps share shopId,
 * pendingFiles and picturePath.
 */
package com.elmevan.exsd.business.activity;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.business.api.BusinessApi;
import com.elmevan.exsd.business.vo.BusinessSimpleVo;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.api.FileUploader;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.PrefsUtil;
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

public class BusinessPlayInfoActivity extends BaseActivity {
    private TextView titleView;
    private TextView backView;
    private TextView shopNameView;
    private TextView phoneView;
    private TextView addressView;
    private ImageView shopPictureView;


    /**
     * Filled by the second lookup step (examineShopUnion); shopBrief holds the first step's
     * result.
     */
    private BusinessSimpleVo shopInfo;
    private RelativeLayout productListLayout;
    private LoadingDialog loadingDialog;
    /**
     * Path of the cropped image from the crop page's "result" extra; it is uploaded and, once
     * updateShopInfo succeeds, displayed from the local file.
     */
    private String picturePath;
    /**
     * Content Uri of the picture chosen in the album.
     */
    private Uri photoUri;

    private BusinessSimpleVo shopBrief;
    private int shopId;
    /**
     * Files of the current upload, keyed by name; its size is compared with the number of URLs the
     * upload returns.
     */
    private LinkedHashMap<String, String> pendingFiles;

    private final String TAG = "BusinessPlayInfoActivity";

    private BusinessPlayInfoHandler handler = new BusinessPlayInfoHandler(this);

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_left:
                    closeActivity();
                    break;
                case R.id.iv_business_shop_picture:
                    onPickPicture();
                    break;
                case R.id.rly_business_display_product_list:
                    openProductList();
                    break;
                default:
                    break;
            }
        }
    };

    private static class BusinessPlayInfoHandler extends WeakHandler<BusinessPlayInfoActivity> {

        public BusinessPlayInfoHandler(BusinessPlayInfoActivity ref) {
            super(ref);
        }

        @Override
        public void onMessage(BusinessPlayInfoActivity ref, Message msg) {

            // Codes come in success/failure pairs per request: 4097/4098 for the file upload,
            // 225321/225328 for examineShopUnion, 225331/225332 for getShopByUserId and
            // 225369/225376 for updateShopInfo.
            switch (msg.what) {
                case 4097:
                    ref.handleUploadResponse(msg);
                    break;
                case 4098:
                    ref.onUploadError();
                    break;
                case 225321:
                    ref.handleShopInfoResponse(msg);
                    break;
                case 225328:
                    ref.onFetchError();
                    break;
                case 225331:
                    ref.handleShopIdResponse(msg);
                    break;
                case 225332:
                    ref.showServerError();
                    break;
                case 225369:
                    ref.handleUpdateResponse(msg);
                    break;
                case 225376:
                    ref.onUpdateError();
                    break;
                default:
                    break;
            }

        }
    }

    private void requestShopById(int shopId) {
        if (DeviceUtil.isNetworkAvailable(this)) {
            Type type = new TypeToken<BaseVo<BusinessSimpleVo>>() {
            }.getType();
            BusinessApi.getInstance().examineShopUnion(
                    handler,
                    buildIdParams(shopId),
                    225321,
                    225328,
                    type);
            showLoading();
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }


    private void cropPickedPhoto(int requestCode, Intent data) {
        //更新图片
        String bitmapPath = null;
        // Only album results (request 2) carry a new Uri; a null intent or null Uri ends the flow
        // before the crop page opens.
        if (requestCode == 2) {
            if (data == null) {
                return;
            }
            photoUri = data.getData();
            if (photoUri == null) {
                return;
            }
        }
        // The MediaStore DATA column turns the content Uri into a file path; if the cursor is null
        // or empty, bitmapPath stays null and the crop page still starts with it.
        String[] projection = {MediaStore.Images.ImageColumns.DATA};
        Cursor cursor = getContentResolver().query(photoUri, projection, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            int picIndex = cursor.getColumnIndexOrThrow(projection[0]);// 图片
            cursor.moveToFirst();
            bitmapPath = cursor.getString(picIndex);
        }
        if (cursor != null) {
            cursor.close();
        }
        // The crop page's result returns to onActivityResult under request code 7; the "type" and
        // "scale" extras are passed to it as they stand.
        Intent intent = new Intent(this, PhotoCropActivity.class);
        intent.putExtra("bitmap", bitmapPath);
        intent.putExtra("type", "0");
        intent.putExtra("scale", 53);
        startActivityForResult(intent, 7);
    }

    /**
     * First lookup step. shopId stays 0 until this succeeds, and openProductList and
     * buildUpdateParams both use it. The dialog is hidden here, and requestShopById shows it again.
     */
    private void handleShopIdResponse(Message msg) {
        hideLoading();
        BaseVo vo = (BaseVo) msg.obj;
        if (vo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            if ("10000".equals(vo.getCode())) {
                shopBrief = (BusinessSimpleVo) vo.getData();
                if (shopBrief != null) {
                    shopId = shopBrief.getId();
                    requestShopById(shopId);
                }
            } else {
                ToastUtil.show(this, vo.getMsg());
            }
        }
    }

    private void showShopInfo(BusinessSimpleVo simpleVo) {
        // A null shop leaves the views unchanged; handleShopInfoResponse has already hidden the
        // dialog before this call.
        if (simpleVo != null) {
            hideLoading();
            shopNameView.setText(simpleVo.getShopsName());
            addressView.setText(simpleVo.getShopsAddress());
            phoneView.setText(simpleVo.getShopsLinkphone());
            ImageLoader.getInstance().displayImage(simpleVo.getFacadePhoto(), shopPictureView);
        }
    }

    private void uploadShopPicture(String path) {
        if (DeviceUtil.isNetworkAvailable(this)) {
            // The upload reply is parsed straight into UploadVo, not wrapped in BaseVo as the
            // other replies are.
            Type type = new TypeToken<UploadVo>() {
            }.getType();
            HashMap<String, Object> params = buildUploadMap(path);
            // The form field name and the file map go to FileUploader; the reply comes back as
            // 4097 or 4098.
            FileUploader.getInstance().upload(handler, "pictureFile", params,
                    4097, 4098, type);
            showLoading();
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    private RequestParams buildIdParams(int id) {
        RequestParams params = new RequestParams(this);
        try {
            // If put throws, the error is only logged, and the params go out without an id.
            params.put("id", id);
        } catch (Exception e) {
            Logger.debug(TAG, e.toString());
        }
        return params;
    }

    private HashMap<String, Object> buildUploadMap(String path) {
        // pendingFiles is replaced on every upload and holds one entry, so handleUploadResponse
        // expects exactly one URL back.
        pendingFiles = new LinkedHashMap<>();
        pendingFiles.put("upLoadShopPhoto", path);

        HashMap<String, Object> fileMap = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, String> entry : pendingFiles.entrySet()) {
                String filePath = entry.getValue();
                // The file map is keyed by the file path itself; for example, a single crop result
                // gives one entry of that path mapped to a File for that path.
                fileMap.put(filePath, new File(filePath));
            }
        } catch (Exception e) {
            Logger.debug(TAG, e.toString());
        }
        return fileMap;
    }

    private void handleShopInfoResponse(Message msg) {
        hideLoading();
        BaseVo vo = (BaseVo) msg.obj;
        if (vo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            if ("10000".equals(vo.getCode())) {
                shopInfo = (BusinessSimpleVo) vo.getData();
                showShopInfo(shopInfo);
            } else {
                ToastUtil.show(this, vo.getMsg());
            }
        }
    }

    private void fetchShopInfo() {
        if (DeviceUtil.isNetworkAvailable(this)) {
            Type type = new TypeToken<BaseVo<BusinessSimpleVo>>() {
            }.getType();
            BusinessApi.getInstance().getShopByUserId(
                    handler,
                    buildUserParams(),
                    225331,
                    225332,
                    type);
            showLoading();
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    private void handleUploadResponse(Message msg) {
        hideLoading();
        UploadVo vo = (UploadVo) msg.obj;
        if (vo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            if ("10000".equals(vo.getCode())) {
                ArrayList<String> urls = vo.getUrls();
                // With the single pending file, a reply holding one URL passes, and that URL
                // becomes the new facade photo; any other count shows the upload error.
                if (pendingFiles.size() != urls.size()) {
                    ToastUtil.show(this, R.string.str_upload_error);
                } else {
                    updateShopPicture(urls.get(0));
                }
            } else {
                ToastUtil.show(this, R.string.str_upload_error);
            }
        }
    }

    private void updateShopPicture(String url) {
        if (DeviceUtil.isNetworkAvailable(this)) {
            // Only the reply code and message are read for this request, so the raw BaseVo type is
            // enough.
            Type type = new TypeToken<BaseVo>() {
            }.getType();
            BusinessApi.getInstance().updateShopInfo(
                    handler,
                    buildUpdateParams(url),
                    225369,
                    225376,
                    type);
            showLoading();
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    private RequestParams buildUserParams() {
        RequestParams params = new RequestParams(this);
        try {
            // The user id is read from prefs as an int and converted with trimToString before it
            // is sent.
            params.put("userId", StringUtil.trimToString(PrefsUtil.getInt(this, "userId")));
        } catch (Exception e) {
            Logger.debug(TAG, e.toString());
        }
        return params;
    }

    private RequestParams buildUpdateParams(String url) {
        RequestParams params = new RequestParams(this);
        try {
            params.put("facadePhoto", url);
            // shopId comes from the first lookup step; it is still 0 if that step has not
            // succeeded.
            params.put("id", shopId);
        } catch (Exception e) {
            Logger.debug(TAG, e.toString());
        }
        return params;
    }

    private void handleUpdateResponse(Message msg) {
        hideLoading();
        BaseVo vo = (BaseVo) msg.obj;
        if (vo == null) {
            ToastUtil.show(this, R.string.str_server_error);
        } else {
            if ("10000".equals(vo.getCode())) {
                // After a successful update the picture is drawn from the local cropped file
                // through a file Uri, not from the uploaded URL.
                ImageLoader.getInstance().displayImage(DeviceUtil.toFileUri(picturePath), shopPictureView);
                ToastUtil.show(this, R.string.str_modify_shop_picture_success);


            } else {
                ToastUtil.show(this, vo.getMsg());
            }
        }
    }

    private void showServerError() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    private void closeActivity() {
        finish();
    }

    private void openProductList() {
        Intent intent = new Intent(this, BusinessProductListActivity.class);
        // BusinessProductListActivity reads this extra as "shopsId", with a default of 0.
        intent.putExtra("shopsId",shopId);
        startActivity(intent);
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

    private void onFetchError() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    private void onPickPicture() {
        // From API 23 on, without storage write permission this tap only asks for it (request code
        // 4) and does not open the album.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!DeviceUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestStoragePermission();
                return;
            }
        }
        // The album's result comes back to onActivityResult under request code 2.
        DeviceUtil.openAlbum(this, 2);
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                4);
    }

    private void onUploadError() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    private void onUpdateError() {
        hideLoading();
        ToastUtil.show(this, R.string.str_server_error);
    }

    /**
     * Every clickable view shares one listener, which dispatches on the view id.
     */
    public void initViews() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.str_business_display_info));
        backView = findViewById(R.id.tv_left);
        backView.setOnClickListener(clickListener);
        shopNameView = findViewById(R.id.tv_business_name);
        phoneView = findViewById(R.id.tv_business_phone_number);
        addressView = findViewById(R.id.tv_bussiness_address);
        shopPictureView = findViewById(R.id.iv_business_shop_picture);
        shopPictureView.setOnClickListener(clickListener);
        productListLayout = findViewById(R.id.rly_business_display_product_list);
        productListLayout.setOnClickListener(clickListener);
    }

    public void initData() {
        // Starts the two-step shop lookup; each response is handled through the handler.
        fetchShopInfo();
    }

    /**
     * Codes 2 and 7 match the ones passed to openAlbum and to the crop activity. Cancelled results
     * are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                if (resultCode == RESULT_OK) {
                    cropPickedPhoto(requestCode, data);
                }
                break;
            case 7:
                if (resultCode == RESULT_OK) {
                    // On RESULT_OK the crop page's intent is expected to carry the cropped file
                    // path as "result".
                    picturePath = data.getStringExtra("result");
                    uploadShopPicture(picturePath);
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_play_info);
        initData();
        initViews();
    }
}
