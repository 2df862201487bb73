package dortanex.tech.dsp.presentation.ads;

import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class NetworkInterceptors {
    private NetworkInterceptors() {
    }

    /**
     * Logs each call's method, path and answer code.
     */
    public static final class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Only the path is logged, never the query, so query parameters stay out of logcat.
            Log.i("dortanex-dsp", request.method() + " " + request.url().encodedPath());
            // The response is returned untouched and only its code is read, so the body stays
            // unconsumed for the caller.
            Response response = chain.proceed(request);
            Log.i("dortanex-dsp", request.method() + " " + request.url().encodedPath() + " -> " + response.code());
            return response;
        }
    }

    /**
     * Which creative values are pages to load, and the settings an ad WebView runs with.
     */
    public static final class UrlPolicy {
        private UrlPolicy() {
        }

        /**
         * True for an http or https URL; markup and other schemes are not loaded as pages.
         */
        public static boolean isAllowedUrl(String url) {
            // Surrounding spaces are trimmed before parsing. Markup or a relative path parses to
            // null and is refused.
            return url != null && HttpUrl.parse(url.trim()) != null;
        }

        public static void applyTo(WebView webView) {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // Lets a video autoplay instead of waiting for a tap.
            settings.setMediaPlaybackRequiresUserGesture(false);
            // Pages cannot read local files through file URLs.
            settings.setAllowFileAccess(false);
        }
    }
}
