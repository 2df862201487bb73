package dortanex.tech;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.security.Principal;
import java.security.Security;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the ad service, which cannot be had here: a MockWebServer on localhost that acts
 * as the HTTPS proxy of the whole JVM. The SDK keeps its host to itself; the JVM's default
 * ProxySelector sends every request here, CONNECT is answered, and TLS is served with a
 * certificate made for the host the client asked the proxy for, signed by a CA that the run's
 * trust store holds. It answers the versions request, ad requests (from the units registered with
 * addUnit) and tracking hits, and records every path it served.
 */
public final class StandInAdServer extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    /**
     * A CA with path length 0: it signs the per-host certificates directly.
     */
    private final HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).rsa2048().build();
    /**
     * Keyed by alias: the comma-joined host list the certificate names.
     */
    private final Map<String, HeldCertificate> certificates = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> units = new ConcurrentHashMap<>();
    private final Map<String, Boolean> publishers = new ConcurrentHashMap<>();
    private final List<String> served = new CopyOnWriteArrayList<>();
    /**
     * The first ad id is "ad-1"; ids count every ad request, rejected ones too.
     */
    private final AtomicInteger ids = new AtomicInteger();
    /**
     * Null answers the versions request with 503.
     */
    private String versions = "{}";
    private ProxySelector previousProxySelector;
    /**
     * Holds only the trust properties set before start, so shutdown can tell which to clear.
     */
    private final java.util.Properties previousTrust = new java.util.Properties();
    /**
     * Sorted, so the same host set always joins to the same alias. localhost is in from the start.
     */
    private final java.util.Set<String> hosts = new java.util.concurrent.ConcurrentSkipListSet<>(Collections.singleton("localhost"));

    /** Starts the server and routes the JVM's HTTPS traffic through it. */
    public static StandInAdServer start() throws Exception {
        StandInAdServer standIn = new StandInAdServer();
        standIn.begin();
        return standIn;
    }

    private void begin() throws Exception {
        // Under Robolectric the first security provider is Conscrypt, which the JDK's own TLS
        // server cannot run with, so the server side uses Conscrypt too when it is there.
        SSLContext context = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        // Only the server key is supplied; null trust managers and random mean the JVM defaults.
        context.init(new KeyManager[]{new NameKeyManager()}, null, null);
        // true makes the server a tunnel proxy: plain HTTP until CONNECT, then TLS.
        server.useHttps(context.getSocketFactory(), true);
        // Only HTTP/1.1 is offered.
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(this);
        server.start();
        trustRoot();
        InetSocketAddress address = new InetSocketAddress("localhost", server.getPort());
        // Kept so shutdown can put it back.
        previousProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // The JVM also asks for plain sockets (socket://), the proxy's own included.
                if (!uri.getScheme().startsWith("http")) return Collections.singletonList(Proxy.NO_PROXY);
                // The host is recorded before CONNECT is sent. The handshake that follows then
                // gets a certificate naming it.
                hosts.add(uri.getHost());
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, address));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    private void trustRoot() throws Exception {
        // Properties unset before are not saved, so shutdown clears them.
        for (String key : TRUST_KEYS) {
            if (System.getProperty(key) != null) previousTrust.setProperty(key, System.getProperty(key));
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading null creates an empty store to hold the root alone.
        trust.load(null, null);
        trust.setCertificateEntry("stand-in-ca", root.certificate());
        File file = File.createTempFile("stand-in-trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The password here must match the trustStorePassword property set below.
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static final String[] TRUST_KEYS = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};

    /** Drops the SDK's process-wide state (manager, adapter list), as a new app process would. */
    public static void resetSdk() throws Exception {
        // Static singletons: field "instance" is set to null on the class itself, so the next use
        // builds a new one.
        for (Class<?> holder : new Class<?>[]{dortanex.tech.core.AdManager.class, dortanex.tech.core.mediation.WaterfallAdapterManager.class}) {
            java.lang.reflect.Field instance = holder.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Madex.initialize, waited for: "success", or the AdException it failed with. */
    public static Object initialize(String key) throws Exception {
        // onInitializeFailed completes with the AdException itself, so the caller sees which error
        // came back.
        java.util.concurrent.CompletableFuture<Object> result = new java.util.concurrent.CompletableFuture<>();
        dortanex.tech.madex.Madex.initialize(key, new dortanex.tech.core.InitializationListener() {
            @Override
            public void onInitializeSuccess() {
                result.complete("success");
            }

            @Override
            public void onInitializeFailed(AdException error) {
                result.complete(error);
            }
        });
        // This waits 20 seconds at most, then throws TimeoutException.
        return result.get(20, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Override
    public void shutdown() {
        // Other tests in this JVM talk to their own local servers directly, with the JVM's trust.
        ProxySelector.setDefault(previousProxySelector);
        for (String key : TRUST_KEYS) {
            // Properties unset before start are cleared, not left pointing at the temporary store.
            if (previousTrust.containsKey(key)) System.setProperty(key, previousTrust.getProperty(key));
            else System.clearProperty(key);
        }
        try {
            server.shutdown();
        } catch (IOException e) {
            // Connections the SDK keeps alive outlast the shutdown wait; the port is closed.
        }
    }

    /** The versions answer, e.g. {"some.Adapter": {"latest": "1.7.0", "min": "1.5.0"}}; null answers 503. */
    public void setVersions(String json) {
        versions = json;
    }

    public void addPublisher(String publisherID) {
        publishers.put(publisherID, true);
    }

    /**
     * A unit the server fills: unitAdType 1 interstitial, 2 banner, 3 rewarded; type "banner"
     * (HTML page) or "video" (player); creatives following the first; null type for a unit with
     * no content, "down" for one whose requests fail with 503.
     */
    public void addUnit(String unitID, int unitAdType, String type, int creativeCount) {
        try {
            units.put(unitID, new JSONObject().put("unitAdType", unitAdType).put("type", type == null ? JSONObject.NULL : type).put("creativeCount", creativeCount));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<String> served() {
        return served;
    }

    @Override
    public MockResponse peek() {
        // Every connection starts as a tunnel: the CONNECT answer upgrades it to TLS.
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // The tunnel request is answered but not added to served.
        if ("CONNECT".equals(request.getMethod())) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        // A request with no parsable URL is recorded as the empty path and answered 404.
        String path = request.getRequestUrl() == null ? "" : request.getRequestUrl().encodedPath();
        served.add(path);
        try {
            if (path.equals("/api/versions2.json")) {
                return versions == null ? json(503, error("Unavailable")) : json(200, new JSONObject(versions));
            }
            if (path.startsWith("/track/")) {
                return new MockResponse().setResponseCode(200);
            }
            // Every other POST is an ad request. A body that is not JSON is answered 400 by the
            // catch below.
            if ("POST".equals(request.getMethod())) {
                return adAnswer(new JSONObject(request.getBody().readUtf8()));
            }
        } catch (JSONException e) {
            return json(400, error(e.getMessage()));
        }
        return json(404, error("Not found"));
    }

    private MockResponse adAnswer(JSONObject ask) throws JSONException {
        // The id is taken before the publisher check. After a 401 first request, the first filled
        // ad is "ad-2".
        String id = "ad-" + ids.incrementAndGet();
        if (!publishers.containsKey(ask.optString("publisherID"))) {
            return json(401, error("Invalid application id").put("id", id));
        }
        String unitID = ask.optString("unitID");
        JSONObject unit = units.get(unitID);
        // An unknown unit and a unit with null type both answer 404 "No content".
        if (unit == null || unit.isNull("type")) {
            return json(404, error("No content").put("id", id));
        }
        if (unit.getString("type").equals("down")) {
            // A "down" unit answers 503 with no body.
            return new MockResponse().setResponseCode(503);
        }
        // Tracking and media sit on a host of their own; the proxy serves every host.
        String base = "https://ads.example/track/";
        // Only unitAdType 2 gets a 320x50 size; the others are 0x0 and fill their parent.
        boolean banner = unit.getInt("unitAdType") == 2;
        String type = unit.getString("type");
        JSONObject ad = new JSONObject()
                .put("id", id)
                .put("adId", id)
                .put("adUnitId", unitID)
                .put("requestId", ask.isNull("session") ? "drum-" + id : ask.getString("session"))
                .put("unitAdType", unit.getInt("unitAdType"))
                .put("type", type)
                .put("markup", type.equals("video")
                        ? "<video src=\"https://ads.example/media/" + id + ".mp4\"></video>"
                        : "<div>Ad " + id + " for " + unitID + "</div>")
                .put("width", banner ? 320 : 0)
                .put("height", banner ? 50 : 0)
                .put("fillParent", !banner)
                .put("impressionUrl", base + "impression?ad=" + id)
                .put("clickUrl", base + "click?ad=" + id)
                .put("creativeCount", ask.isNull("session") ? unit.getInt("creativeCount") : 0)
                .put("advertiser", "Stand-in advertiser")
                .put("duration", 5000)
                .put("videoDuration", 5000)
                .put("displayDuration", 5000)
                .put("timerDuration", 3000)
                .put("hasVideo", type.equals("video"));
        return json(200, ad);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    /** Serves a certificate for all hosts asked of the proxy so far. */
    private final class NameKeyManager extends X509ExtendedKeyManager {
        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return choose(keyType);
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return choose(keyType);
        }

        private String choose(String keyType) {
            // Only RSA keys are offered, so the handshake settles on an RSA suite.
            if (!keyType.equals("RSA")) return null;
            // After the first proxied request to ads.example the alias is "ads.example,localhost".
            // Each new host set mints a new certificate.
            String alias = String.join(",", hosts);
            certificates.computeIfAbsent(alias, names -> {
                HeldCertificate.Builder builder = new HeldCertificate.Builder().rsa2048().signedBy(root);
                for (String name : names.split(",")) builder.addSubjectAlternativeName(name);
                return builder.build();
            });
            return alias;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            HeldCertificate held = certificates.get(alias);
            // The root is sent after the leaf. An alias never chosen has no chain.
            return held == null ? null : new X509Certificate[]{held.certificate(), root.certificate()};
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            HeldCertificate held = certificates.get(alias);
            return held == null ? null : held.keyPair().getPrivate();
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return null;
        }
    }
}
