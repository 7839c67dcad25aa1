/*
 * Builds OkHttp requests and client builders for file downloads, choosing TLS trust and socket
 * setup by how the target host is classified. buildClient asks getUrlType whether the host is one
 * of the known server hosts. External hosts get a TLS 1.x socket factory checked against the
 * system store, while internal ones get a Conscrypt TLS context whose trust manager uses a
 * per-host private CA from getPrivateCa. Every client shares one connection pool and then gets
 * language, access-token, server-id and OSS interceptors, plus the DoH resolver when configured.
 * The host sets and the CA cache are static and filled lazily on first use.
 */
package ak.im.utils;

import ak.im.module.AkeyChatX509PrivateCA;
import ak.im.sdk.manager.AppConfigManager;
import ak.retrofit.AccessTokenInterceptor;
import ak.retrofit.LanguageInterceptor;
import ak.retrofit.OssInterceptor;
import ak.retrofit.ServerIdInterceptor;

import android.os.Build;
import android.text.TextUtils;

import app.util.RemoteConfig;

import com.zerotier.libzt.ZeroTierSocketFactory;

import dns.DnsResolver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.conscrypt.OpenSSLContextImpl;

abstract class DownloadHttpTools {

    /**
     * Created once by getDnsResolver; volatile so a thread that sees it non-null also sees the
     * finished object.
     */
    private static volatile DnsResolver dnsResolver = null;
    private static final Object lock = new Object();

    /**
     * Installed by buildClient only when system trust is not in force; it defers to the
     * HttpsURLConnection default verifier.
     */
    private static final HostnameVerifier hostnameVerifier = (hostname, sslSession) -> verifyHostname(hostname, sslSession);
    /**
     * Maps a host name to its AkeyChatX509PrivateCA and is created on the first getPrivateCa call;
     * a failed CA load is stored as null.
     */
    private static Map certificateCache = null;

    /**
     * Shared by every builder from buildClient: it keeps at most 3 idle connections and drops idle
     * ones after 10 seconds.
     */
    private static final ConnectionPool connectionPool = new ConnectionPool(3, 10000, TimeUnit.MILLISECONDS);

    /**
     * Host names without ports, matched against URL.getHost() in getUrlType; a match marks the URL
     * as internal.
     */
    private static final HashSet mainServerHosts = new HashSet();

    /**
     * Filled by refreshOssServers the first time getUrlType finds it empty; entries are host names
     * with any port cut off.
     */
    private static final HashSet ossServerHosts = new HashSet();

    private static final HashSet idNodeHosts = new HashSet();

    /**
     * Counts getPrivateCa cache hits; it is only written to the log.
     */
    private static int certificateHits = 0;

    /**
     * buildClient treats both INTERNAL values alike for trust setup, and only
     * BOX_NET_NETWORK_INTERNAL_URL also swaps in the ZeroTier socket factory.
     */
    private enum UrlType {
        PUBLIC_NETWORK_INTERNAL_URL,
        PUBLIC_NETWORK_EXTERNAL_URL,
        BOX_NET_NETWORK_INTERNAL_URL
    }

    /** Builds the download request for {@code url}; seaweedfs downloads also carry the server id headers. */
    static Request buildRequest(String url, String mssno) {
        Request.Builder builder = new Request.Builder().url(url);
        // Only seaweedfs download URLs get the extra headers, and only when mssno is non-empty.
        // X-Authentication-Id is added only when a server config exists and carries the same
        // enterprise id that addServerIdInterceptor uses.
        if (!TextUtils.isEmpty(url) && (url.contains("/app/seaweedfsdownload"))) {
            if (!TextUtils.isEmpty(mssno)) {
                builder.header("X-Server-Id", mssno);
                if (AppConfigManager.getInstance().getServer() != null) {
                    builder.header("X-Authentication-Id", AppConfigManager.getInstance().getServer().getEnterpriseId());
                }
            }
        }
        return builder.build();
    }

