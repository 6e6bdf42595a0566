/*
 * Drives MainActivity's JavaScript bridge under Robolectric through a fresh Page and checks what
 * comes back. Results are either the JS string sent to the WebView or the intent the activity
 * started. The areas covered are fingerprint prompts and checks, the enrolment settings, saving a
 * backup, native HTTP calls, the self-update download and install, link handling, native alert and
 * confirm dialogs, and the back key. Each test calls a bridge method, runs the main looper or
 * feeds an activity result, then compares the exact callback text. Network tests start a local
 * HttpServer or HttpsServer and stop it in finally.
 */
package com.galravo.stock;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * JUnit makes a new test object per test method, so each test gets its own MainActivity and
     * bridge.
     */
    private final Page page = new Page();

    /**
     * Runs a check or verify request with an empty title and waits for the page's __bioCb
     * callback; check answers without a prompt.
     */
    private String bio(String id, String mode) throws Exception {
        page.bridge.bioReq(id, mode, "");
        return page.js("window.__bioCb");
    }

    @Test
    public void fingerprintCheckAndVerifyAnswerThePage() throws Exception {
        page.bridge.bioReq("v", "verify", "验证身份");
        // The prompt is only shown once the main looper has run, so the shadow has a session to
        // finish.
        page.idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(page.js("window.__bioCb").contains("\"v\",true,\"ok\""));
        page.bridge.bioReq("x", "verify", "验证身份");
        page.idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "取消");
        assertTrue(page.js("window.__bioCb").contains("\"x\",false,\"cancel\""));

        // With the default shadow state a check reports success and the message in the fourth
        // argument.
        assertEquals("window.__bioCb && __bioCb(\"c\",true,\"ok\",\"指纹可用\")", bio("c", "check"));
        ShadowBiometricManager manager = Shadow.extract(page.main.getSystemService(BiometricManager.class));
        // An enrolment error from the manager becomes the "noenroll" reason.
        manager.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        assertTrue(bio("c", "check").contains("\"c\",false,\"noenroll\""));
        manager.setAuthenticatorType(0);
        // With the error type reset and authentication impossible, the answer changes to "nohw".
        manager.setCanAuthenticate(false);
        assertTrue(bio("c", "check").contains("\"c\",false,\"nohw\""));
    }

    @Test
    public void fingerprintSettingsOpenEnrollForStrongBiometrics() {
        page.bridge.openBioSettings();
        page.idle();
        Intent it = shadowOf(page.main).getNextStartedActivity();
        assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, it.getAction());
        // The enrol intent must ask for strong biometrics, the class the verify prompt depends on.
        assertEquals(BiometricManager.Authenticators.BIOMETRIC_STRONG,
                it.getIntExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, 0));
    }

    @Test
    public void backupIsWrittenWhereTheUserPicksAndNotOnCancel() throws Exception {
        page.bridge.saveBackup("stock-backup-20261216.json", "[{\"code\":\"甲\",\"qty\":2}]");
        page.idle();
        // saveBackup only opens the document picker; the bytes are written once the picker
        // returns.
        Intent create = shadowOf(page.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("stock-backup-20261216.json", create.getStringExtra(Intent.EXTRA_TITLE));
        File out = new File(page.main.getCacheDir(), "picked.json");
        // Returning a file URI with RESULT_OK makes MainActivity write the JSON there and answer
        // __saved(true).
        shadowOf(page.main).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        assertEquals("__saved(true)", page.js("__saved"));
        assertEquals("[{\"code\":\"甲\",\"qty\":2}]", new String(Files.readAllBytes(out.toPath()), UTF_8));

        page.bridge.saveBackup("stock-backup-20261216.json", "[]");
        page.idle();
        // A cancelled picker writes nothing and answers __saved(false).
        shadowOf(page.main).receiveResult(shadowOf(page.main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("__saved(false)", page.js("__saved"));
    }

    @Test
    public void nativeHttpAnswersWithTheBodyOrTheError() throws Exception {
        // Port 0 lets the OS pick a free port; the real one is read back for base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Echoes the method, the X-Token header and the body, so each assertion shows what the
            // bridge actually sent.
            byte[] body = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Token") + " "
                    + new String(ex.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            // Only the /fail path answers 500; every other path answers 200 with the echo.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/fail") ? 500 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            page.bridge.httpGet("g", base + "/items");
            // A GET carries no X-Token and no body, so the echo is "GET null " and the callback's
            // ok flag is true.
            assertEquals("window.__nativeHttp && __nativeHttp(\"g\",true,\"GET null \")", page.js("window.__nativeHttp"));
            // Headers go over as a JSON object string, and the body's UTF-8 text arrives intact.
            page.bridge.httpPost("p", base + "/items", "{\"X-Token\":\"t1\"}", "甲=1");
            assertTrue(page.js("window.__nativeHttp").endsWith("(\"p\",true,\"POST t1 甲=1\")"));
            page.bridge.httpReq("f", "PUT", base + "/fail", "{}", "x");
            // A non-2xx status is reported as false with "HTTP 500" rather than the echoed body.
            assertTrue(page.js("window.__nativeHttp").endsWith("(\"f\",false,\"HTTP 500\")"));
        } finally {
            server.stop(0);
        }
    }

    /** An https server on 127.0.0.1 with a key made by keytool, trusted by this test alone. */
    private static SSLContext testTls() throws Exception {
        File store = File.createTempFile("stock", ".p12");
        // The temp file is deleted so that keytool creates the keystore itself instead of finding
        // an empty file at that path.
        store.delete();
        char[] pass = "secret".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "test",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust managers come from the same keystore, so the self-signed key is trusted only
        // through this context.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls;
    }

    @Test
    public void selfUpdateChecksTheDownloadThenAsksPermissionAndInstalls() throws Exception {
        // A plain http address is refused before any connection, with an error state.
        page.bridge.downloadUpdate("http://127.0.0.1/stock.apk", "", "3.0");
        assertEquals("__apkState('error','下载地址不安全')", page.js("__apkState"));

        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        // A zip with an AndroidManifest.xml entry is served as the package; the HTML served on
        // other paths is what the not-a-package check must reject.
        try (ZipOutputStream zip = new ZipOutputStream(apk)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[4096]);
        }
        byte[] bytes = apk.toByteArray();
        // %032x keeps leading zeros, so the hex MD5 is always 32 characters.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        SSLContext tls = testTls();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getPath().equals("/stock.apk") ? bytes : "<html>".getBytes(UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        SSLSocketFactory systemTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        // HttpsURLConnection's default factory is swapped for the test context, so the download
        // trusts the local server; it is restored in finally.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        String base = "https://127.0.0.1:" + server.getAddress().getPort();
        try {
            page.bridge.downloadUpdate(base + "/page.html", "", "3.0");
            assertEquals("__apkState('error',\"下载到的不是安装包\")", page.js("__apkState"));
            // A checksum that doesn't match the served bytes fails with a retry message.
            page.bridge.downloadUpdate(base + "/stock.apk", "00000000000000000000000000000000", "3.0");
            assertEquals("__apkState('error',\"安装包校验失败，请重试\")", page.js("__apkState"));

            // The uppercase checksum is accepted, so the comparison ignores case.
            page.bridge.downloadUpdate(base + "/stock.apk", md5.toUpperCase(), "3.0");
            // Gathers every JS sent up to the next __apkState, including the progress calls.
            List<String> sent = page.sent("__apkState");
            // The final progress call reports 100 with received and total both equal to the
            // package size.
            assertTrue(sent.contains("__apkProgress(100," + bytes.length + "," + bytes.length + ")"));
            assertEquals("__apkState('perm','')", sent.get(sent.size() - 1));
            assertTrue(new File(page.main.getCacheDir(), "update.apk").exists());
            // Without install permission, MainActivity opens the unknown-sources screen for its
            // own package and reports the 'perm' state.
            Intent ask = shadowOf(page.main).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
            assertEquals("package:com.galravo.stock", ask.getDataString());

            shadowOf(page.main.getPackageManager()).setCanRequestPackageInstalls(true);
            // Once installs are allowed, returning from that screen reports 'ready' and starts the
            // installer.
            shadowOf(page.main).receiveResult(ask, Activity.RESULT_OK, null);
            assertEquals("__apkState('ready','')", page.js("__apkState"));
            Intent install = shadowOf(page.main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The installer gets a FileProvider content URI, not a file path, for update.apk in
            // the cache.
            assertTrue(install.getDataString().startsWith("content://com.galravo.stock.fileprovider/"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(systemTls);
            server.stop(0);
        }
    }

    /**
     * Passes a main-frame GET with a gesture to the WebViewClient; true means the WebView will not
     * load the URL itself.
     */
    private boolean blocked(String url) {
        return shadowOf(page.web).getWebViewClient().shouldOverrideUrlLoading(page.web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void onlyOwnPagesLoadAndHttpsLinksGoToTheBrowser() {
        assertFalse(blocked("file:///android_asset/stock-app.html"));
        // Bundled asset pages load in the WebView; any https page is kept out of it.
        assertTrue(blocked("https://example.com/"));

        page.bridge.openUrl("https://example.com/update");
        page.idle();
        Intent view = shadowOf(page.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/update", view.getDataString());
        page.bridge.openUrl("http://example.com/update");
        page.idle();
        // An http link starts nothing; only https links are passed to the browser.
        assertNull(shadowOf(page.main).getNextStartedActivity());
    }

    @Test
    public void alertAndConfirmShowNativeDialogs() {
        boolean[] confirmed = {false};
        // confirmed[0] receives whatever the dialog reports to the JsResult.
        JsResult alerted = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(shadowOf(page.web).getWebChromeClient().onJsAlert(page.web, "", "不是有效的备份文件", alerted));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("不是有效的备份文件", shadowOf(alert).getMessage().toString());
        // Clicking OK on the alert must confirm the result, or the page would stay blocked on
        // alert().
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.idle();
        assertTrue(confirmed[0]);

        JsResult asked = new JsResult(r -> { });
        assertTrue(shadowOf(page.web).getWebChromeClient().onJsConfirm(page.web, "", "替换当前库存？", asked));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        page.idle();
        // The negative button cancels the confirm, so the page's confirm() returns false.
        assertTrue(shadowOf(asked).wasCancelled());
    }

    /**
     * Sends a full back press, then answers the evaluateJavascript call MainActivity made with the
     * page's reply.
     */
    private void pressBack(String pageAnswer) {
        page.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        page.idle();
        shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void backKeyAsksThePageFirst() {
        // "true" means the page handled back itself, so the activity stays; "false" lets it
        // finish.
        pressBack("true");
        assertFalse(page.main.isFinishing());
        pressBack("false");
        assertTrue(page.main.isFinishing());
    }
}
