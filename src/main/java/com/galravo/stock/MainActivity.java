/*
 * Hosts a single-page stock app, loaded from a bundled asset page into a full-screen WebView, and
 * exposes native services to that page through a JavaScript bridge named Android. Bridge methods
 * arrive off the main thread. Most of them post onto the ui handler, start a system screen with a
 * request code, and keep the pending state in fields until onActivityResult or
 * onRequestPermissionsResult dispatches on that code. Scanning, printing, biometrics, backup
 * saving, HTTP requests and APK updates are covered this way. Every result goes back to the page
 * through js(), which calls page-side global functions such as __apkState, __nativeScan, __saved,
 * __bioCb and __nativeHttp.
 */
package com.galravo.stock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class MainActivity extends AppCompatActivity {

    /**
     * The main page view. onDestroy sets it to null, and js() and onBackPressed check for that, so
     * callbacks that land after destruction do nothing.
     */
    private WebView web;
    /**
     * The hidden WebView for the current print job. startPrint's delayed tasks compare it by
     * identity against the view they created, so a stale task never acts on a newer job.
     */
    private WebView printWeb;
    /**
     * Pending file-chooser callback from the page. It must be answered exactly once, with null on
     * cancel, before the WebView can open another chooser.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Camera output URI offered with the current chooser. It is used as the result when the camera
     * returns no Intent data.
     */
    private Uri cameraOutUri;

    /**
     * The verified downloaded APK. It is kept so that installation can resume after the user
     * grants the unknown-sources permission.
     */
    private File pendingApk;
    /**
     * Backup text held between saveBackup and the REQ_SAVE result. It is cleared after that result
     * whether the write worked or not.
     */
    private String pendingSaveContent;
    /**
     * Main-thread handler. WebView calls, dialogs and activity launches from bridge or download
     * threads are routed through it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in code and set as the whole content view. startPrint later inserts its hidden
        // view into the same content container beneath this one.
        web = new WebView(this);
        web.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        web.setBackgroundColor(Color.WHITE);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setTextZoom(100);
        s.setMediaPlaybackRequiresUserGesture(false);
        // window.open from script is blocked, and mixed content on the next line is never loaded,
        // so an HTTPS page cannot pull HTTP subresources.
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Force-dark is switched off on Q and later, and algorithmic darkening on Tiramisu and
        // later, so the page keeps its own colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            s.setForceDark(WebSettings.FORCE_DARK_OFF);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            s.setAlgorithmicDarkeningAllowed(false);
        }

        // Exposed as window.Android. Its annotated methods run on a WebView background thread, not
        // the main thread.
        web.addJavascriptInterface(new Bridge(), "Android");
        web.setWebChromeClient(new Chrome());
        web.setWebViewClient(new Client());

        web.loadUrl("file:///android_asset/stock-app.html");
    }

    // ================= APK 下载 / 安装 =================

    /**
     * 下载 APK：HttpURLConnection 流式落盘到 cacheDir（不进内存，安全下载大文件）
     *   -> 从流中顺带算 MD5，与清单的 md5 字段比对（防下载损坏/被篡改）
     *   -> 通过 JS 回调报 progress / state
     */
    private volatile boolean apkBusy = false;

    /**
     * Runs on the apk-dl thread started by downloadUpdate. The body is streamed to
     * cacheDir/update.apk while an MD5 is computed over the same bytes. The result is checked for
     * emptiness, the ZIP header and the expected hash, and then installApk is posted to the main
     * thread. Any exception deletes the partial file and reports __apkState('error', message).
     */
    private void fetchApk(String url, String expectedMd5) {
        File out = new File(getCacheDir(), "update.apk");
        HttpURLConnection c = null; InputStream in = null; OutputStream fos = null;
        long done = 0, lastEmit = 0, total = -1;
        try {
            // A stale file from an earlier attempt is removed first. If it cannot be deleted, the
            // download aborts rather than appending to or reusing it.
            if (out.exists() && !out.delete()) throw new IOException("无法清理旧安装包");
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "StockApp/2.2");
            c.setRequestProperty("Accept", "*/*");
            int code = c.getResponseCode();
            // Any non-2xx status, including an unfollowed 3xx, becomes an error with the text HTTP
            // plus the code.
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            // getContentLength returns an int and gives -1 when the length is unknown or too
            // large, so the percentage stays 0 in that case.
            total = c.getContentLength();  // 可能为 -1
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            in = c.getInputStream();
            fos = new FileOutputStream(out);
            byte[] buf = new byte[16384]; int r;
            lastEmit = 0;
            // read returns -1 at end of stream. The same slice of bytes goes to the file, the
            // digest and the byte counter, so the hash matches exactly what was written.
            while ((r = in.read(buf)) > 0) {
                fos.write(buf, 0, r);
                md.update(buf, 0, r);
                done += r;
                long now = System.currentTimeMillis();
                // Progress is throttled to at most one page call per 120 ms. Because lastEmit
                // starts at 0, the first chunk always emits.
                if (now - lastEmit > 120) {
                    lastEmit = now;
                    // For example, done = 5,000,000 and total = 20,000,000 give 5,000,000 × 100 /
                    // 20,000,000 = 25. The long multiply avoids int overflow for large files.
                    int pct = total > 0 ? (int)(done * 100 / total) : 0;
                    postApkProgress(pct, done, total);
                }
            }
            fos.flush();
            // A 2xx response with no body counts as a failure and is never handed to the
            // installer.
            if (done <= 0) throw new IOException("下载内容为空");
            if (!looksLikeZip(out)) throw new IOException("下载到的不是安装包");
            // An empty expected hash skips the comparison. downloadUpdate turns a null hash into
            // an empty one. The comparison ignores case, because hex() emits lowercase.
            if (!expectedMd5.isEmpty()) {
                String actual = hex(md.digest());
                if (!expectedMd5.equalsIgnoreCase(actual)) throw new IOException("安装包校验失败，请重试");
            }
            // 下载完成
            postApkProgress(100, done, total);
            // The file is stored before the post, so installApk, and a later permission result,
            // can both find it.
            pendingApk = out;
            ui.post(this::installApk);
        } catch (Exception e) {
            // Falls back to the exception's class name when the message is null or empty, so the
            // page always receives some text.
            final String msg = e.getMessage() == null || e.getMessage().isEmpty()
                    ? e.getClass().getSimpleName() : e.getMessage();
            apkBusy = false;
            try { if (out.exists()) out.delete(); } catch (Exception ignored) {}
            // JSONObject.quote produces a valid JS string literal, so quotes or newlines in the
            // message cannot break the evaluated call.
            js("__apkState('error'," + org.json.JSONObject.quote(msg == null ? "下载失败" : msg) + ")");
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (fos != null) fos.close(); } catch (Exception ignored) {}
            if (c != null) c.disconnect();
            // Clears the busy flag on every exit path, so a later downloadUpdate can start once
            // the connection and streams are closed.
            apkBusy = false;
        }
    }

    /**
     * Runs on the main thread. On O and later without the unknown-sources permission, it reports
     * 'perm', opens the per-app settings screen and returns. onActivityResult with
     * REQ_INSTALL_PERM then rechecks and calls doInstall.
     */
    private void installApk() {
        if (pendingApk == null || !pendingApk.exists()) {
            js("__apkState('error','安装包不存在，请重新下载')");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager pm = getPackageManager();
            if (!pm.canRequestPackageInstalls()) {
                js("__apkState('perm','')");
                toast("请允许安装未知应用");
                try {
                    Intent it = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    it.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(it, REQ_INSTALL_PERM);
                } catch (Exception e) { js("__apkState('error','无法打开安装权限设置')"); }
                return;
            }
        }
        // Reached before O, where no per-app permission exists, or when installs are already
        // allowed.
        doInstall(pendingApk);
    }

    private void doInstall(File apk) {
        try {
            // getUriForFile throws unless a FileProvider with authority package + ".fileprovider"
            // covers the cache directory. The catch below reports that case as an error.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the system installer open the private cache file through the
            // content URI. NEW_TASK starts it as a separate task.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(it);
            // 'ready' only means the installer screen was launched. The outcome of the install
            // itself is not reported.
            js("__apkState('ready','')");
        } catch (Exception e) {
            js("__apkState('error','无法打开安装界面')");
        }
    }

    /**
     * Safe to call from the download thread, because js() posts the evaluation to the main thread.
     * A total of -1 is passed through unchanged.
     */
    private void postApkProgress(int pct, long done, long total) {
        js("__apkProgress(" + pct + "," + done + "," + total + ")");
    }

    /** 校验下载文件是不是 ZIP（APK）：文件头 PK\x03\x04，防下到错误页/非安装包 */
    private boolean looksLikeZip(File f) {
        // A file shorter than 4 bytes, or one that cannot be read, counts as not a ZIP.
        try (java.io.InputStream is = new java.io.FileInputStream(f)) {
            byte[] h = new byte[4];
            if (is.read(h) < 4) return false;
            return h[0] == 'P' && h[1] == 'K' && h[2] == 0x03 && h[3] == 0x04;
        } catch (Exception e) { return false; }
    }

    /**
     * Each byte becomes two lowercase hex digits. For example, 0x0a becomes "a" and is padded to
     * "0a", and -1 masked with 0xff gives 255, written "ff".
     */
    private String hex(byte[] dg) {
        StringBuilder sb = new StringBuilder(dg.length * 2);
        for (byte b : dg) { String h = Integer.toHexString(b & 0xff); if (h.length() == 1) sb.append('0'); sb.append(h); }
        return sb.toString();
    }

    // ================= 原生扫码 =================

    private static final int REQ_SCAN_PERM = 1001;
    /**
     * True from launch until onFinish, a failed launch or a denied permission. It stops a second
     * scan from starting while one is running.
     */
    private boolean scanBusy = false;
    private String pendingScanTitle;

    /** false = 单次扫码；true = 连续扫码（逐码回传 __scanStep） */
    private boolean pendingScanContinuous = false;

    /**
     * Stores the title and mode first so they survive the asynchronous permission dialog.
     * onRequestPermissionsResult then continues at launchScanner.
     */
    private void startScan(String title, boolean continuous) {
        if (scanBusy) return;
        // A null title defaults here. scanContinuous supplies its own default before calling.
        pendingScanTitle = title == null ? "扫描条码" : title;
        pendingScanContinuous = continuous;
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchScanner();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_SCAN_PERM);
        }
    }

    /**
     * 启动全屏 ScanActivity，扫码结果经 Relay 回传到页面。
     */
    private void launchScanner() {
        // Checked again because this method is also reached from the permission callback, not only
        // from startScan.
        if (scanBusy) return;
        try {
            // The relay is static on ScanActivity, so it is registered before the activity starts.
            // Results arriving from the scan screen then reach this page.
            ScanActivity.setRelay(scanRelay);
            scanBusy = true;
            Intent it = new Intent(this, ScanActivity.class);
            it.putExtra("title", pendingScanTitle);
            it.putExtra("continuous", pendingScanContinuous);
            startActivityForResult(it, REQ_SCAN);
        } catch (Exception e) {
            scanBusy = false;
            ScanActivity.setRelay(null);
            js("__nativeScanCancel()");
            toast("无法启动相机");
        }
    }

    /**
     * Bridges ScanActivity to the page. Single mode sends one __nativeScan, while continuous mode
     * sends one __scanStep per code. The hit argument is not forwarded.
     */
    private final ScanActivity.Relay scanRelay = new ScanActivity.Relay() {
        @Override
        public void onScan(String code, int hit) {
            if (pendingScanContinuous) {
                js("__scanStep(" + org.json.JSONObject.quote(code) + ")");
            } else {
                js("__nativeScan(" + org.json.JSONObject.quote(code) + ")");
            }
        }

        @Override
        public void onFinish() {
            // Closes the session the page opened: __scanEnd for continuous mode,
            // __nativeScanCancel for single mode. It then releases the relay and the busy flag.
            // onActivityResult calls it when the scan screen returns.
            js(pendingScanContinuous ? "__scanEnd()" : "__nativeScanCancel()");
            ScanActivity.setRelay(null);
            scanBusy = false;
        }
    };

    /**
     * The request codes 1001 to 1005 are distinct, because onActivityResult and
     * onRequestPermissionsResult tell the flows apart only by these values.
     */
    private static final int REQ_SCAN = 1004;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_SCAN_PERM) {
            // An empty grant array, which can happen when the request is interrupted, is treated
            // as a denial. The page is told the scan was cancelled.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchScanner();
            } else {
                scanBusy = false;
                js("__nativeScanCancel()");
                toast("需要相机权限才能扫码");
            }
        }
    }

    // ================= Activity Result =================

    private static final int REQ_FILE = 1002;
    private static final int REQ_SAVE = 1003;
    private static final int REQ_INSTALL_PERM = 1005;

    /** 把 HTML 注入隐藏 WebView，稍作延时后调起系统打印。 */
    @SuppressLint("SetJavaScriptEnabled")
    private void startPrint(String html) {
        // 每次新打印都重建一个干净的打印 WebView
        if (printWeb != null) detachPrintWeb();
        // Each print gets a new view. The previous one, if any, was destroyed just above.
        printWeb = new WebView(this);
        // 铺满屏幕，放在 content 的最底层（index 0），位于主 WebView 之下
        printWeb.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        printWeb.setFocusable(false);
        printWeb.setClickable(false);
        // Scripts are off, so the label HTML renders as static markup.
        printWeb.getSettings().setJavaScriptEnabled(false);
        ((ViewGroup) findViewById(android.R.id.content)).addView(printWeb, 0);
        // The asset base URL lets relative links in the label HTML resolve to bundled asset files.
        printWeb.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        final WebView job = printWeb;
        // The 700 ms delay gives the HTML time to load before the adapter snapshots it. The
        // identity check drops this task if another print started during the wait.
        printWeb.postDelayed(() -> {
            if (printWeb != job) return;
            try {
                PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                if (pm == null) { toast("系统打印服务不可用"); detachPrintWeb(); return; }
                android.print.PrintDocumentAdapter adapter = printWeb.createPrintDocumentAdapter("出入库标签");
                // MediaSize takes sizes in thousandths of an inch. 50 mm ÷ 25.4 × 1000 ≈ 1969, and
                // 30 mm ÷ 25.4 × 1000 ≈ 1181.
                PrintAttributes.MediaSize ms = new PrintAttributes.MediaSize(
                        "label_50x30", "50 x 30 mm", 1969, 1181);
                pm.print("出入库标签", adapter, new PrintAttributes.Builder()
                        .setMediaSize(ms)
                        .setResolution(new PrintAttributes.Resolution("203", "203dpi", 203, 203))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build());
            } catch (Exception e) {
                toast("打印失败：" + e.getMessage());
            }
            // 90 秒后兜底拆除本次的打印 WebView
            ui.postDelayed(() -> { if (printWeb == job) detachPrintWeb(); }, 90000);
        }, 700);
    }

    /**
     * Removes the view from the layout and then destroys it, which frees the renderer. Errors are
     * ignored so that onDestroy can always call this.
     */
    private void detachPrintWeb() {
        if (printWeb == null) return;
        try { ((ViewGroup) findViewById(android.R.id.content)).removeView(printWeb); printWeb.destroy(); } catch (Exception ignored) {}
        printWeb = null;
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);

        if (req == REQ_FILE) {
            if (fileCallback != null) {
                Uri[] out = null;
                if (result == RESULT_OK) {
                    // parseResult returns null or empty for a camera shot saved through
                    // EXTRA_OUTPUT with no returned Intent. In that case cameraOutUri stands in as
                    // the single result.
                    out = WebChromeClient.FileChooserParams.parseResult(result, data);
                    if ((out == null || out.length == 0) && data == null && cameraOutUri != null) {
                        out = new Uri[]{cameraOutUri};
                    }
                }
                // Answered even on cancel, with null, and then cleared, so the page can open the
                // chooser again.
                fileCallback.onReceiveValue(out);
                fileCallback = null;
            }
            // Cleared even when no callback was waiting, so a later chooser cannot reuse an old
            // photo URI.
            cameraOutUri = null;
            return;
        }

        if (req == REQ_SAVE) {
            boolean ok = false;
            // Cancelling, a missing URI or absent content all leave ok false. Write errors are
            // swallowed and also report false.
            if (result == RESULT_OK && data != null && data.getData() != null && pendingSaveContent != null) {
                Uri uri = data.getData();
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    if (os != null) {
                        os.write(pendingSaveContent.getBytes(StandardCharsets.UTF_8));
                        os.flush();
                        ok = true;
                    }
                } catch (Exception ignored) { }
            }
            // The page always gets exactly one __saved per save request, including when the user
            // cancels.
            js("__saved(" + (ok ? "true" : "false") + ")");
            pendingSaveContent = null;
            return;
        }

        if (req == REQ_SCAN) {
            // 扫描页关闭后统一收尾
            if (scanRelay != null) scanRelay.onFinish();
            return;
        }

        if (req == REQ_INSTALL_PERM) {
            // Rechecked because the user may return from settings without granting the permission,
            // or the cached file may be gone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().canRequestPackageInstalls()
                    && pendingApk != null && pendingApk.exists()) {
                doInstall(pendingApk);
            } else {
                js("__apkState('error','未允许安装未知应用，可在系统设置中开启后再点更新')");
            }
        }
    }

    // ================= JS bridge =================

    /** 在主线程对页面执行 JS */
    private void js(final String code) {
        // evaluateJavascript must run on the main thread. Posting lets any thread call this, and
        // the null check skips calls queued after onDestroy.
        ui.post(() -> {
            if (web != null) web.evaluateJavascript(code, null);
        });
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    // ================= WebChromeClient =================

    private class Chrome extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> cb,
                                         FileChooserParams params) {
            // A still-pending earlier request is answered with null first, because the WebView
            // expects one reply per request.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = cb;
            cameraOutUri = null;
            try {
                // accept 含 image/ 时选图片（可拍照），否则选任意文件
                boolean isImage = false;
                if (params != null) {
                    String[] accepts = params.getAcceptTypes();
                    if (accepts != null) for (String s : accepts) {
                        // Any accept type starting with image/, in any case, switches to the image
                        // picker. For example, "IMAGE/png" matches.
                        if (s != null && s.toLowerCase().startsWith("image/")) { isImage = true; break; }
                    }
                }

                Intent chooser = new Intent(Intent.ACTION_GET_CONTENT);
                chooser.addCategory(Intent.CATEGORY_OPENABLE);
                chooser.setType(isImage ? "image/*" : "*/*");
                Intent wrap = Intent.createChooser(chooser, isImage ? "选择产品图" : "选择备份文件");

                // The camera option is offered only when camera permission is already granted. It
                // is not requested here.
                if (isImage && checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // The timestamp gives each photo its own cache file, so an earlier capture
                        // is not overwritten.
                        File photo = new File(getCacheDir(), "prod_" + System.currentTimeMillis() + ".jpg");
                        Uri out = FileProvider.getUriForFile(
                                MainActivity.this,
                                getPackageName() + ".fileprovider", photo);
                        Intent cap = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        cap.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, out);
                        cap.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        cameraOutUri = out;
                        // Adds the camera capture as an extra entry alongside the content pickers
                        // in the chooser.
                        wrap.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cap});
                    } catch (Exception ignored) { }
                }

                startActivityForResult(wrap, REQ_FILE);
                // Returning true tells the WebView this code now owns cb and will answer it in
                // onActivityResult.
                return true;
            } catch (Exception e) {
                // Returning false hands the request back to the WebView, so the stored callback is
                // dropped, not answered.
                fileCallback = null;
                cameraOutUri = null;
                return false;
            }
        }

        // alert / confirm 用原生对话框（WebView 默认不渲染）
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The JsResult must be resolved or the page's script stays blocked. OK confirms and
            // dismissal cancels.
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(message)
                    .setPositiveButton("好", (d, w) -> result.confirm())
                    .setOnCancelListener(d -> result.cancel())
                    .show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(message)
                    .setPositiveButton("确定", (d, w) -> result.confirm())
                    .setNegativeButton("取消", (d, w) -> result.cancel())
                    .setOnCancelListener(d -> result.cancel())
                    .show();
            return true;
        }
    }

    // ================= WebViewClient =================

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest req) {
            // 只允许加载本地 asset 页面，其余导航一律拦截
            return !req.getUrl().toString().startsWith("file:///android_asset/");
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // 隐藏 WebView 原生滚动条
            view.setVerticalScrollBarEnabled(false);
            view.setHorizontalScrollBarEnabled(false);
        }
    }

    // ================= Bridge =================

    public class Bridge {

        @JavascriptInterface
        public void printLabels(String html) {
            // Printing creates views, so it is moved to the main thread.
            ui.post(() -> startPrint(html));
        }

        // --- 生物识别：canAuthenticate 判定可用性，BiometricPrompt 负责验证 ---
        @JavascriptInterface
        public void bioReq(final String id, final String mode, final String hint) {
            ui.post(() -> {
                if ("check".equals(mode)) doBioCheck(id);
                else doBioVerify(id, hint);
            });
        }

        /**
         * Maps BiometricManager codes to short strings the page switches on: ok, noenroll, nohw,
         * busy and fail. Only strong biometrics count.
         */
        private void doBioCheck(final String id) {
            try {
                androidx.biometric.BiometricManager bm = androidx.biometric.BiometricManager.from(MainActivity.this);
                int can = bm.canAuthenticate(
                        androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG);
                if (can == androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS) bioCb(id, true, "ok", "指纹可用");
                else if (can == androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) bioCb(id, false, "noenroll", "这台手机还没录入指纹");
                else if (can == androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) bioCb(id, false, "nohw", "这台手机没有指纹传感器");
                else if (can == androidx.biometric.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) bioCb(id, false, "busy", "指纹传感器暂时不可用");
                else bioCb(id, false, "fail", "指纹不可用");
            } catch (Throwable t) { bioCb(id, false, "fail", String.valueOf(t.getMessage())); }
        }

        private void doBioVerify(final String id, final String hint) {
            try {
                java.util.concurrent.Executor ex = ContextCompat.getMainExecutor(MainActivity.this);
                // BiometricPrompt needs a FragmentActivity and must be created on the main thread,
                // which bioReq ensures by posting.
                androidx.biometric.BiometricPrompt bp = new androidx.biometric.BiometricPrompt(
                        MainActivity.this, ex,
                        new androidx.biometric.BiometricPrompt.AuthenticationCallback() {
                            @Override public void onAuthenticationSucceeded(androidx.biometric.BiometricPrompt.AuthenticationResult r) {
                                bioCb(id, true, "ok", "验证通过");
                            }
                            @Override public void onAuthenticationError(int code, CharSequence msg) {
                                // User cancel, system cancel and the negative button are all
                                // reported as "cancel". Every other error is reported as "fail"
                                // with the system message.
                                boolean cancel = code == androidx.biometric.BiometricPrompt.ERROR_USER_CANCELED
                                        || code == androidx.biometric.BiometricPrompt.ERROR_CANCELED
                                        || code == androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON;
                                bioCb(id, false, cancel ? "cancel" : "fail", msg == null ? "验证失败" : msg.toString());
                            }
                        });
                androidx.biometric.BiometricPrompt.PromptInfo info = new androidx.biometric.BiometricPrompt.PromptInfo.Builder()
                        .setTitle("指纹验证").setSubtitle(hint == null ? "" : hint)
                        .setNegativeButtonText("取消")
                        .setAllowedAuthenticators(
                                androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG)
                        .build();
                bp.authenticate(info);
            } catch (Throwable t) { bioCb(id, false, "fail", String.valueOf(t.getMessage())); }
        }

        private void bioCb(String id, boolean ok, String code, String msg) {
            // The window.__bioCb guard makes the call a no-op if the page has not defined the
            // handler.
            js("window.__bioCb && __bioCb(" + org.json.JSONObject.quote(id) + "," + ok
                    + "," + org.json.JSONObject.quote(code == null ? "" : code)
                    + "," + org.json.JSONObject.quote(msg == null ? "" : msg) + ")");
        }

        @JavascriptInterface
        public void openBioSettings() {
            ui.post(() -> {
                try {
                    Intent it;
                    // On R and later, opens enrolment pre-filtered to strong biometrics. Older
                    // versions, or a failed launch, fall back to security settings, and then to a
                    // toast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        it = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                        it.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                                androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG);
                    } else {
                        it = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                    }
                    startActivity(it);
                } catch (Exception e) {
                    try { startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)); }
                    catch (Exception e2) { toast("请到系统设置里录入指纹"); }
                }
            });
        }

        // --- 原生扫码 ---
        @JavascriptInterface
        public void scan(String title) {
            ui.post(() -> startScan(title, false));
        }

        /** 连续扫码：逐码回传 __scanStep */
        @JavascriptInterface
        public void scanContinuous(String title) {
            // The null title is replaced here, before startScan, so continuous scans get their own
            // default label.
            ui.post(() -> startScan(title != null ? title : "连续扫码", true));
        }

        @JavascriptInterface
        public void scanHint(String message, String line) {
            ScanActivity.hint(message, line);
        }

        /** JS 主动停止扫描：把扫描 Activity 关掉 */
        @JavascriptInterface
        public void stopScan() {
            ScanActivity.closeCurrent();
        }

        // --- 保存备份文件（系统创建文档界面）---
        @JavascriptInterface
        public void saveBackup(final String filename, final String content) {
            // Stores the content until the document picker returns. A second call before then
            // replaces the first content, and only one REQ_SAVE result follows each launch.
            ui.post(() -> {
                pendingSaveContent = content;
                try {
                    Intent it = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    it.addCategory(Intent.CATEGORY_OPENABLE);
                    it.setType("application/json");
                    it.putExtra(Intent.EXTRA_TITLE, filename);
                    startActivityForResult(it, REQ_SAVE);
                } catch (Exception e) {
                    pendingSaveContent = null;
                    js("__saved(false)");
                }
            });
        }

        // 原生异步 HTTP：JS 用 __nativeHttp(callbackId,ok,body) 接收
        @JavascriptInterface
        public void httpGet(final String callbackId, final String url) {
            // Both shortcuts and httpReq share one worker path. httpReq falls back to GET when the
            // method is null.
            request(callbackId, url, "GET", null, null);
        }

        @JavascriptInterface
        public void httpPost(final String callbackId, final String url,
                             final String headersJson, final String body) {
            request(callbackId, url, "POST", headersJson, body);
        }

        @JavascriptInterface
        public void httpReq(final String callbackId, final String method, final String url,
                            final String headersJson, final String body) {
            request(callbackId, url, method == null ? "GET" : method, headersJson, body);
        }

        @JavascriptInterface
        public void downloadUpdate(final String url, final String expectedMd5, final String version) {
            // Only https URLs are accepted. The check runs on the bridge thread before anything is
            // posted.
            if (url == null || !url.startsWith("https://")) {
                js("__apkState('error','下载地址不安全')");
                return;
            }
            ui.post(() -> {
                // Checked and set on the main thread, so two quick taps cannot start two
                // downloads. The second tap only shows a toast.
                if (apkBusy) { toast("正在下载，请稍候"); return; }
                apkBusy = true;
                final String exp = expectedMd5 == null ? "" : expectedMd5.trim();
                new Thread(() -> fetchApk(url, exp), "apk-dl").start();
            });
        }

        @JavascriptInterface
        public void openUrl(final String url) {
            // Non-https URLs are ignored without any callback to the page.
            if (url == null || !url.startsWith("https://")) return;
            ui.post(() -> {
                try {
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } catch (Exception e) { js("toast('没有可用的浏览器')"); }
            });
        }

        /**
         * Each call gets its own rate-http thread with 8-second connect and read timeouts. The
         * result arrives as __nativeHttp(callbackId, ok, text), where text is the body when ok is
         * true and an error label otherwise.
         */
        private void request(final String callbackId, final String url, final String method,
                             final String headersJson, final String body) {
            new Thread(() -> {
                String result = null;
                String error = "net";
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(8000);
                    c.setRequestMethod(method);
                    c.setRequestProperty("Accept", "application/json");
                    // URLs containing the named host get a browser-style User-Agent. Others get
                    // the app's own, and a second named host also gets a fixed Referer.
                    if (url.contains("kuaidi100.com")) {
                        // 快递100 使用浏览器 UA
                        c.setRequestProperty("User-Agent",
                                "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
                                + "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
                    } else {
                        c.setRequestProperty("User-Agent", "StockApp/2.9");
                    }
                    if (url.contains("pae.baidu.com")) {
                        // 百度股市通接口带上 Referer
                        c.setRequestProperty("Referer", "https://finance.baidu.com/");
                    }
                    // A length of 2 or less skips the empty object "{}" and empty strings. Invalid
                    // JSON is ignored. Headers given here are set last, so they replace the
                    // defaults above with the same name.
                    if (headersJson != null && headersJson.length() > 2) {
                        try {
                            org.json.JSONObject h = new org.json.JSONObject(headersJson);
                            java.util.Iterator<String> it = h.keys();
                            while (it.hasNext()) {
                                String k = it.next();
                                c.setRequestProperty(k, h.optString(k, ""));
                            }
                        } catch (Exception ignored) { }
                    }
                    // A body is written only for methods other than GET and HEAD. An empty body
                    // sends no output stream at all.
                    if (body != null && body.length() > 0 && !"GET".equalsIgnoreCase(method)
                            && !"HEAD".equalsIgnoreCase(method)) {
                        c.setDoOutput(true);
                        try (java.io.OutputStream os = c.getOutputStream()) {
                            os.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int code = c.getResponseCode();
                    // For the named host, 403, 429 and 503 become a successful reply carrying a
                    // rate-limit JSON message, not an HTTP error.
                    if ((code == 403 || code == 429 || code == 503)
                            && url.contains("kuaidi100.com")) {
                        // 快递100 被限流时返回结构化错误
                        result = "{\"status\":\"429\",\"message\":\"查询太频繁，请过几分钟再试\"}";
                    } else if (code >= 200 && code < 300) {
                        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                        try (java.io.InputStream is = c.getInputStream()) {
                            byte[] buf = new byte[8192]; int n;
                            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                        }
                        // Decoded as UTF-8 whatever charset the server declares.
                        result = new String(bo.toByteArray(), StandardCharsets.UTF_8);
                    } else {
                        error = "HTTP " + code;
                    }
                } catch (Exception e) {
                    error = e.getClass().getSimpleName();
                } finally {
                    if (c != null) c.disconnect();
                }
                final String r = result;
                final String err = error;
                // ok is true exactly when a body or the synthetic rate-limit text exists. For
                // example, a 404 sends false with "HTTP 404".
                ui.post(() -> js("window.__nativeHttp && __nativeHttp("
                        + org.json.JSONObject.quote(callbackId) + "," + (r != null)
                        + "," + org.json.JSONObject.quote(r == null ? err : r) + ")"));
            }, "rate-http").start();
        }
    }

    // ================= Back / Lifecycle =================

    @Override
    public void onBackPressed() {
        if (web == null) { super.onBackPressed(); return; }
        // 页面优先处理返回键；页面没有返回 true 才退出
        web.evaluateJavascript(
                "(function(){try{return window.__handleBack?window.__handleBack():false;}catch(e){return false;}})()",
                v -> { if (!"true".equals(v)) finish(); });
    }

    @Override
    protected void onDestroy() {
        // The print view and scan relay are released before the main WebView is destroyed and the
        // field set to null, so any later posts see null and do nothing.
        detachPrintWeb();
        ScanActivity.setRelay(null);
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}
