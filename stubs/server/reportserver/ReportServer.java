package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in (stubs/) for the report server behind Logger.reportUrl, on loopback. It reads the
 * multipart form that the SDK posts, stores the file part under its file name in the folder and
 * the form fields beside it as "file name.fields" (a properties file), and answers
 * {"status":"success"} when a file part arrived and the "key" field equals the secret prefix,
 * else {"status":"fail"}. Not part of the SDK's jar; the tests compile it as a test source.
 *
 * Run alone: java stubs/server/reportserver/ReportServer.java PORT FOLDER [SECRET_PREFIX]
 */
public class ReportServer {
    /** The SDK's default Logger.reportTerminalLogSecretPrefix. */
    public static final String DEFAULT_SECRET = "SECRET_PREFIX_PLACEHOLDER";

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\\S+)");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    private final HttpServer server;
    private final File folder;
    private final String secret;
    private final AtomicInteger posts = new AtomicInteger();
    /** When set, every post is answered with this body instead of the JSON status. */
    public volatile String reply;

    public ReportServer(int port, File folder, String secret) throws IOException {
        this.folder = folder;
        this.secret = secret;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** How many posts have been answered. */
    public int posts() {
        return posts.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        Properties fields = new Properties();
        String fileName = null;
        if (boundary.find()) {
            byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int next = indexOf(body, delimiter, 0);
            while (next >= 0 && next + delimiter.length + 1 < body.length && body[next + delimiter.length] != '-') {
                int start = next + delimiter.length + 2;
                next = indexOf(body, delimiter, start);
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headerEnd < 0 || headerEnd > next) {
                    break;
                }
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                Matcher name = NAME.matcher(headers);
                Matcher file = FILE_NAME.matcher(headers);
                if (file.find()) {
                    fileName = new File(file.group(1)).getName();
                    Files.write(new File(folder, fileName).toPath(), content);
                } else if (name.find()) {
                    fields.setProperty(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
        }
        if (fileName != null) {
            try (OutputStream out = new FileOutputStream(new File(folder, fileName + ".fields"))) {
                fields.store(out, null);
            }
        }
        String answer = reply;
        if (answer == null) {
            boolean ok = fileName != null && secret.equals(fields.getProperty("key"));
            answer = ok ? "{\"status\":\"success\"}" : "{\"status\":\"fail\"}";
        }
        posts.incrementAndGet();
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    public static void main(String[] args) throws IOException {
        ReportServer server = new ReportServer(Integer.parseInt(args[0]), new File(args[1]),
                args.length > 2 ? args[2] : DEFAULT_SECRET);
        System.out.println("report server on " + server.url() + ", storing in " + args[1]);
    }
}
