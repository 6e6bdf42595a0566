/*
 * Checks under Robolectric that constructing a Page loads the packed stock-app.html asset into its
 * web view, sets its bridge, and that the asset declares __nativeScan.
 */
package com.galravo.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsThePackedPageWithItsBridge() throws Exception {
        Page page = new Page();
        // The shadow records the URL of the last load call, so no rendering is needed.
        assertEquals("file:///android_asset/stock-app.html", shadowOf(page.web).getLastLoadedUrl());
        assertNotNull(page.bridge);
        try (InputStream in = page.main.getAssets().open("stock-app.html")) {
            // Only the declaration's text is matched, not the function body.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("function __nativeScan("));
        }
    }
}
