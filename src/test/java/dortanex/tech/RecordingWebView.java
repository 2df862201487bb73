package dortanex.tech;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric's WebView runs no page script. This shadow keeps each bridge the SDK hands a page,
 * so a test can call it as the page's script would.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Static, so it holds bridges from every WebView in the JVM; the list allows reading while
     * pages add to it.
     */
    public static final List<Object> bridges = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        // Calling super keeps Robolectric's own record, which getJavascriptInterface reads.
        super.addJavascriptInterface(object, name);
        bridges.add(object);
    }
}
