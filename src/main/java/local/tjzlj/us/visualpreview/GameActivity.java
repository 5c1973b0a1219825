/*
 * Hosts the game page from app assets in a full-screen WebView and passes device state into it.
 * onCreate sets up the window and WebView, then lets RewardAds and the subclass's
 * installRoomBridge attach to the view before index.html loads. Safe-area insets and keyboard
 * visibility reach the page through evaluateJavascript. The page may use the microphone only from
 * that page; a runtime request with code 41 is resolved in onRequestPermissionsResult. The back
 * key asks page script whether it handled the press.
 */
package local.tjzlj.us.visualpreview;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;

public abstract class GameActivity extends Activity {
    private WebView game;
    private final String microphone = Manifest.permission.RECORD_AUDIO;
    /**
     * Holds at most one page request while the system permission dialog is open.
     */
    private PermissionRequest pendingMic;
    /**
     * Last state sent to the page, so the CSS class is toggled only on a change.
     */
    private boolean keyboardVisible;
    /**
     * Rechecks the permission instead of reading the result array, then clears the pending request
     * whether it was granted or denied.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permission, int[] result) { super.onRequestPermissionsResult(code, permission, result); if (code == 41 && pendingMic != null) { if (checkSelfPermission(microphone) == PackageManager.PERMISSION_GRANTED) pendingMic.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}); else pendingMic.deny(); pendingMic = null; } }
    /**
     * Called again on each focus gain, because system bars can come back.
     */
    private void fullscreen() { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN); }
    /**
     * Bridges are added before loadUrl so they exist on the first load. Media may play without a
     * tap. On P and above, content extends into short-edge cutouts.
     */
    @Override public void onCreate(Bundle state) { super.onCreate(state); WindowManager.LayoutParams layout = getWindow().getAttributes(); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) layout.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES; getWindow().setAttributes(layout); fullscreen(); game = new WebView(this); game.getSettings().setJavaScriptEnabled(true); game.getSettings().setMediaPlaybackRequiresUserGesture(false); RewardAds.install(this, game); installRoomBridge(game); game.getSettings().setAllowContentAccess(false); game.getSettings().setDomStorageEnabled(true); game.getSettings().setUseWideViewPort(true);
        game.setOnApplyWindowInsetsListener((v, insets) -> { updateInsets(insets); return insets; });
        // Before R there is no IME inset, so a gap of more than 80 dp between the root height and
        // the visible frame's bottom counts as the keyboard. At density 2.75 that threshold is 220
        // px.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { Rect visible = new Rect(); game.getViewTreeObserver().addOnGlobalLayoutListener(() -> { View root = game.getRootView(); root.getWindowVisibleDisplayFrame(visible); updateKeyboard(root.getHeight() - visible.bottom > 80 * getResources().getDisplayMetrics().density); }); }
        // A request is denied unless it comes from a file origin, the current URL is the game page
        // and audio capture is among its resources. A second request while one is pending is
        // denied.
        game.setWebChromeClient(new WebChromeClient() { @Override public void onPermissionRequest(PermissionRequest request) { if (!"file".equals(request.getOrigin().getScheme()) || !"file:///android_asset/game/index.html".equals(game.getUrl()) || !Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) { request.deny(); return; } if (checkSelfPermission(microphone) == PackageManager.PERMISSION_GRANTED) { request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}); return; } if (pendingMic != null) { request.deny(); return; } pendingMic = request; requestPermissions(new String[]{microphone}, 41); } @Override public void onPermissionRequestCanceled(PermissionRequest request) { if (pendingMic == request) pendingMic = null; } });
        // Returning true blocks every navigation away from the page. Insets are sent again on
        // finish because earlier ones may arrive before the page's handler exists.
        game.setWebViewClient(new WebViewClient() { @Override public void onPageFinished(WebView view, String url) { updateInsets(view.getRootWindowInsets()); } @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; } });
        setContentView(game);
        game.loadUrl("file:///android_asset/game/index.html");
    }
    protected abstract void installRoomBridge(WebView game);
    /**
     * Below P the method returns at once: there is no cutout API, and the keyboard is tracked by
     * the layout listener instead.
     */
    private void updateInsets(WindowInsets insets) {
        if (insets == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) updateKeyboard(insets.isVisible(WindowInsets.Type.ime()));
        DisplayCutout cutout = insets.getDisplayCutout();
        // The order is left, right, top, bottom. With no cutout the array is all zeros, and
        // Arrays.toString gives a JavaScript array literal such as [0, 0, 0, 0].
        int[] safe = cutout == null ? new int[4] : new int[]{cutout.getSafeInsetLeft(), cutout.getSafeInsetRight(), cutout.getSafeInsetTop(), cutout.getSafeInsetBottom()};
        // Optional chaining makes the call a no-op if the page defines no handler.
        game.evaluateJavascript("window.androidInsets?.(" + Arrays.toString(safe) + ")", null);
    }
    private void updateKeyboard(boolean visible) {
        if (keyboardVisible == visible) return;
        keyboardVisible = visible;
        game.evaluateJavascript("document.documentElement.classList.toggle('android-keyboard-open'," + visible + ")", null);
    }
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) fullscreen(); }
    /**
     * The script returns true after closing the dialog, handling the room browser or pressing the
     * page's back button. Only the string "false" finishes the activity.
     */
    @Override public void onBackPressed() { game.evaluateJavascript("(function(){if(dialog.open){dialog.close();return true;}if(ZLJ_FREE_ROOM_BROWSER.handleBack()){home();return true;}if(page!=='home'){document.querySelector('#back').click();return true;}return false;})()", value -> { if ("false".equals(value)) finish(); }); }
}
