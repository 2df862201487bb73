/*
 * Methods exposed to the web page's JavaScript that report video completion, progress against
 * duration, start and errors.
 */
package dortanex.tech.dsp.presentation.ads;

import android.webkit.JavascriptInterface;

public interface VideoJsBridge {
    @JavascriptInterface
    void reportComplete();

    @JavascriptInterface
    void reportProgress(float progress, float duration);

    @JavascriptInterface
    void reportVideoStarted();

    @JavascriptInterface
    void reportError(String message);
}
