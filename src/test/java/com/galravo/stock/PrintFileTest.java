/*
 * Checks two WebChromeClient and bridge paths of MainActivity through Page. Label printing loads
 * the HTML into a hidden second WebView, sends one print job after a delay and removes that view
 * later, without an older print's timer touching a newer view. The file chooser builds a chooser
 * intent from the page's accept type, adds a camera capture for images, and passes the picked
 * URIs, the photo URI or null back to the page's callback. PrintServiceStub records the jobs and
 * is reset by Page.
 */
package com.galravo.stock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galravo.stock.stubs.PrintServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PrintFileTest {

    private final Page page = new Page();

    @Test
    public void printLabelsSendsA50x30LabelJobAndDropsTheHiddenView() {
        page.bridge.printLabels("<html><body>label</body></html>");
        page.idle();
        // The print WebView is added at index 0, under the page's WebView.
        WebView printWeb = (WebView) page.content.getChildAt(0);
        assertTrue(printWeb != page.web);
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(printWeb).getLastLoadDataWithBaseURL();
        // The asset base URL lets the label HTML load bundled files such as styles.
        assertEquals("file:///android_asset/", load.baseUrl);
        assertEquals("<html><body>label</body></html>", load.data);

        // Up to 700 ms of looper time lets the delayed print start.
        shadowOf(page.main.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(1, PrintServiceStub.jobs.size());
        PrintServiceStub.Job job = PrintServiceStub.jobs.get(0);
        assertEquals("出入库标签", job.name);
        // Sizes are in thousandths of an inch: 50 mm / 25.4 × 1000 = 1968.5, so 1969, and 30 mm
        // gives 1181.1, so 1181.
        assertEquals(1969, job.attributes.getMediaSize().getWidthMils());
        assertEquals(1181, job.attributes.getMediaSize().getHeightMils());

        // By 90 s the hidden view is removed, leaving only the page's WebView.
        shadowOf(page.main.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals(1, page.content.getChildCount());
    }

    @Test
    public void anEarlierPrintsTimersLeaveALaterPrintsViewAlone() {
        page.bridge.printLabels("<p>a</p>");
        // Two prints in a row give a single job within 700 ms.
        page.bridge.printLabels("<p>b</p>");
        page.idle();
        shadowOf(page.main.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(1, PrintServiceStub.jobs.size());

        // This test checks the timing of the first two prints against the third. Sixty seconds
        // pass before the third print, then 31 more. That is 91 s from the first prints, so their
        // 90 s removal falls in that window. The third print's view must still be at index 0
        // afterwards, and its own job must have been sent.
        shadowOf(page.main.getMainLooper()).idleFor(Duration.ofSeconds(60));
        page.bridge.printLabels("<p>c</p>");
        page.idle();
        WebView printWeb = (WebView) page.content.getChildAt(0);
        shadowOf(page.main.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(2, PrintServiceStub.jobs.size());
        assertEquals(printWeb, page.content.getChildAt(0));
    }

    /**
     * Gives one accept type in open mode; createIntent returns null, so the chooser intent checked
     * in the tests is the one MainActivity builds.
     */
    private static WebChromeClient.FileChooserParams accepting(String type) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{type}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** Asks for a file as the page's input does; returns the chooser MainActivity started. */
    private Intent choose(String type, Uri[][] picked) {
        assertTrue(shadowOf(page.web).getWebChromeClient().onShowFileChooser(
                page.web, uris -> picked[0] = uris, accepting(type)));
        return shadowOf(page.main).getNextStartedActivity();
    }

    @Test
    public void fileChooserHandsThePickedFileBackAndNullOnCancel() {
        // picked starts non-null, so the check after cancel shows that null was actually
        // delivered.
        Uri[][] picked = {{Uri.EMPTY}};
        Intent chooser = choose("application/json", picked);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri file = Uri.parse("content://docs/backup.json");
        shadowOf(page.main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked[0]);

        chooser = choose("application/json", picked);
        shadowOf(page.main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // A cancelled chooser still calls back, with null.
        assertNull(picked[0]);
    }

    @Test
    public void imageChooserOffersTheCameraAndReturnsItsPhoto() {
        // With the camera granted, image requests add a capture option.
        shadowOf(page.main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Uri[][] picked = {null};
        Intent chooser = choose("image/*", picked);
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.galravo.stock.fileprovider", photo.toString().substring(0, 40));

        // A camera result carries no data, so the photo URI given to the capture intent is
        // returned.
        shadowOf(page.main).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, picked[0]);
    }
}