    private static UrlType getUrlType(String url) {
        // An empty URL is classed as external, so it takes the system-trust path.
        if (StringUtils.isEmptyString(url)) {
            return UrlType.PUBLIC_NETWORK_EXTERNAL_URL;
        }
        // The OSS host set is filled on the first classification; later calls reuse it unchanged.
        if (ossServerHosts.isEmpty()) {
            refreshOssServers(null);
        }

        boolean mainCheck = false;
        boolean dohCheck = false;

        try {
            URL uri = new URL(url);
            // getHost drops scheme and port, so for a URL with host h and port 20443 it returns h
            // alone; this is why the host sets store names without ports.
            String host = uri.getHost();
            Log.i("DownloadHttpTools",
                "check host " + host + " with main servers: " + mainServerHosts + ", oss servers: " + ossServerHosts
                    + ", id nodes: " + idNodeHosts);

            if (mainServerHosts.contains(host)) {
                mainCheck = true;
            }

            if (ossServerHosts.contains(host) || idNodeHosts.contains(host)) {
                dohCheck = true;
            }

        } catch (MalformedURLException e) {
            AkeyChatUtils.logException(e);
        }

        // 内部类地址
        if (dohCheck) {
            return UrlType.PUBLIC_NETWORK_INTERNAL_URL;
        }

        // 普通网络的内部地址
        if (mainCheck) {
            return UrlType.PUBLIC_NETWORK_INTERNAL_URL;
        }

        // 外部地址
        return UrlType.PUBLIC_NETWORK_EXTERNAL_URL;
    }

