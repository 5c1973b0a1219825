/*
 * Runs the game screen on top of GameActivity and adds a device key, invite links, an update
 * prompt and a JavaScript bridge for room requests. onCreate makes and stores the key, and stores
 * any invite from the launch intent, before the parent builds the WebView and calls
 * installRoomBridge. onStart reads a version manifest on a background thread. Both its result and
 * onResume go through showWebsiteUpdate, which only shows a dialog while the activity is resumed.
 * Page script calls Bridge.request, which queues send on a single-thread executor and posts the
 * reply back through window.androidRoomReply.
 */
package com.jalrinex.tianjinzaliujia;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import local.tjzlj.us.visualpreview.GameActivity;

import org.json.JSONObject;

public final class PlayActivity extends GameActivity {
    /**
     * Because the executor has one thread, room requests run one at a time in the order the page
     * sends them. onDestroy shuts it down.
     */
    private SharedPreferences storage; private WebView game; private final ExecutorService requests = Executors.newSingleThreadExecutor();
    /**
     * The dialog appears only when availableVersion is above promptedVersion. For example, if a
     * check finds 12 and nothing was prompted yet (0), the dialog shows and promptedVersion
     * becomes 12, so a later check that finds 12 again stays silent. checkingUpdate stops a second
     * check from starting while one is still running.
     */
    private static final String DOWNLOAD_PAGE = "https://download.studio.example/download/"; private int availableVersion; private int promptedVersion; private boolean resumed; private boolean checkingUpdate;
    /**
     * The key is made only once: 32 random bytes, each written as two lowercase hex digits, giving
     * 64 characters. The & 0xff keeps negative bytes from sign-extending, so -1 becomes "ff".
     * commit writes synchronously, and a failed write stops start-up. accept runs before
     * super.onCreate so the invite is stored before the page first loads.
     */
    @Override public void onCreate(Bundle state) { storage = getSharedPreferences("play-tester", MODE_PRIVATE); if (!storage.contains("key")) { byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes); StringBuilder key = new StringBuilder(); for (byte b : bytes) key.append(String.format(Locale.ROOT, "%02x", b & 0xff)); if (!storage.edit().putString("key", key.toString()).commit()) throw new IllegalStateException("无法保存设备身份"); } accept(getIntent()); super.onCreate(state); }
    /**
     * Any failure leaves found at 0, so no prompt appears. Only a manifest version greater than
     * the installed versionCode counts. The result is applied on the UI thread.
     */
    @Override protected void onStart() { super.onStart(); if (checkingUpdate) return; checkingUpdate = true; new Thread(() -> { int found = 0; try { int current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; int latest = readWebsiteVersion(); if (latest > current) found = latest; } catch (Exception ignored) {} int foundVersion = found; runOnUiThread(() -> { checkingUpdate = false; availableVersion = foundVersion; showWebsiteUpdate(); }); }, "website-update-check").start(); }
    /**
     * Redirects are not followed, so a 301 or any other non-200 status yields 0. Bodies over 4096
     * bytes also yield 0, as does a packageName that doesn't match. A missing versionCode throws,
     * and onStart treats that as 0.
     */
    private int readWebsiteVersion() throws Exception { HttpsURLConnection con = (HttpsURLConnection) new URL(DOWNLOAD_PAGE + "website-beta.json").openConnection(); try { con.setInstanceFollowRedirects(false); con.setUseCaches(false); con.setConnectTimeout(4500); con.setReadTimeout(4500); if (con.getResponseCode() != 200) return 0; try (InputStream input = con.getInputStream()) { ByteArrayOutputStream body = new ByteArrayOutputStream(); byte[] chunk = new byte[512]; for (int count; (count = input.read(chunk)) != -1;) { if (body.size() + count > 4096) return 0; body.write(chunk, 0, count); } JSONObject manifest = new JSONObject(body.toString("UTF-8")); if (!"com.jalrinex.tianjinzaliujia".equals(manifest.optString("packageName"))) return 0; return manifest.getInt("versionCode"); } } finally { con.disconnect(); } }
    @Override protected void onResume() { super.onResume(); resumed = true; showWebsiteUpdate(); }
    @Override protected void onPause() { resumed = false; super.onPause(); }
    private void showWebsiteUpdate() { if (!resumed || isFinishing() || isDestroyed() || availableVersion <= promptedVersion) return; promptedVersion = availableVersion; new AlertDialog.Builder(this).setTitle("发现新版本").setMessage("官网内测 " + availableVersion + " 版已发布。下载后点“更新”，会保留你的角色。").setNegativeButton("稍后", null).setPositiveButton("去更新", (dialog, ignored) -> { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_PAGE))); } catch (android.content.ActivityNotFoundException exc) { new AlertDialog.Builder(this).setTitle("官网下载地址").setMessage(DOWNLOAD_PAGE).setPositiveButton("知道了", null).show(); } }).show(); }
    /**
     * The link must equal ORIGIN + "/invite" once its fragment is dropped, so any query string
     * makes it fail. The value comes from the fragment, or else from the "play_invite" extra. It
     * must be 97 characters: 32 hex, a dot, then 64 hex. The first 32 are stored as "id" and the
     * part after the dot (from index 33) as "invite".
     */
    private void accept(Intent data) { Uri link = data.getData(); if (link == null || !(PlayEnv.ORIGIN + "/invite").equals(link.buildUpon().fragment(null).build().toString())) return; String value = link.getFragment(); if (value == null) value = data.getStringExtra("play_invite"); if (value != null && value.matches("[a-f0-9]{32}\\.[a-f0-9]{64}")) storage.edit().putString("id", value.substring(0, 32)).putString("invite", value.substring(33)).commit(); }
    /**
     * Reloading makes the page start over with the newly stored invite.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); accept(intent); game.reload(); }
    /**
     * GameActivity calls this before loading the page, so the page sees AndroidRoom from its first
     * load.
     */
    @Override protected void installRoomBridge(WebView view) { game = view; WebView.setWebContentsDebuggingEnabled(false); game.addJavascriptInterface(new Bridge(), "AndroidRoom"); }
    /**
     * Returns {"result": …} taken from a 200 response, and otherwise the server's body unchanged.
     */
    private JSONObject send(JSONObject outgoing) throws Exception {
        // With no invite stored, the X-Test-Invite header is left out.
        String tester = storage.getString("id", ""); String invite = storage.getString("invite", null);
        HttpsURLConnection request = (HttpsURLConnection) new URL(PlayEnv.ORIGIN + "/room").openConnection();
        // outgoing must hold "action" and "params" strings, with params itself JSON text, or this
        // throws. Responses over 1 << 20 bytes (1 MiB) throw. After a 200, the invite is removed
        // only if it is still the one sent, so an invite stored by accept in the meantime is kept.
        try { request.setInstanceFollowRedirects(false); request.setConnectTimeout(4000); request.setReadTimeout(8000); request.setRequestMethod("POST"); request.setDoOutput(true); request.setRequestProperty("Content-Type", "application/json"); request.setRequestProperty("Authorization", "Bearer " + storage.getString("key", "")); request.setRequestProperty("X-Game-Channel", "website-beta"); request.setRequestProperty("X-Tester-Id", tester); if (invite != null) request.setRequestProperty("X-Test-Invite", invite); JSONObject payload = new JSONObject().put("action", outgoing.getString("action")).put("params", new JSONObject(outgoing.getString("params"))); try (OutputStream output = request.getOutputStream()) { output.write(payload.toString().getBytes(StandardCharsets.UTF_8)); } int status = request.getResponseCode(); try (InputStream input = status == 200 ? request.getInputStream() : request.getErrorStream()) { ByteArrayOutputStream body = new ByteArrayOutputStream(); byte[] chunk = new byte[4096]; for (int count; (count = input.read(chunk)) != -1;) { if (body.size() + count > 1 << 20) throw new IOException(); body.write(chunk, 0, count); } JSONObject received = new JSONObject(body.toString("UTF-8")); if (status == 200 && invite != null && invite.equals(storage.getString("invite", null))) storage.edit().remove("invite").commit(); return status == 200 ? new JSONObject().put("result", received.getJSONObject("result")) : received; } }
        finally { request.disconnect(); }
    }
    @Override public void onDestroy() { requests.shutdownNow(); super.onDestroy(); }
    /**
     * Requests with raw over 16 << 10 (16384) characters, or a callback that isn't 1 to 14 digits,
     * are dropped with no reply. Any failure in send produces a fixed error message.
     * JSONObject.quote turns both arguments into JavaScript string literals, and the reply runs on
     * the WebView's thread unless the activity is destroyed.
     */
    public final class Bridge { @JavascriptInterface public void request(String callback, String raw) { if (raw.length() > 16 << 10 || !callback.matches("[0-9]{1,14}")) return; requests.execute(() -> { final JSONObject result; try { result = send(new JSONObject(raw)); } catch (Exception ignored) { JSONObject failure = new JSONObject(); try { failure.put("error", "未连上约战测试服，请检查网络后重试"); } catch (Exception ignoredError) {} String script = "window.androidRoomReply(" + JSONObject.quote(callback) + "," + JSONObject.quote(failure.toString()) + ")"; game.post(() -> { if (!isDestroyed()) game.evaluateJavascript(script, null); }); return; } String script = "window.androidRoomReply(" + JSONObject.quote(callback) + "," + JSONObject.quote(result.toString()) + ")"; game.post(() -> { if (!isDestroyed()) game.evaluateJavascript(script, null); }); }); } }
}
