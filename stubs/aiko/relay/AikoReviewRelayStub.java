/*
 * Stand-in for the external review relay that AikokHttpsExternalDraftProvider and
 * AikokHttpsExternalSentenceProvider post to; the real relay cannot be had here. It is an HTTPS
 * server on this machine's localhost, with a self-signed certificate that keytool makes at start.
 * Each AIKO-DRAFT-1 request is answered from its own fields: the original with its spacing
 * normalized (runs of blanks become one space, no blank before . , ? !), its requestId echoed and
 * source LOCAL_RELAY_STUB; like many JSON writers, it writes every non-ASCII char of the reply as a
 * backslash, the letter u and four hex digits. Another contract gets HTTP 400. clientContext()
 * trusts only this certificate, for the run that started the server.
 */
package aiko.relay;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class AikoReviewRelayStub implements AutoCloseable {
    public static final String PATH = "/api/aiko-draft";
    private final HttpsServer server;
    private final SSLContext clientContext;

    public AikoReviewRelayStub() throws Exception {
        char[] pass = "relay-stub".toCharArray();
        File store = File.createTempFile("relay-stub", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "relay", "-keyalg", "RSA", "-keysize", "2048", "-validity", "1",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(pass), "-keypass", new String(pass))
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, pass); }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext(PATH, exchange -> {
            String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int code = "AIKO-DRAFT-1".equals(field(json, "contractVersion")) ? 200 : 400;
            String reply = code != 200 ? "{\"status\":\"FAIL\",\"errorCode\":\"CONTRACT\"}"
                    : "{\"requestId\":\"" + escape(field(json, "requestId"))
                    + "\",\"transformation\":\"" + escape(normalizeSpacing(field(json, "original")))
                    + "\",\"source\":\"LOCAL_RELAY_STUB\",\"status\":\"OK\"}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
    }

    public String endpoint() {
        return "https://localhost:" + server.getAddress().getPort() + PATH;
    }

    public SSLContext clientContext() {
        return clientContext;
    }

    @Override public void close() {
        server.stop(0);
    }

    static String normalizeSpacing(String text) {
        return text.trim().replaceAll("\\s+", " ").replaceAll(" ([.,?!])", "$1");
    }

    /** The string value of "key" in a flat JSON object, with its escapes undone; "" when absent. */
    static String field(String json, String key) {
        int p = json.indexOf("\"" + key + "\"");
        p = p < 0 ? -1 : json.indexOf('"', json.indexOf(':', p + key.length() + 2));
        StringBuilder out = new StringBuilder();
        for (int i = p + 1; p >= 0 && i < json.length() && json.charAt(i) != '"'; i++) {
            char c = json.charAt(i);
            if (c == '\\' && ++i < json.length()) {
                c = json.charAt(i);
                out.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t").toCharArray()) {
            out.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return out.toString();
    }
}
