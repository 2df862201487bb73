/*
 * Certificate helpers for ad pages. One converts an Android SslCertificate into an
 * X509Certificate; the other builds an in-memory KeyStore holding the app's bundled CA.
 */
package dortanex.tech.dsp;

import android.content.Context;
import android.net.http.SslCertificate;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class AdUtils {
    /**
     * Private so the class is used only through its static members.
     */
    private AdUtils() {
    }

    /**
     * The CA that ad pages may be signed by when the system does not trust their issuer. It is
     * the app's asset "ca.pem"; without that asset the store holds no "ca" entry.
     */
    public static final class SslPinning {
        private SslPinning() {
        }

        public static X509Certificate toX509Certificate(SslCertificate certificate) throws Exception {
            Bundle bundle = SslCertificate.saveState(certificate);
            byte[] bytes = bundle.getByteArray("x509-certificate");
            // A bundle without the x509-certificate bytes gives null rather than an exception.
            if (bytes == null) {
                return null;
            }
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
        }

        public static KeyStore getKeyStore(Context context) throws Exception {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null initializes an empty store; without this call, setCertificateEntry
            // would throw.
            keyStore.load(null, null);
            String[] assets = context.getAssets().list("");
            // The assets root is listed first, so an app without ca.pem gets an empty store
            // instead of a failed open.
            if (assets != null && java.util.Arrays.asList(assets).contains("ca.pem")) {
                try (InputStream in = context.getAssets().open("ca.pem")) {
                    Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(in);
                    keyStore.setCertificateEntry("ca", ca);
                }
            }
            return keyStore;
        }
    }
}
