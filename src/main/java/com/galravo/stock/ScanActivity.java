/*
 * Shows a full-screen camera preview and decodes each preview frame with ZXing, passing every
 * accepted code to the static Relay. The camera is opened in onResume and released in onPause. The
 * preview starts from whichever of onResume and surfaceCreated runs second, since it needs both
 * the camera and the surface. onCode drops a repeat of the same code within REPEAT_MS and counts
 * the reports per code. In single mode the first report sets done and finishes the page. The
 * static current lets hint and closeCurrent reach the live scanner from another thread.
 */
package com.galravo.stock;

import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.HashMap;
import java.util.Map;

/** 全屏扫码页：相机预览帧交给 ZXing 解码，结果经 Relay 回传。 */
public class ScanActivity extends AppCompatActivity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /** 扫码结果回传；onFinish 由 MainActivity 在扫描页关闭后调用 */
    public interface Relay {
        /**
         * hit is how many times this scanner instance has reported code, counting from 1.
         */
        void onScan(String code, int hit);
        void onFinish();
    }

    /** 连续扫码时同一条码的重复上报间隔 */
    private static final long REPEAT_MS = 1500;

    /**
     * Static, so one relay set before the activity starts serves every ScanActivity instance;
     * onCode skips the report while it is null.
     */
    private static Relay relay;
    /**
     * The instance that most recently finished onCreate, or null after it is destroyed; hint and
     * closeCurrent go through it.
     */
    private static ScanActivity current;

    private SurfaceView preview;
    private TextView hintView;
    private Camera camera;
    /**
     * True between surfaceCreated and surfaceDestroyed; it tells onResume whether it can start the
     * preview at once.
     */
    private boolean surfaceReady;
    private boolean continuous;
    /**
     * Set once a single scan has reported, so frames already queued after finish() are ignored.
     */
    private boolean done;
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Per code, the uptime of its last report; only reports update it, so a code held in view is
     * reported again every REPEAT_MS or more.
     */
    private final Map<String, Long> lastReport = new HashMap<>();
    private final Map<String, Integer> hits = new HashMap<>();

    static void setRelay(Relay r) {
        relay = r;
    }

    /** 页面（JS 线程）更新扫描页上的提示 */
    static void hint(String message, String line) {
        // Reads current once into a local, so an onDestroy that clears the field between the check
        // and the use cannot leave a null.
        final ScanActivity a = current;
        if (a == null) return;
        // Text views may only change on the UI thread; a null or empty line shows the message
        // alone, so ("已入库 B-200", "数量 1") shows two lines.
        a.runOnUiThread(() -> a.hintView.setText(
                line == null || line.isEmpty() ? message : message + "\n" + line));
    }

    /** 页面主动停止扫描 */
    static void closeCurrent() {
        final ScanActivity a = current;
        if (a != null) a.runOnUiThread(a::finish);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // False unless the starter sets "continuous", so a plain start gives single-scan mode.
        continuous = getIntent().getBooleanExtra("continuous", false);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView title = label(getIntent().getStringExtra("title"));
        root.addView(title, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        hintView = label("");
        root.addView(hintView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        Button close = new Button(this);
        close.setText("关闭");
        close.setOnClickListener(v -> finish());
        root.addView(close, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        setContentView(root);
        // Published last, so hint and closeCurrent never see a half-built instance.
        current = this;
    }

    private TextView label(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(Color.WHITE);
        t.setBackgroundColor(0x88000000);
        t.setTextSize(18);
        t.setGravity(Gravity.CENTER);
        t.setPadding(24, 24, 24, 24);
        return t;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() returns null when there is no back camera and throws when the camera
            // is busy or denied; both lead to the same toast and finish.
            camera = Camera.open();
        } catch (Exception e) {
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
            // Returns so startPreview is never reached with a null camera.
            return;
        }
        // On a resume after a pause the surface may still exist, so surfaceCreated will not fire
        // again and the preview must start here.
        if (surfaceReady) startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before release so onPreviewFrame cannot run against a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        // A newer scanner may already have replaced current in its onCreate, so only this
        // instance's own entry is cleared.
        if (current == this) current = null;
        super.onDestroy();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // If onResume came first it skipped the preview for lack of a surface, so the preview
        // starts here.
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    /** NV21 预览帧：只取亮度平面解码 */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The preview size is read from the camera on every frame, so data is always cut to the
        // current width and height.
        if (done || data == null) return;
        Camera.Size size = cam.getParameters().getPreviewSize();
        try {
            // The full frame is passed with no crop and no mirroring; PlanarYUVLuminanceSource
            // reads only the first width×height bytes, the NV21 Y plane.
            onCode(reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText());
        } catch (NotFoundException ignored) {
        } finally {
            // The reader is reset after every frame, decoded or not, so no state from one frame
            // carries into the next.
            reader.reset();
        }
    }

    private void onCode(String code) {
        long now = SystemClock.uptimeMillis();
        Long last = lastReport.get(code);
        // With REPEAT_MS 1500, a code reported at 1000 is dropped at 2000 (1000 < 1500) and
        // reported again at 2600 (1600 ≥ 1500).
        if (last != null && now - last < REPEAT_MS) return;
        lastReport.put(code, now);
        // merge starts the count at 1 and adds 1 per accepted report, so a code's third report
        // carries hit 3.
        int hit = hits.merge(code, 1, Integer::sum);
        if (relay != null) relay.onScan(code, hit);
        // Single mode finishes after the first accepted code; continuous mode keeps scanning until
        // the page or the close button ends it.
        if (!continuous) {
            done = true;
            finish();
        }
    }
}
