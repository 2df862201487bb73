/*
 * Handles WebView callbacks for an ad page. On an SSL error, loading continues only when the sole
 * problem is an untrusted chain and the server certificate verifies against the "ca" entry from
 * AdUtils.SslPinning. Any other outcome, including an exception, cancels the load. A link to
 * anything but the fixed ad URL or a javascript: URL is reported as handled, so the WebView does
 * not load it.
 */
package dortanex.tech.dsp;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * WebViewClient рекламы: при ошибке SSL проверяет сертификат сервера по встроенному CA
 * и перехватывает переходы на все адреса, кроме адреса рекламы и javascript:.
 */
public class AdWebViewClient extends WebViewClient {

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        try
        {
            Certificate cert = AdUtils.SslPinning.toX509Certificate(error.getCertificate());
            Certificate ca = (X509Certificate) AdUtils.SslPinning.getKeyStore(view.getContext()).getCertificate("ca");
            // For example, a chain that is both untrusted and expired fails isOnlyUntrusted and is
            // cancelled without calling verify.
            if (cert != null && ca != null && isOnlyUntrusted(error)) {
                // If verify throws, the catch cancels, so proceed runs only after a successful
                // signature check.
                cert.verify(ca.getPublicKey());
                handler.proceed();
            } else {
                handler.cancel();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            handler.cancel();
        }
    }

    private static boolean isOnlyUntrusted(SslError error) {
        return error.hasError(SslError.SSL_UNTRUSTED)
                && !error.hasError(SslError.SSL_IDMISMATCH)
                && !error.hasError(SslError.SSL_EXPIRED)
                && !error.hasError(SslError.SSL_NOTYETVALID)
                && !error.hasError(SslError.SSL_DATE_INVALID)
                && !error.hasError(SslError.SSL_INVALID);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !url.equals("https://adserver.example/ad") && !url.startsWith("javascript:");
    }
}
