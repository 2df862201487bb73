/*
 * Static helpers for ad views: preparing a WebView with the shared URL policy settings, opening
 * links in another app, and converting dp to pixels.
 */
package dortanex.tech.dsp.presentation.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;

import dortanex.tech.dsp.presentation.ads.NetworkInterceptors;

public final class ViewHelpers {
    private ViewHelpers() {
    }

    public static final class WebViewSetup {
        private WebViewSetup() {
        }

        public static void configure(WebView webView) {
            NetworkInterceptors.UrlPolicy.applyTo(webView);
            // A transparent background lets whatever is behind the WebView show through where the
            // page draws nothing.
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
        }
    }

    public static final class DeviceUtils {
        private DeviceUtils() {
        }

        /**
         * Opens the URL in the app that handles it. True when one was started, so the WebView
         * does not load the URL itself.
         */
        public static boolean openUrl(Context context, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                // Starting an activity from a context that is not an Activity needs a new task,
                // which this flag asks for.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                // No app handles the URL, so the caller may load it itself.
                return false;
            }
        }

        public static int dpToPx(int dp, float density) {
            // The result is truncated: 10 dp at density 1.5 is 15 px, while 3 dp at 1.33 is 3.99,
            // which gives 3.
            return (int) (dp * density);
        }
    }
}
