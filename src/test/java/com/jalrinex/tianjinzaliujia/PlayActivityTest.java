/*
 * Robolectric tests that drive PlayActivity through launches, new intents, back presses,
 * permission requests, window insets and bridge calls, then check its stored preferences, WebView
 * state, dialogs and evaluated scripts. Before each test a fresh StudioServer starts over a new
 * temporary download folder, and after the test it is stopped. The ScriptLog shadow records every
 * evaluateJavascript call in one static list, which is cleared per test so script assertions see
 * only that test's calls. Update tests write a version file before launching and wait for the
 * background check thread. Room tests call the Bridge directly and poll the main looper until a
 * reply script appears.
 */
package com.jalrinex.tianjinzaliujia;

import static com.jalrinex.tianjinzaliujia.PlayStart.awaitUpdateCheck;
import static com.jalrinex.tianjinzaliujia.PlayStart.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import studio.StudioServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayActivityTest.ScriptLog.class)
public class PlayActivityTest {
    /**
     * ID and OTHER are 32 hex digits and INVITE is ID twice (64 hex digits), matching the forms
     * StudioServer accepts for the X-Tester-Id and X-Test-Invite headers. REPLY is the prefix of
     * bridge answer scripts: replies() filters on it and room() strips it off.
     */
    static final String ID = "0123456789abcdef0123456789abcdef", OTHER = "fedcba9876543210fedcba9876543210", INVITE = ID + ID, ORIGIN = "https://playtest.studio.example/invite", REPLY = "window.androidRoomReply(";
    /**
     * A new temporary folder for each test; launchWithWebsiteVersion writes website-beta.json into
     * it for the server to serve.
     */
    private Path downloads;
    private StudioServer server;

