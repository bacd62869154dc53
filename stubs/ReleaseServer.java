/*
 * Stand-in for the release server behind https://updates.example, which cannot be had here.
 * It offers one release APK:
 *
 *     java stubs/ReleaseServer.java APK VERSIONCODE VERSIONNAME [force] [notes]
 *
 * Size and sha256 are computed from the file when the server starts, and each download reads the
 * file again. It listens with HTTPS on 127.0.0.1:443 (run from the project root after the build,
 * which makes the certificate target/stub.p12 for updates.example) and prints each request.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReleaseServer {
    public static void main(String[] args) throws Exception {
        var apk = Path.of(args[0]);
        var versionCode = Long.parseLong(args[1]);
        var bytes = Files.readAllBytes(apk);
        var hash = new StringBuilder();
        for (var b : MessageDigest.getInstance("SHA-256").digest(bytes)) hash.append(String.format("%02x", b & 255));
        var release = "/gxj/api/release/" + hash + ".apk";
        var offer = "{\"update\":true,\"versionCode\":" + versionCode + ",\"versionName\":" + quote(args[2])
                + ",\"size\":" + bytes.length + ",\"sha256\":\"" + hash + "\",\"url\":\"https://updates.example"
                + release + "\",\"force\":" + (args.length > 3 && args[3].equals("force"))
                + ",\"notes\":" + quote(args.length > 4 ? args[4] : "") + "}\n";
        var password = "changeit".toCharArray();
        var keys = KeyStore.getInstance("PKCS12");
        try (var input = new FileInputStream("target/stub.p12")) {
            keys.load(input, password);
        }
        var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        var tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        var server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            var uri = exchange.getRequestURI();
            System.out.println(exchange.getRequestMethod() + " " + uri);
            byte[] body = {};
            var status = 200;
            if (uri.getPath().equals("/gxj/api/release/check")) {
                // An update is offered only to a client whose versionCode is older than the release's.
                var asked = Pattern.compile("(^|&)versionCode=([0-9]{1,18})(&|$)")
                        .matcher(uri.getQuery() == null ? "" : uri.getQuery());
                body = (asked.find() && versionCode > Long.parseLong(asked.group(2)) ? offer : "{\"update\":false}\n")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (uri.getPath().equals(release)) body = Files.readAllBytes(apk);
            else status = 404;
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Release server for updates.example on 127.0.0.1:443 offers versionCode " + versionCode);
    }

    private static String quote(String text) {
        var value = new StringBuilder("\"");
        for (var c : text.toCharArray())
            value.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return value.append('"').toString();
    }
}
