/*
 * Runs PlayActivity once under Robolectric against a StudioServer serving stubs/download, using
 * the link system property as a VIEW intent, or a launcher intent when the property is unset.
 * After waiting for the update check it prints the loaded page, the stored tester id and any
 * dialog. It also holds the screen and awaitUpdateCheck helpers that PlayActivityTest imports.
 */
package com.jalrinex.tianjinzaliujia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import studio.StudioServer;

/** The start (see README): launches PlayActivity against the stand-in servers and prints what the screen holds. */
@RunWith(RobolectricTestRunner.class)
public class PlayStart {
    @Test public void start() throws Exception {
        StudioServer server = StudioServer.start(Path.of("stubs/download"));
        try {
            String link = System.getProperty("link");
            Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
            awaitUpdateCheck();
            System.out.println("page: " + shadowOf(screen(activity)).getLastLoadedUrl());
            System.out.println("tester id: " + activity.getSharedPreferences("play-tester", 0).getString("id", "(none)"));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        } finally {
            server.stop();
        }
    }

    /**
     * Takes the first child of the content view, so it relies on the WebView being there; any
     * other view there causes a ClassCastException.
     */
    static WebView screen(PlayActivity activity) { return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    /** Waits for the website update check that onStart began, then shows its result. */
    static void awaitUpdateCheck() throws InterruptedException {
        // Finds the check by thread name and joins it; if no such thread is alive, this returns at
        // once. Idling afterwards runs the work the thread posted, such as showing a dialog.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("website-update-check")) thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
