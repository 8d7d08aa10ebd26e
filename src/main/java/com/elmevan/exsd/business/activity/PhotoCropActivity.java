/*
 * Lets the user crop an image given by file path and returns the cropped image's file path to the
 * caller. onCreate sets the layout and reads the path and crop ratio from the intent. initViews
 * then copies the source to a temporary file on a worker thread, decodes it, and hands the bitmap
 * to the crop layout on the UI thread. Pressing confirm shows a loading dialog and saves the
 * clipped bitmap to another temporary file off the UI thread. The activity then finishes with that
 * path.
 */
package com.elmevan.exsd.business.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.business.view.ClipImageLayout;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.dialog.LoadingDialog;
import com.elmevan.exsd.common.storage.AppStorage;
import com.elmevan.exsd.common.util.BitmapSaver;
import com.elmevan.exsd.common.util.FileUtils;
import com.elmevan.exsd.common.util.ThreadPool;
import com.elmevan.exsd.common.util.ToastUtil;

public class PhotoCropActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = PhotoCropActivity.class.getSimpleName();
    /**
     * Source image path from the "bitmap" extra; when it is null, no image is ever loaded into the
     * crop layout.
     */
    private String bitmapPath;
    private String type;
    private ClipImageLayout clipImageLayout;
    /**
     * 裁剪比例
     */
    private int scale;
    /**
     * 加载提示控件
     */
    private LoadingDialog loadingDialog;

    /**
     * 显示加载
     */
    private void showLoading() {
        // The dialog is created on first use and then reused, so repeated confirms show the same
        // instance.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    /**
     * 隐藏加载
     */
    private void hideLoading() {
        // The null check covers hiding before any show, since the dialog only exists after the
        // first showLoading call.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 剪裁完成
     */
    private void cropAndReturn() {
        showLoading();
        // Clipping and writing the file run on the shared pool so the UI thread stays responsive;
        // both branches switch back to the UI thread before touching the dialog or finishing.
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The path from the storage helper is the one the caller receives under the
                // "result" key when the save succeeds.
                final String path = AppStorage.getTempFilePath();
                final boolean saveSuc = BitmapSaver.saveBitmap(clipImageLayout.getClippedBitmap(), path);
                if (saveSuc) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            Intent intent = new Intent();
                            intent.putExtra("result", path);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                } else {
                    // The screen stays open, so the user can confirm again or go back.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            ToastUtil.show(PhotoCropActivity.this, R.string.str_save_failure);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void initViews() {
        //设置标题
        TextView topTitle = findViewById(R.id.tv_title);
        topTitle.setText(getString(R.string.str_product_croped));
        //返回按钮
        TextView topBack = findViewById(R.id.tv_left);
        topBack.setOnClickListener(this);
        //确认按钮
        TextView next = findViewById(R.id.tv_right);
        next.setText(getString(R.string.str_confirm));
        next.setVisibility(View.VISIBLE);
        next.setOnClickListener(this);
        clipImageLayout = findViewById(R.id.id_clipImageLayout);
        if (bitmapPath != null) {
            ThreadPool.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // The source is copied first and only the copy is decoded, so cropping works
                    // on a separate file; if the copy fails, nothing is shown and no message
                    // appears.
                    String savePath = AppStorage.getTempFilePath();
                    if (FileUtils.copyFile(bitmapPath, savePath)) {
                        final Bitmap bitmap = BitmapFactory.decodeFile(savePath);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // only the known crop ratio types are applied
                                switch (scale) {
                                    // Any other scale, including the default 0 when the extra is
                                    // absent, matches no case, so setup is not called and the
                                    // decoded bitmap is not used.
                                    case 11:
                                        clipImageLayout.setup(PhotoCropActivity.this, bitmap, 11);
                                        break;
                                    case 12:
                                        clipImageLayout.setup(PhotoCropActivity.this, bitmap, 12);
                                        break;
                                    case 53:
                                        clipImageLayout.setup(PhotoCropActivity.this, bitmap, 53);
                                        break;
                                }
                            }
                        });
                    }

                }
            });
        }
    }

    @Override
    public void initExtras() {
        // Must run before initViews, which reads bitmapPath and scale.
        bitmapPath = getIntent().getStringExtra("bitmap");
        type = getIntent().getStringExtra("type");
        scale = getIntent().getIntExtra("scale", 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
                // Finishing without setResult leaves the caller with the default canceled result
                // and no path.
                finish();
                break;
            case R.id.tv_right:
                cropAndReturn();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the layout must be inflated before initViews looks up views, and
        // initExtras must fill the fields that initViews reads.
        setContentView(R.layout.activity_photo_crop);
        initExtras();
        initViews();
    }
}
