/*
 * Supplies a small blank bitmap as the WebView's default video poster for video creatives.
 */
package dortanex.tech.dsp.presentation.ads;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;

public final class AdWebChromeClient extends WebChromeClient {
    final WebViewAdRenderer renderer;

    public AdWebChromeClient(WebViewAdRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // A newly created ARGB_8888 bitmap is fully transparent.
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }
}
