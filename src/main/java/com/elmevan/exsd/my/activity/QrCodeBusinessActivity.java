/*
 * Shows the merchant's payment QR code and lets the user save it to the device gallery. initData
 * must run first because it sets screenWidth, which initViews uses to size the image view, and
 * imagePath, the temp file that the encoder and the save action share. initViews then requests the
 * shop info. On a success reply delivered through QrCodeHandler, showQrCode builds the code
 * content from the stored userCode, userId and the shop name, and encodes it into imagePath on the
 * ThreadPool executor. It then posts the decoded bitmap back to the image view. The save button
 * reads that same file and inserts it into MediaStore.
 */
package com.elmevan.exsd.my.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.business.api.BusinessApi;
import com.elmevan.exsd.business.vo.BusinessSimpleVo;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.dialog.ConfirmDialog;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.storage.AppStorage;
import com.elmevan.exsd.common.util.DeviceUtil;
import com.elmevan.exsd.common.util.FileNameUtil;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.PrefsUtil;
import com.elmevan.exsd.common.util.RequestParams;
import com.elmevan.exsd.common.util.StringUtil;
import com.elmevan.exsd.common.util.ThreadPool;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.elmevan.exsd.common.util.zxing.QrCodeEncoder;
import com.elmevan.exsd.common.vo.BaseVo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 我的二维码-商家
 */
public class QrCodeBusinessActivity extends BaseActivity {

    private ImageView qrCodeImage;//二维码
    private TextView saveButton;//保存按钮
    private int screenWidth;//屏幕宽度
    private String imagePath;//二维码路径
    /**
     * Set by showQrCode before the encoding task starts; the worker thread reads this field.
     */
    private String qrCodeContent;
    private LoadingDialog loadingDialog;
    private ConfirmDialog tipDialog;

    private BusinessSimpleVo businessInfo;
    private QrCodeHandler handler = new QrCodeHandler(this);

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_next://保存二维码
                    saveQrCode();
                    break;
                case R.id.tv_left://返回
                    goBack();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Hides the loading dialog first for every reply. A null reply gives a server-error toast, and
     * a code other than "10000" shows the server's message in a dialog. A success without data
     * leaves the image empty.
     */
    private void handleResponse(Message msg) {
        hideLoading();
        BaseVo vo = (BaseVo) msg.obj;
        if (vo == null) {//服务器错误

            ToastUtil.show(this, R.string.str_server_error);
        } else {
            if ("10000".equals(vo.getCode())) {
                businessInfo = (BusinessSimpleVo) vo.getData();
                if (businessInfo != null) {
                    showQrCode();
                }
            } else {//请求失败
                showTip(vo.getMsg());
            }
        }
    }

    /**
     * Builds a new one-button dialog on each call; both confirm and cancel only dismiss it.
     */
    private void showTip(String msg) {
        tipDialog = new ConfirmDialog(this, getString(R.string.str_tip), msg);
        tipDialog.setHideCancel(true);
        tipDialog.setConfirmText(getString(R.string.str_confirm));
        tipDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {//确认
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
     * 显示二维码
     */
    private void showQrCode() {
        // userId is inserted with %d, so it is read as an int pref. Only the shop name goes
        // through StringUtil.urlEncode, and userCode is inserted as stored.
        qrCodeContent = String.format("http://pay.example/#/pay?userCode=%s&userId=%d&shopname=%s",
                PrefsUtil.getString(this, "userCode"),
                PrefsUtil.getInt(this, "userId"),
                StringUtil.urlEncode(businessInfo.getShopsName()));
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Encodes a square of screenWidth pixels per side, larger than the view sized in
                // initViews. If encodeToFile returns false, the image stays empty and no message
                // is shown.
                boolean saved = QrCodeEncoder.encodeToFile(qrCodeContent, screenWidth, screenWidth, imagePath);
                if (saved) {
                    // The bitmap is applied inside handler.post so that the view is changed on the
                    // main thread, not on the pool thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            qrCodeImage.setImageBitmap(BitmapFactory.decodeFile(imagePath));
                        }
                    });
                }
            }
        });
    }

    /**
     * 保存二维码
     */
    private void saveQrCode() {
        // This reads the file written by showQrCode. Any exception is logged and reported with a
        // failure toast posted back to the main thread, as is an insert that saved nothing (no
        // file yet, so no bitmap).
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    final String saved = MediaStore.Images.Media.insertImage(
                            getContentResolver(),
                            bitmap,
                            getString(R.string.str_business_qrcode), null);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(QrCodeBusinessActivity.this, saved != null ? R.string.str_saved : R.string.str_save_failure);
                        }
                    });
                } catch (Exception e) {
                    Logger.debug("QrCodeBusinessActivity", e.toString());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(QrCodeBusinessActivity.this, R.string.str_save_failure);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reuses one dialog that is created on first use; hideLoading does nothing if the dialog was
     * never created.
     */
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

    private static class QrCodeHandler extends WeakHandler<QrCodeBusinessActivity> {

        public QrCodeHandler(QrCodeBusinessActivity activity) {
            super(activity);
        }

        @Override
        public void onMessage(QrCodeBusinessActivity activity, Message msg) {
            switch (msg.what) {
                // These codes must match the success and failure codes passed to checkShopStatus
                // in requestBusinessInfo; any other code is ignored.
                case 225331:
                    activity.handleResponse(msg);
                    break;
                case 225332:
                    activity.onRequestFailed();
                    break;
            }
        }
    }

    /**
     * 请求商家信息
     */
    private void requestBusinessInfo() {
        // Without a network only a toast is shown, and the loading dialog is not opened, so
        // nothing needs hiding.
        if (DeviceUtil.isNetworkAvailable(this)) {//网络正常
            showLoading();
            Type type = new TypeToken<BaseVo<BusinessSimpleVo>>() {
            }.getType();
            BusinessApi.getInstance().checkShopStatus(handler, buildParams(), 225331, 225332, type);
        } else {
            ToastUtil.show(this, R.string.str_internet_error);
        }
    }

    /**
     * Adds no fields of its own beyond what RequestParams builds from this context.
     */
    private RequestParams buildParams() {
        return new RequestParams(this);
    }

    /**
     * A failed request only closes the loading dialog. No error is shown and the request is not
     * retried.
     */
    private void onRequestFailed() {
        hideLoading();
    }

    private void goBack() {
        finish();
    }

    public void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.str_business_qrcode));
        ((TextView) findViewById(R.id.tv_left)).setOnClickListener(clickListener);
        // The view is sized to 73% of screenWidth on each side, so 1080 px gives 788 px. This
        // relies on initData having already set screenWidth.
        qrCodeImage = findViewById(R.id.iv_qrcode);
        //设置二维码宽高
        qrCodeImage.getLayoutParams().width = (int) (screenWidth * 0.73);
        qrCodeImage.getLayoutParams().height = (int) (screenWidth * 0.73);
        saveButton = findViewById(R.id.tv_next);
        saveButton.setOnClickListener(clickListener);
        requestBusinessInfo();
    }

    public void initData() {
        screenWidth = DeviceUtil.getScreenWidth(this);
        // Computed once here so that showQrCode writes and saveQrCode reads the same path.
        imagePath = AppStorage.getTempDir() + FileNameUtil.newFileName();//设置图片路径
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_business);
        initData();
        initViews();
    }
}
