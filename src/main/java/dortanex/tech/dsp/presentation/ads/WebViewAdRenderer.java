/*
 * Builds and shows an ad creative inside a WebView, and loadAd must run before showAd. loadAd
 * reads the player.html template through a static cache, then on the UI thread creates the
 * WebView. It either attaches the URL-override client and reports the creative loaded at once, or,
 * for video, wires the JavaScript bridge and loads the template, with completion coming through
 * MainThreadCallback. showAd loads the markup as a URL when the policy allows it, or for banners
 * wraps it in generated HTML.
 */
package dortanex.tech.dsp.presentation.ads;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import dortanex.tech.dsp.AdResponse;
import dortanex.tech.dsp.AdWebViewClient;

/**
 * WebViewAdRenderer - обертка вокруг WebView для показа рекламного креатива
 */


public final class WebViewAdRenderer {

    private VideoJsBridge adListener;

    private WebView webView;

    public final AdResponse adResponse;
    public final String placementId;

    /**
     * This cache is shared by all renderers and stays null until a read of player.html completes,
     * so a failed read is tried again on the next load.
     */
    private static String playerHtmlCache;

    public WebViewAdRenderer(AdResponse adResponse, String placementId) {
        this.adResponse = adResponse;
        this.placementId = placementId;
    }

    public static VideoJsBridge adListenerOf(WebViewAdRenderer renderer) {
        return renderer.adListener;
    }

    public static WebView webViewOf(WebViewAdRenderer renderer) {
        return renderer.webView;
    }

    public void showAd() {
        String url = adResponse.getMarkup();
        // Returns silently if loadAd has not yet created the WebView or the response has no
        // markup.
        if (webView == null || url == null) return;

        if (NetworkInterceptors.UrlPolicy.isAllowedUrl(url)) {
            webView.loadUrl(adResponse.getMarkup());
        } else {
            // Markup that fails the URL policy is shown only for the banner type, and other types
            // leave the WebView untouched.
            if (adResponse.getType().equals("banner")) {
                String adData = buildHtml(adResponse, url);
                webView.loadDataWithBaseURL("https://ads.example/ad", adData, "text/html", null, null);
            }
        }
    }

    private static String buildResizeScript(int width, int height, boolean fillParent) {
        // Without fillParent, this script clamps the adContainer div to the smaller of its
        // declared size and the body size, both on load and on every resize.
        String resizeJS = "(function(){var containerWidth = " + width + ";var containerHeight = " + height + ";var container = document.getElementById('adContainer');function handleResize() {   var bodyWidth = document.body.clientWidth;   var bodyHeight = document.body.clientHeight;   container.style.width = Math.min(containerWidth, bodyWidth);   container.style.height = Math.min(containerHeight, bodyHeight);}window.addEventListener('resize', handleResize);handleResize();})();";
        return (fillParent)
                ? ""
                : ("<script>" + resizeJS + "</script>");
    }

    public WebView getWebView() {
        return webView;
    }

    public void setAdListener(VideoJsBridge adListener) {
        this.adListener = adListener;
    }

    public void loadAd(Activity activity, CreativeLoadListener listener) {
        String template = loadPlayerTemplate(activity);

        // A missing template fails the load for every creative type, even for types that never use
        // it.
        if (template == null) {
            listener.onError(placementId, new Exception("template == null"));
            return;
        }
        // WebView creation and setup run on the UI thread, so the listener is called from there.
        activity.runOnUiThread(() -> {
            webView = new WebView(activity);

            if (adResponse.getMarkup() != null && NetworkInterceptors.UrlPolicy.isAllowedUrl(adResponse.getMarkup())) {
                // Allowed URL creatives do not use the player template
                attachWebViewClient(webView, createWebViewClient());
                listener.onCreativeLoaded(WebViewAdRenderer.this);
                return;
            }
            if (adResponse.getType().equals("video")) {
                // Video is played through the player template
                configureWebView(webView, new MainThreadCallback(this, activity, listener));
                webView.loadDataWithBaseURL("https://ads.example/ad", template, "text/html", null, null);
            } else {
                // Non-video creatives that fail the URL policy are reported loaded with no content
                // yet, and showAd later wraps their markup for banners.
                attachWebViewClient(webView, createWebViewClient());
                listener.onCreativeLoaded(WebViewAdRenderer.this);
            }
        });
    }


    private void configureWebView(WebView webView, CreativeLoadListener listener) {
        NetworkInterceptors.UrlPolicy.applyTo(webView);
        String customUserAgent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/73.0.3683.86 Safari/537.36";
        webView.getSettings().setUserAgentString(customUserAgent);
        webView.setWebChromeClient(new AdWebChromeClient(this));
        // The interface is added before the template is loaded at the call site, so the page sees
        // it as DortanexSDK from its first script.
        webView.addJavascriptInterface(new JsBridge(this, listener), "DortanexSDK");
    }

    /**
     * Applies the URL policy and attaches the given client, if any.
     */
    private void attachWebViewClient(WebView target, AdWebViewClient desired) {
        // The URL policy is applied even when no client is given.
        NetworkInterceptors.UrlPolicy.applyTo(target);
        if (desired == null) return;
        target.setWebViewClient(desired);
    }


    public AdWebViewClient createWebViewClient() {
        return new AdUrlOverrideWebViewClient(this);
    }
    private String loadPlayerTemplate(Context context) {
        // Once any instance has read the template, it is returned without opening the assets
        // again.
        if (playerHtmlCache != null) return playerHtmlCache;

        try (InputStream inputStream = context.getAssets().open("player.html");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are appended without their line breaks, so the template ends up as a
                // single line.
                stringBuilder.append(line);
            }
            playerHtmlCache = stringBuilder.toString();
            return playerHtmlCache;
        } catch (IOException e) {
            // Returns whatever the cache holds, which is null unless the read completed, and
            // loadAd then reports an error.
            return playerHtmlCache;
        }
    }

    private String buildHtml(AdResponse adResponse, String url) {
        int containerWidth = adResponse.getWidth();
        int containerHeight = adResponse.getHeight();
        boolean fillParent = adResponse.isFillParent();
        // For example, width 320 and height 50 without fillParent give "width: 320px; height:
        // 50px;", while fillParent uses 100% for both and adds no resize script.
        String containerStyleOnSize = (fillParent) ? "width: 100%; height: 100%;" : "width: " + containerWidth + "px; height: " + containerHeight + "px;";
        String containerStyle = containerStyleOnSize + "display: flex; justify-content: center; align-items: center; padding: 0; border: 0; margin: 0;position:relative;";
        String resizeScript = buildResizeScript(containerWidth, containerHeight, fillParent);
        String startHtml = "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,user-scalable=no\"></head><body style=\"display: flex; justify-content: center; align-items: center;width: 100vw; height: 100vh;padding: 0; border: 0; margin: 0;overflow: hidden;\"><div id=\"adContainer\" style=\"" + containerStyle + "\">";
        String endHtml = "</div>" + resizeScript + "</body></html>";
        // The markup is inserted as-is between the container div's tags.
        return startHtml + url + endHtml ;
    }

}
