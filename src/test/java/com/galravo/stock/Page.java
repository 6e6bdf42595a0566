package com.galravo.stock;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.galravo.stock.stubs.PrintServiceStub;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** MainActivity as the launcher starts it, seen from its page: the WebView, the bridge and the JS sent back. */
final class Page {
    final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    final ViewGroup content = main.findViewById(android.R.id.content);
    final WebView web = (WebView) content.getChildAt(content.getChildCount() - 1);
    final MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Android");

    Page() {
        // FileProvider keeps each authority's roots in a static cache; Robolectric gives each test a new data dir
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        PrintServiceStub.reset();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper task by task, waiting up to 10 s for background threads, until the page
     * has been sent JS starting with {@code until}; returns each JS sent, in order.
     */
    List<String> sent(String until) throws InterruptedException {
        List<String> out = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = shadowOf(web).getLastEvaluatedJavascript();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                String js = shadowOf(web).getLastEvaluatedJavascript();
                if (js != last) out.add(last = js);  // each JS MainActivity sends is a new String
            }
            if (!out.isEmpty() && out.get(out.size() - 1).startsWith(until)) break;
        }
        return out;
    }

    /** The last JS sent to the page once it starts with {@code until}. */
    String js(String until) throws InterruptedException {
        List<String> all = sent(until);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}
