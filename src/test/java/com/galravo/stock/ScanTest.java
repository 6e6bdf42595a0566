/*
 * Drives barcode scanning end to end. A bridge call on MainActivity starts ScanActivity. The test
 * builds that activity from the started intent and fires the surface callbacks by hand so the
 * preview starts. It then feeds synthetic NV21 frames through the shadow camera's preview
 * callback. The checks are the JS MainActivity sends back, the scanner's finishing state and its
 * hint text. Camera permission is granted in advance, except in the denied-permission test.
 */
package com.galravo.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private final Page page = new Page();

    /** With the camera granted, the page's call; returns the scanner intent that MainActivity started. */
    private Intent scannerStartedBy(Runnable pageCall) {
        // Granting first makes MainActivity start the scanner directly instead of asking for
        // permission.
        shadowOf(page.main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        pageCall.run();
        page.idle();
        return shadowOf(page.main).getNextStartedActivity();
    }

    /** Starts the scanner that MainActivity asked for, its camera preview running. */
    private ScanActivity openScanner(Intent started) {
        // Building from the started intent passes the title and the continuous flag on unchanged.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started).setup().get();
        SurfaceView preview = find(scan.findViewById(android.R.id.content), SurfaceView.class, null);
        // Robolectric never creates the surface, so surfaceCreated is called on every registered
        // callback, which starts the preview.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(preview.getHolder());
        }
        return scan;
    }

    /** A 640x480 NV21 camera frame showing a Code 128 barcode of {@code code}. */
    private static void show(ScanActivity scan, String code) throws Exception {
        // NV21 is 640×480 bytes of luminance plus half that again of chroma: 307200 + 153600 =
        // 460800.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // The chroma is set to 128, the neutral value, and the luminance is left white.
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        BitMatrix bars = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, 400, 120);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                // Dark bars are drawn into the luminance plane at offset (120, 180), which centres
                // the 400×120 code: (640−400)/2 = 120 and (480−120)/2 = 180.
                if (bars.get(x, y)) frame[(180 + y) * 640 + 120 + x] = 0;
            }
        }
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        // The frame goes straight to ScanActivity.onPreviewFrame on this thread.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void singleScanSendsTheCodeThenCancelOnClose() throws Exception {
        Intent started = scannerStartedBy(() -> page.bridge.scan("扫描条码"));
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("扫描条码", started.getStringExtra("title"));
        ScanActivity scan = openScanner(started);
        assertTrue(find(scan.findViewById(android.R.id.content), TextView.class, "扫描条码") != null);

        show(scan, "6901234567892");
        assertEquals("__nativeScan(\"6901234567892\")", page.js("__nativeScan"));
        // A single scan finishes after the first code.
        assertTrue(scan.isFinishing());
        // Finishing with RESULT_CANCELED after a code was sent is reported to the page as the
        // scan's cancel.
        shadowOf(page.main).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals("__nativeScanCancel()", page.js("__nativeScanCancel"));
    }

    @Test
    public void deniedCameraCancelsTheScan() throws Exception {
        page.bridge.scan("扫描条码");
        page.idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(page.main).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.CAMERA), List.of(asked.requestedPermissions));
        // A denied request cancels the scan without starting the scanner.
        page.main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("__nativeScanCancel()", page.js("__nativeScanCancel"));
    }

    @Test
    public void continuousScanReportsEachNewCodeShowsHintsAndEndsOnStop() throws Exception {
        Intent started = scannerStartedBy(() -> page.bridge.scanContinuous("连续扫码"));
        assertTrue(started.getBooleanExtra("continuous", false));
        ScanActivity scan = openScanner(started);

        show(scan, "A-100");
        show(scan, "B-200");
        // No looper time passes between the three frames, so the second A-100 falls within
        // REPEAT_MS and is dropped.
        show(scan, "A-100");
        assertEquals(List.of("__scanStep(\"A-100\")", "__scanStep(\"B-200\")"), page.sent("__scanStep(\"B-200\")"));
        assertFalse(scan.isFinishing());

        page.bridge.scanHint("已入库 B-200", "数量 1");
        page.idle();
        // A hint with a second line shows the two parts joined by a newline.
        assertTrue(find(scan.findViewById(android.R.id.content), TextView.class, "已入库 B-200\n数量 1") != null);

        page.bridge.stopScan();
        // closeCurrent posts finish through runOnUiThread, which runs at once on the main thread,
        // so no idle is needed.
        assertTrue(scan.isFinishing());
        shadowOf(page.main).receiveResult(started, Activity.RESULT_CANCELED, null);
        // Closing a continuous scan ends it with __scanEnd.
        assertEquals("__scanEnd()", page.js("__scanEnd"));
    }
}
