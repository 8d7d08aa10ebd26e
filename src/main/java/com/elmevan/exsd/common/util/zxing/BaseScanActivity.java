/*
 * Runs a camera preview and decodes QR codes from it with zxing, one frame at a time, handing the
 * first hit to the subclass. onResume opens the camera once permission is granted, either directly
 * or from the permission result. The preview starts as soon as both the camera and the surface
 * exist, whichever comes second. A miss requests exactly one more frame, so decoding stops after a
 * hit until restartPreviewAfterDelay posts a restart; onPause cancels the pending restart and
 * timeout and releases the camera.
 */
package com.elmevan.exsd.common.util.zxing;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.activity.base.BaseActivity;
import com.elmevan.exsd.common.util.Logger;
import com.elmevan.exsd.common.util.ToastUtil;
import com.elmevan.exsd.common.util.WeakHandler;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫码基类：打开相机，逐帧用 zxing 解码预览画面，解码成功后交给子类
 */
public abstract class BaseScanActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "BaseScanActivity";
    private static final int REQUEST_CAMERA = 1;
    /**
     * Message codes handled by ScanHandler; any other what value is passed to onHandleMessage.
     */
    private static final int MSG_RESTART = 0x5ca1;
    private static final int MSG_TIMEOUT = 0x5ca2;
    /**
     * Time after the camera opens, 60000 ms or one minute, before onScanTimeout is called if no
     * code was decoded.
     */
    private static final long SCAN_TIMEOUT = 60000L;

    protected TextView titleView;

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    /**
     * Set by the surface callbacks; startPreviewIfReady checks it because the preview display
     * cannot be attached before the surface exists.
     */
    private boolean surfaceReady;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final ScanHandler scanHandler = new ScanHandler(this);

    public abstract void onDecodeSucceeded(Result rawResult, Bitmap barcode);

    public abstract void onScanReady();

    public abstract void onScanTimeout();

    public abstract void onHandleMessage(Message msg);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_activity_scan);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Restricts decoding to QR codes, so the reader tries no other barcode formats on each
        // frame.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        reader.setHints(hints);
        surfaceHolder = ((SurfaceView) findViewById(R.id.sv_preview)).getHolder();
        // Registered before the camera opens, so surfaceCreated can start the preview when the
        // surface appears after the camera.
        surfaceHolder.addCallback(this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ToastUtil.show(this, R.string.str_not_camera_permission);
            finish();
        }
    }

    private void openCamera() {
        // Prevents a second open, since both onResume and onRequestPermissionsResult call here.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            startPreviewIfReady();
            // The first frame request starts the decode loop that onPreviewFrame keeps going.
            requestFrame();
            // Rescheduled on every open, so each resume gives a fresh full minute.
            scanHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, SCAN_TIMEOUT);
            onScanReady();
        } catch (Exception e) {
            Logger.debug(TAG, e.toString());
        }
    }

    private void closeCamera() {
        // Drops the pending restart and timeout messages so neither fires while the camera is
        // released.
        scanHandler.removeMessages(MSG_RESTART);
        scanHandler.removeMessages(MSG_TIMEOUT);
        if (camera != null) {
            // The preview callback is cleared before stopping so that no frame is delivered for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreviewIfReady() {
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            // The rotation affects only the on-screen preview; frames passed to onPreviewFrame
            // keep the sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            Logger.debug(TAG, e.toString());
        }
    }

    /**
     * Asks the camera for one more preview frame; onPreviewFrame decodes it.
     */
    private void requestFrame() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    /**
     * Resumes decoding after a result was handled, e.g. when the user chose to scan again.
     */
    public void restartPreviewAfterDelay(long delayMs) {
        // Each call posts its own restart, and each restart requests one frame; onPause drops any
        // restarts still pending.
        scanHandler.sendEmptyMessageDelayed(MSG_RESTART, delayMs);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        // Reads the frame as a luminance plane at the full preview size with no crop, so the whole
        // picture is searched.
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception e) {
            // no code in this frame
        } finally {
            // The reader is reset after every attempt so that state from one frame does not carry
            // into the next.
            reader.reset();
        }
        if (result == null) {
            // A miss requests the next frame, so only one frame is being decoded at any time.
            requestFrame();
            return;
        }
        // A hit cancels the timeout and requests no further frame, so scanning pauses until
        // restartPreviewAfterDelay is called.
        scanHandler.removeMessages(MSG_TIMEOUT);
        // The thumbnail is a reduced greyscale copy of the source, turned into an ARGB bitmap for
        // the subclass.
        Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
        onDecodeSucceeded(result, barcode);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreviewIfReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    private static class ScanHandler extends WeakHandler<BaseScanActivity> {

        public ScanHandler(BaseScanActivity owner) {
            super(owner);
        }

        @Override
        public void onMessage(BaseScanActivity owner, Message msg) {
            switch (msg.what) {
                case MSG_RESTART:
                    owner.requestFrame();
                    break;
                case MSG_TIMEOUT:
                    owner.onScanTimeout();
                    break;
                default:
                    owner.onHandleMessage(msg);
                    break;
            }
        }
    }
}
