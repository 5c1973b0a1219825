/*
 * Empty hook that GameActivity calls before installing the room bridge.
 */
package local.tjzlj.us.visualpreview;

import android.app.Activity;
import android.webkit.WebView;

public final class RewardAds {
    public static void install(Activity activity, WebView view) {}
}
