// The stand-in servers' HTTPS host for the account SDK, on this machine.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The stand-in servers' host: one HTTPS server on this machine at the address the account SDK
 * (com.zalmevik.hitv.hicloud) goes to by default, HiSDKInfo.DEFAULT_DOMAIN. It hands each request,
 * with its query and form parameters, to the stand-in of its path and sends back its XML reply.
 * Its certificate is the self-signed one for localhost in localhost.p12 (beside this file), which
 * the test JVM's HTTPS connections trust from start() on.
 */
public final class SdkServer {

    /** A stand-in: the XML reply to a request path with its parameters. */
    interface Service {
        String answer(String path, Map<String, String> params);
    }

    private static final String STARTED = "stubs.sdkserver.started";
    private static final String KEYSTORE = "stubs/host/stubs/localhost.p12";
    private static final char[] KEYSTORE_PASSWORD = "stubs-localhost".toCharArray();

    private SdkServer() {
    }

    /**
     * Starts the server once a JVM: Robolectric may load this class again in another sandbox, so a
     * System property marks it started, and a port already bound is taken as served.
     */
    public static synchronized void start() {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        System.setProperty(STARTED, "true");
        try {
            SSLContext tls = localhostTls();
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost",
                    URI.create("https://" + HiSDKInfo.DEFAULT_DOMAIN).getPort()), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            route(server, new AccountStandIn(), "/oauth2/", "/account/");
            route(server, new LogStandIn(), "/ps/", "/log/");
            route(server, new PaymentStandIn(), "/pay/");
            route(server, new UpgradeStandIn(), "/upgrade/", "/cgi-bin/appstore_index.fcgi");
            AdStandIn ads = new AdStandIn();
            GuideStandIn guide = new GuideStandIn();
            // ads and the channel guide share one address and differ by action
            route(server, (path, params) -> String.valueOf(params.get("action")).startsWith("getad")
                    ? ads.answer(path, params) : guide.answer(path, params), "/cgi-bin/epg_index.fcgi");
            server.start();
            // one request at start (refused: no app key), so the app's first waits for no TLS set-up
            new URL("https://" + HiSDKInfo.DEFAULT_DOMAIN + "/account/app_auth").openStream().close();
        } catch (BindException e) {
            System.err.println("stubs: " + HiSDKInfo.DEFAULT_DOMAIN + " is served already");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** TLS with the localhost key, trusting the localhost certificate alone. */
    private static SSLContext localhostTls() throws IOException {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, KEYSTORE_PASSWORD);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tmf.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void route(HttpServer server, Service service, String... paths) {
        for (String path : paths) {
            server.createContext(path, exchange -> serve(exchange, service));
        }
    }

    private static void serve(HttpExchange exchange, Service service) throws IOException {
        try {
            Map<String, String> params = new HashMap<>();
            decode(exchange.getRequestURI().getRawQuery(), params);
            decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            String reply;
            synchronized (service) {
                reply = service.answer(exchange.getRequestURI().getPath(), params);
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static void decode(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** Elements from tag, value pairs: &lt;tag&gt;value&lt;/tag&gt;... */
    static String tags(Object... tagsAndValues) {
        StringBuilder xml = new StringBuilder();
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            xml.append('<').append(tagsAndValues[i]).append('>').append(escape(tagsAndValues[i + 1]))
                    .append("</").append(tagsAndValues[i]).append('>');
        }
        return xml.toString();
    }

    /** A success reply: resultcode 0 and the given elements (already XML). */
    static String ok(String elements) {
        return "<response><resultcode>0</resultcode>" + elements + "</response>";
    }

    /** A failure reply: resultcode 1 with its errorcode and errordesc. */
    static String error(String code, String desc) {
        return "<response>" + tags("resultcode", 1, "errorcode", code, "errordesc", desc) + "</response>";
    }

    static String escape(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