    /** Keeps every script the screen evaluates, in order. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * Static because Robolectric creates a shadow per WebView and tests read the log without
         * holding one. It is therefore shared by all WebViews and must be cleared in startServer,
         * or replies() counts would include earlier tests' scripts.
         */
        static final List<String> scripts = new ArrayList<>();
        /**
         * Records the script, then delegates, so ShadowWebView still keeps the last callback that
         * backFinishesOnlyWhenThePageAnswersFalse reads back.
         */
        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) { scripts.add(script); super.evaluateJavascript(script, callback); }
    }

    @Before public void startServer() throws Exception { downloads = Files.createTempDirectory("download"); server = StudioServer.start(downloads); ScriptLog.scripts.clear(); }
    @After public void stopServer() { server.stop(); }

    /**
     * Opens the same preference file the activity is expected to write ("play-tester"); mode 0 is
     * MODE_PRIVATE.
     */
    static SharedPreferences stored() { return RuntimeEnvironment.getApplication().getSharedPreferences("play-tester", 0); }
    /**
     * setup() takes the activity through create, start and resume. Every call builds a new
     * activity, but all of them share the stored preferences.
     */
    static ActivityController<PlayActivity> launch(String link) { return Robolectric.buildActivity(PlayActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup(); }
    /**
     * Runs tasks queued on the main looper, such as work posted by dialog clicks or by background
     * threads.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Launched with no intent data: the test expects the bundled asset page, JavaScript on, the
     * AndroidRoom bridge, every URL load overridden, short-edge cutout mode and immersive flags.
     * It also expects a 64-hex-digit key to be generated once and kept across launches.
     */
    @Test public void launchOpensThePageFullScreenAndKeepsTheKey() {
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class).setup().get();
        WebView screen = screen(activity);
        assertEquals("file:///android_asset/game/index.html", shadowOf(screen).getLastLoadedUrl());
        assertTrue(screen.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(screen).getJavascriptInterface("AndroidRoom") instanceof PlayActivity.Bridge);
        // A null request still gives true, so the override does not depend on the request's
        // contents.
        assertTrue(shadowOf(screen).getWebViewClient().shouldOverrideUrlLoading(screen, (android.webkit.WebResourceRequest) null));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        View decor = activity.getWindow().getDecorView();
        // Clearing the flags first proves that onWindowFocusChanged sets them, instead of them
        // being left over from setup.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Masked so that any other flags the activity adds don't affect the check.
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
        String key = stored().getString("key", "");
        assertTrue(key.matches("[0-9a-f]{64}"));
        // A second launch must reuse the stored key rather than make a new one.
        launch(ORIGIN);
        assertEquals(key, stored().getString("key", ""));
    }

    @Test public void inviteLinksStoreOnlyGoodValues() {
        launch(ORIGIN + "#" + ID + "." + INVITE);
        assertEquals(ID, stored().getString("id", null));
        assertEquals(INVITE, stored().getString("invite", null));
        // Each bad link (extra query, extra path slash, other host) carries OTHER as its id. The
        // id still being ID afterwards shows that none of them were stored.
        for (String bad : new String[]{ORIGIN + "?x=1#", ORIGIN + "/#", "https://elsewhere.example/invite#"}) launch(bad + OTHER + "." + INVITE);
        // The right origin, but the second part is only 32 hex digits, so the pair is rejected.
        launch(ORIGIN + "#" + OTHER + "." + ID);
        assertEquals(ID, stored().getString("id", null));
        ActivityController<PlayActivity> running = launch(ORIGIN);
        // No fragment, so the play_invite extra is used, and the id becomes OTHER.
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN)).putExtra("play_invite", OTHER + "." + INVITE));
        assertEquals(OTHER, stored().getString("id", null));
        // With both a fragment and the extra present, the fragment wins and ID is stored again.
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + "#" + ID + "." + INVITE)).putExtra("play_invite", OTHER + "." + INVITE));
        assertEquals(ID, stored().getString("id", null));
        // Two reloads, one for each newIntent call above.
        assertEquals(2, shadowOf(screen(running.get())).getReloadInvocations());
    }

    /**
     * Back defers to the page: the evaluated script's result "true" keeps the activity open, and
     * "false" finishes it.
     */
    @Test public void backFinishesOnlyWhenThePageAnswersFalse() {
        PlayActivity activity = launch(ORIGIN).get();
        activity.onBackPressed();
        shadowOf(screen(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(screen(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    /**
     * A fake request that always asks for audio capture and records the chrome client's answer;
     * answer stays null until grant or deny is called.
     */
    static final class Mic extends PermissionRequest {
        final Uri origin; String answer;
        Mic(String origin) { this.origin = Uri.parse(origin); }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { answer = "grant"; }
        @Override public void deny() { answer = "deny"; }
    }

    /**
     * Trace: the foreign origin is denied at once. The first bundled request waits on a runtime
     * permission request with code 41, and the second, arriving while that is pending, is denied.
     * After the permission is granted, the result grants the first request, and a later request is
     * granted at once. After the permission is revoked, a request waits and is denied when the
     * result arrives.
     */
    @Test public void microphoneIsAskedOnceAndOnlyForTheBundledPage() {
        PlayActivity activity = launch(ORIGIN).get();
        WebChromeClient chrome = shadowOf(screen(activity)).getWebChromeClient();
        Mic foreign = new Mic("https://elsewhere.example/"), first = new Mic("file:///"), second = new Mic("file:///"), held = new Mic("file:///"), refused = new Mic("file:///");
        chrome.onPermissionRequest(foreign);
        chrome.onPermissionRequest(first);
        chrome.onPermissionRequest(second);
        assertEquals("deny", foreign.answer);
        assertEquals("deny", second.answer);
        assertEquals(41, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The empty arrays mean these checks pass only if the outcome follows the permission state
        // set through the shadow application.
        activity.onRequestPermissionsResult(41, new String[0], new int[0]);
        assertEquals("grant", first.answer);
        chrome.onPermissionRequest(held);
        assertEquals("grant", held.answer);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        chrome.onPermissionRequest(refused);
        activity.onRequestPermissionsResult(41, new String[0], new int[0]);
        assertEquals("deny", refused.answer);
    }

    @Test public void insetsAndKeyboardChangesReachThePage() {
        WebView screen = screen(launch(ORIGIN).get());
        // Insets.of takes left, top, right, bottom, so this is left 1, top 3, right 2, bottom 4.
        // The page receives [1, 2, 3, 4], which is left, right, top, bottom.
        DisplayCutout cutout = new DisplayCutout(Insets.of(1, 3, 2, 4), null, null, null, null);
        // Drops the scripts produced during launch so only the three dispatches below are
        // compared.
        ScriptLog.scripts.clear();
        for (boolean keyboard : new boolean[]{true, true, false}) screen.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).setVisible(WindowInsets.Type.ime(), keyboard).build());
        String insets = "window.androidInsets?.([1, 2, 3, 4])", toggle = "document.documentElement.classList.toggle('android-keyboard-open',";
        // Insets are sent on every dispatch, but the keyboard class is toggled only when
        // visibility changes: on the first true and then on false, each time before the insets
        // call.
        assertEquals(List.of(toggle + "true)", insets, insets, toggle + "false)", insets), ScriptLog.scripts);
    }

    /**
     * The file must be written before launch, because the update check starts during launch and
     * reads it from the server. Version 1 gives no dialog, while 2 and 7 prompt, as the tests
     * below expect.
     */
    private ActivityController<PlayActivity> launchWithWebsiteVersion(int versionCode) throws Exception {
        Files.writeString(downloads.resolve("website-beta.json"), "{\"packageName\": \"com.jalrinex.tianjinzaliujia\", \"versionCode\": " + versionCode + "}");
        ActivityController<PlayActivity> launched = launch(ORIGIN);
        awaitUpdateCheck();
        return launched;
    }

    @Test public void newerWebsiteVersionPromptsOnceAndOpensTheDownloadPage() throws Exception {
        ActivityController<PlayActivity> launched = launchWithWebsiteVersion(7);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("官网内测 7 版"));
        // A full stop/restart runs onStart again and so another check. The dialog count staying at
        // 1 shows the prompt is not repeated.
        launched.pause().stop().restart().start().resume();
        awaitUpdateCheck();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run before reading the started activity.
        idle();
        Intent opened = shadowOf(launched.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://download.studio.example/download/"), opened.getData());
    }

    @Test public void downloadAddressIsShownWhenNoBrowserAnswers() throws Exception {
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent, which stands for having no browser. The address is then expected in
        // a new dialog.
        shadowOf(launchWithWebsiteVersion(2).get().getApplication()).checkActivities(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://download.studio.example/download/", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test public void sameWebsiteVersionShowsNothing() throws Exception {
        launchWithWebsiteVersion(1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    static List<String> replies() { return ScriptLog.scripts.stream().filter(script -> script.startsWith(REPLY)).collect(Collectors.toList()); }

    /** Sends one request through the installed bridge and returns [callback, reply]. */
    private static JSONArray room(PlayActivity activity, String callback, String action) throws Exception {
        // Counts the existing replies first, so the new reply can be found even when earlier ones
        // are logged.
        int before = replies().size();
        ((PlayActivity.Bridge) shadowOf(screen(activity)).getJavascriptInterface("AndroidRoom")).request(callback, new JSONObject().put("action", action).put("params", "{\"name\": \"一号桌\"}").toString());
        // The reply arrives asynchronously, so this idles the main looper every 20 ms for up to 20
        // s. If it times out, get(before) below throws IndexOutOfBoundsException.
        for (long end = System.currentTimeMillis() + 20000; replies().size() == before && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
        String script = replies().get(before);
        // Cuts off the prefix and the closing parenthesis and wraps the argument list in brackets,
        // so the two arguments parse as a JSON array: the callback id and a JSON string answer.
        return new JSONArray("[" + script.substring(REPLY.length(), script.length() - 1) + "]");
    }

    /**
     * The first request carries the invite, so the server registers the device key for ID and
     * seats ID in the new room. The invite is then dropped from preferences. The second request
     * succeeds on the key the server remembered for ID, and lists that room.
     */
    @Test public void roomRequestsCarryTheInviteOnceThenTheRegisteredTester() throws Exception {
        PlayActivity activity = launch(ORIGIN + "#" + ID + "." + INVITE).get();
        JSONArray created = room(activity, "12", "create");
        assertEquals("12", created.getString(0));
        JSONObject room = new JSONObject(created.getString(1)).getJSONObject("result").getJSONObject("room");
        assertEquals(ID, room.getJSONArray("players").getString(0));
        assertFalse(stored().contains("invite"));
        JSONArray rooms = new JSONObject(room(activity, "13", "rooms").getString(1)).getJSONObject("result").getJSONArray("rooms");
        assertEquals(room.getInt("id"), rooms.getJSONObject(0).getInt("id"));
    }

    @Test public void roomRequestsWithoutInviteOrServerReturnTheError() throws Exception {
        PlayActivity activity = launch(ORIGIN).get();
        PlayActivity.Bridge bridge = (PlayActivity.Bridge) shadowOf(screen(activity)).getJavascriptInterface("AndroidRoom");
        // A non-numeric callback id and, below, a 16384-space params value; neither gets a reply,
        // as the count check after the next call shows.
        bridge.request("callback", "{\"action\": \"rooms\", \"params\": \"{}\"}");
        bridge.request("1", "{\"action\": \"rooms\", \"params\": \"" + " ".repeat(16384) + "\"}");
        // The expected error text equals the one StudioServer sends with status 403.
        assertEquals("{\"error\":\"请先打开内测邀请链接\"}", room(activity, "2", "rooms").getString(1));
        // Only the reply to request "2" exists, so the two earlier requests produced none.
        assertEquals(1, replies().size());
        // Stopping the server makes the next request fail to connect, which gives the network
        // error message.
        server.stop();
        assertEquals("未连上约战测试服，请检查网络后重试", new JSONObject(room(activity, "3", "rooms").getString(1)).getString("error"));
    }
}