    /**
     * Returns the first X509TrustManager in the array, or null when none is present.
     */
    private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) {
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        return null;
    }

    private static void addLanguageInterceptor(OkHttpClient.Builder builder, List<Interceptor> inList) {
        LanguageInterceptor interceptor = LanguageInterceptor.getLanguageInterceptor();
        // The list is the builder's own interceptor list, so an interceptor equal to one already
        // added is not added twice.
        if (inList == null || !inList.contains(interceptor)) {
            builder.addInterceptor(interceptor);
        }
    }

    private static void addNoopInterceptor(OkHttpClient.Builder builder, List<Interceptor> inList) {
    }
    /**
     * Add an {@code ServerIdInterceptor} to the {@link OkHttpClient.Builder} which to operate.
     *
     * @param builder  The {@code OkHttpClient.Builder} which to operate.
     * @param inList   The existing interceptor list of {@code builder}.
     */
    private static void addServerIdInterceptor(OkHttpClient.Builder builder, List<Interceptor> inList) {
        if (AppConfigManager.getInstance().getServer() == null) {
            return;
        }

        // Both a missing server config and an empty enterprise id leave the builder without the
        // server-id interceptor.
        final String enterpriseId = AppConfigManager.getInstance().getServer().getEnterpriseId();
        if (TextUtils.isEmpty(enterpriseId)) {
            return;
        }
        Log.i("DownloadHttpTools", "ADD X-AK-Server-ID:" + enterpriseId);

        ServerIdInterceptor idInterceptor = ServerIdInterceptor.getXServerIDInterceptor(enterpriseId);
        if (inList == null || !inList.contains(idInterceptor)) {
            builder.addInterceptor(idInterceptor);
        }
    }

    /**
     * Add an {@code AccessTokenInterceptor} to the {@link OkHttpClient.Builder} which to operate.
     *
     * @param builder  The {@code OkHttpClient.Builder} which to operate.
     * @param inList   The existing interceptor list of {@code builder}.
     * @param token    The access token.
     */
    private static void addAccessTokenInterceptor(OkHttpClient.Builder builder,
                                                  List<Interceptor> inList,
                                                  String token) {
        // An empty token means no access-token interceptor is added.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        AccessTokenInterceptor interceptor = AccessTokenInterceptor.getAccessTokenInterceptor(token);
        if (inList == null || !inList.contains(interceptor)) {
            builder.addInterceptor(interceptor);
        }
    }

    /**
     * Create the {@code SSLContext} for the {@code tm}.
     *
     * @param tm trust manager
     * @return the {@code SSLContext} for the {@code tm}, null means failure.
     */
    private static SSLContext createTlsContext(TrustManager tm) {
        try {
            // Initialised with the single given trust manager, no key managers and a fresh
            // SecureRandom; any failure is logged and yields null rather than an exception.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, new TrustManager[]{tm}, new SecureRandom());
            return sslContext;
        } catch (Exception e) {
            AkeyChatUtils.logException(e);
        }
        return null;
    }

    /**
     * Create the {@code SSLSocketFactory} for the {@code tm}.
     *
     * @param tm trust manager
     * @return the {@code SSLSocketFactory} for {@code tm}, null means failure.
     */
    private static SSLSocketFactory createSocketFactory(TrustManager tm) {
        SSLContext context = createTlsContext(tm);
        return context == null ? null : context.getSocketFactory();
    }

    /**
     * Pairs the socket factory with the trust manager it was built from, since OkHttp's
     * sslSocketFactory takes both together.
     */
    private static final class SslConfig {
        SSLSocketFactory socketFactory;
        X509TrustManager trustManager;
    }

    /**
     * Build a new {@link OkHttpClient.Builder} for {@code url} and {@code token}.
     */
    static OkHttpClient.Builder buildClient(String url,
                                            String token,
                                            boolean skipCaVerify,
                                            boolean disableZeroTierSocket) {
        // Any exception below is logged and the builder is still returned, holding the shared pool
        // plus whatever steps finished before the failure. For example, an unparseable URL fails
        // at new URL before any TLS setup.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectionPool(connectionPool);

        try {
            // The URL is parsed only when verification is not skipped, so uri is null exactly when
            // skipCaVerify is true; the private-CA branch checks this so it never passes null to
            // getPrivateCa.
            URL uri = skipCaVerify ? null : new URL(url);
            UrlType urlType = DownloadHttpTools.getUrlType(url);
            Log.i("DownloadHttpTools",
                "build url " + url + ", type " + urlType + (skipCaVerify ? ", skip server cert verification" : ""));
            // trustAll holds when the caller skips verification or the OEM setting does not
            // require server certificate checks.
            boolean trustAll = skipCaVerify || !AkeyChatUtils.oemNeedServerCertificateVerify();

            SslConfig sslConfig = new SslConfig();
            boolean systemTrust = false;

            // In this branch both possible trust managers check against the system store alone,
            // since neither gets a private CA. systemTrust, true unless trustAll, only decides
            // whether the static hostname verifier is installed.
            if (!disableZeroTierSocket
                && (urlType != UrlType.PUBLIC_NETWORK_INTERNAL_URL && urlType != UrlType.BOX_NET_NETWORK_INTERNAL_URL)) {
                systemTrust = !trustAll;
                sslConfig.trustManager = trustAll ? new LoggingTrustManager(null) : new FallbackTrustManager(null);
                // TlsSocketFactory wraps the TLSv1.2 context's factory and fixes the enabled
                // protocols on each socket it makes.
                sslConfig.socketFactory = new TlsSocketFactory(createSocketFactory(sslConfig.trustManager));
            } else {
                // Internal hosts, or any host when ZeroTier sockets are disabled, use the host's
                // private CA. With trustAll it is wrapped in LoggingTrustManager, which tries the
                // system store first and then that CA.
                sslConfig.trustManager = trustAll ? new LoggingTrustManager(uri == null ? null : getPrivateCa(uri)) : getPrivateCa(uri);
                // This Conscrypt context gets no key managers and the chosen trust manager;
                // TlsSocketFactory's protocol list is not applied on this path.
                OpenSSLContextImpl.TLSv13 sslContext = new OpenSSLContextImpl.TLSv13();
                sslContext.engineInit(null, new TrustManager[]{sslConfig.trustManager}, null);
                sslConfig.socketFactory = sslContext.engineGetSocketFactory();

                if (urlType == UrlType.BOX_NET_NETWORK_INTERNAL_URL) {
                    builder.socketFactory(new ZeroTierSocketFactory(false));
                }
            }

            builder.sslSocketFactory(sslConfig.socketFactory, sslConfig.trustManager);
            // When system trust is in use, OkHttp keeps its own default hostname verifier;
            // otherwise the static one is installed.
            if (!systemTrust) {
                builder.hostnameVerifier(hostnameVerifier);
            }

            // In OkHttp, builder.interceptors() is the live list, so each add below is seen by the
            // next duplicate check; application interceptors run in the order they were added.
            List<Interceptor> interceptors  = builder.interceptors();
            DownloadHttpTools.addNoopInterceptor(builder, interceptors);
            DownloadHttpTools.addLanguageInterceptor(builder, interceptors);
            DownloadHttpTools.addAccessTokenInterceptor(builder, interceptors, token);
            DownloadHttpTools.addServerIdInterceptor(builder, interceptors);
            DownloadHttpTools.addOssInterceptor(builder, interceptors, url);
        } catch (Exception e) {
            AkeyChatUtils.logException(e);
        }
        return builder;
    }

    static DnsResolver getDnsResolver() {
        // Double-checked locking: the unlocked read keeps the common path lock-free, and the
        // second check under the lock stops two threads from each creating a DohDnsResolver.
        if (dnsResolver == null) {
            synchronized (lock) {
                if (dnsResolver == null)
                    dnsResolver = new DohDnsResolver();
            }
        }
        return dnsResolver;
    }

    private static AkeyChatX509PrivateCA getPrivateCa(URL server) {
        // The cache map is created on first use; the key is the host alone, so all ports of one
        // host share one CA entry.
        if (certificateCache == null)
            certificateCache = new HashMap();
        String key = server.getHost();
        Log.i("DownloadHttpTools", "x509 key:" + key + " url:" + server);
        AkeyChatX509PrivateCA ca = (AkeyChatX509PrivateCA) certificateCache.get(key);

        // A null from get covers both a host never seen and one whose earlier CA load failed, so a
        // failed host is tried again on each call.
        if (ca == null) {
            try {
                ca = new AkeyChatX509PrivateCA(server);
            } catch (CertificateException e) {
                AkeyChatUtils.logException(e);
            }
            // On failure the stored and returned value is null.
            certificateCache.put(key, ca);
        } else {
            Log.i("DownloadHttpTools", "we save one:" + (certificateHits++));
        }
        return ca;
    }

    /**
     * Runs checkServerTrusted through a FallbackTrustManager built around the given CA, adding a
     * Log.debug call, which writes nothing; client checks only make that call.
     */
    private static class LoggingTrustManager implements X509TrustManager {
        private final X509TrustManager trustManager;

        private LoggingTrustManager(X509TrustManager ca) {
            this.trustManager = new FallbackTrustManager(ca);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            Log.debug("DownloadHttpTools", "checkClientTrusted: " + authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            Log.debug("DownloadHttpTools", "checkServerTrusted: " + authType);
            trustManager.checkServerTrusted(chain, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Checks server chains against the platform's default trust store first. Only if that throws
     * CertificateException does it try the optional fallback manager; with no fallback the
     * original exception is rethrown.
     */
    private static final class FallbackTrustManager implements X509TrustManager {
        private FallbackTrustManager(X509TrustManager tm) {
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted CAs.
                trustManagerFactory.init((KeyStore) null);

                this.systemTrustManager = findX509TrustManager(trustManagerFactory.getTrustManagers());
                this.fallbackTrustManager = tm;
            } catch (Throwable th) {
                // Factory errors are rethrown unchanged without a throws clause; because
                // sneakyThrow's result type is RuntimeException, the call can sit after throw.
                throw sneakyThrow(th);
            }
        }

        private final X509TrustManager systemTrustManager;

        private final X509TrustManager fallbackTrustManager;

        // Rethrows a checked throwable without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
            // The cast to T is erased at runtime, so the original throwable is thrown as is.
            throw (T) throwable;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            Log.debug("DownloadHttpTools", "checkClientTrusted: " + authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                systemTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                if (fallbackTrustManager != null) {
                    fallbackTrustManager.checkServerTrusted(chain, authType);
                } else {
                    throw e;
                }
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Delegates every call to the wrapped factory and sets a fixed list of enabled protocols on
     * each SSL socket it returns.
     */
    private static final class TlsSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;

        private static String [] protocols;

        static {
            // SSLv3 is listed only below Android 8.0; from API 26 the list starts at TLSv1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                protocols = new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"};
            } else {
                protocols = new String[]{"SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2" };
            }
        }

        private TlsSocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        private Socket enableProtocols(Socket socket) {
            // Sockets that are not SSLSocket pass through untouched.
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).setEnabledProtocols(protocols);
            }
            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enableProtocols(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            return enableProtocols(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                throws IOException, UnknownHostException {
            return enableProtocols(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableProtocols(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                throws IOException {
            return enableProtocols(delegate.createSocket(address, port, localAddress, localPort));
        }
    }

    private static boolean verifyHostname(String hostname, SSLSession sslSession) {
        // Checks the session's certificate against the host name with the platform's default
        // HttpsURLConnection verifier.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
    }

    /**
     * Add an {@code OssInterceptor} to the {@link OkHttpClient.Builder} which to operate.
     *
     * @param builder  The {@code OkHttpClient.Builder} which to operate.
     * @param inList   The existing interceptor list of {@code builder}.
     * @param url      The request url.
     */
    private static void addOssInterceptor(OkHttpClient.Builder builder,
                                          List<Interceptor> inList,
                                          String url) {
        // Only URLs naming the OSS center host or the count server get OSS handling; others return
        // before any interceptor or DNS change.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (!url.contains(AppConfigManager.getInstance().getOssCenterHost())
                && !url.contains(AppConfigManager.getCountServerURL())) {
            return;
        }

        RemoteConfig cfg = RemoteConfig.instance;
        // The OSS interceptor, built from the configured OSS address, is added only when an OSS IP
        // is configured and appears in the URL.
        if (!TextUtils.isEmpty(cfg.ossIp()) && url.contains(cfg.ossIp())) {
            OssInterceptor ossInterceptor = new OssInterceptor(cfg.oss());
            if (inList == null || !inList.contains(ossInterceptor)) {
                builder.addInterceptor(ossInterceptor);
            }
        }

        // The DoH resolver applies whenever RemoteConfig allows it, independent of the OSS IP
        // check above.
        if (cfg.canUseConfiguredDoH()) {
            builder.dns(DownloadHttpTools.getDnsResolver());
        }
    }

    /**
     * Adds fixed host names plus the RemoteConfig stats, stats2, oss and ossIp hosts. Each is cut
     * at the first colon, so a host:port value stores only the host, which is what getUrlType
     * compares. The host argument is added last when non-null; getUrlType passes null.
     */
    private static void refreshOssServers(String host) {
        String[] segments;

        segments = "main.vendor.example:20443".split(":");
        ossServerHosts.add(segments[0]);

        segments = "ops.customer.example:20443".split(":");
        ossServerHosts.add(segments[0]);

        ossServerHosts.add("stats.vendor.example");
        ossServerHosts.add("test-stats.vendor.example");

        RemoteConfig cfg = RemoteConfig.instance;
        ossServerHosts.add(cfg.stats());

        String stats2 = cfg.stats2();
        // stats2 is cut at the colon only when it has one; stats is added as configured.
        ossServerHosts.add(stats2.contains(":") ? stats2.split(":")[0] : stats2);

        segments = cfg.oss().split(":");
        ossServerHosts.add(segments[0]);

        if (!TextUtils.isEmpty(cfg.ossIp())) {
            segments = cfg.ossIp().split(":");
            ossServerHosts.add(segments[0]);
        }

        if (host != null) {
            ossServerHosts.add(host);
        }

        Log.i("DownloadHttpTools", "oss servers updated: " + ossServerHosts);
    }
}
