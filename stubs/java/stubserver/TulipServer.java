/*
 * Stand-in for the company's servers that TulipMSG calls (gw.param-gateway.example and gw.clockin.example),
 * which can't be had here: a plain JDK HTTP server on 127.0.0.1:80 (the names reach it through stubs/hosts,
 * given as -Djdk.net.hosts.file). It answers from the data files of a folder (stubs/data: one folder per
 * registered device number, a user can edit them) and records the punches it receives.
 *   index.php?android=NUMBER&op=get_parameters   XML of labels.txt and parameters.properties
 *   index.php?android=NUMBER&op=get_causali|...   the rows of causali.txt ... joined by [ROW], columns by [COL]
 *   index.php?op=postandroid                      multipart sop (+ userfile): appended to punches.txt, 200;
 *                                                 a device number the data doesn't know: 403; a row that isn't XML: 400
 * Run alone: java -cp target/classes stubserver.TulipServer [DATA_DIR [RECORD_DIR]]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class TulipServer {

    private static final String[] ENCODED_PARAMS = {"pwd_lock", "pwd_unlock"};

    private final File data;
    private final File record;

    private TulipServer(File data, File record) {
        this.data = data;
        this.record = record;
    }

    public static HttpServer start(File data, File record) throws IOException {
        TulipServer stub = new TulipServer(data, record);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 0 ? args[0] : "stubs/data");
        File record = new File(args.length > 1 ? args[1] : "target/stub-server");
        start(data, record);
        System.out.println("TulipServer: 127.0.0.1:80, data " + data + ", punches in " + record);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String op = query.getOrDefault("op", "");
            File device = device(query.get("android"));
            if (op.equals("postandroid")) {
                post(ex);
            } else if (op.equals("get_parameters")) {
                if (device == null) reply(ex, 404, "unknown device");
                else reply(ex, 200, parameters(device));
            } else if (op.startsWith("get_")) {
                reply(ex, 200, rows(device == null ? null : new File(device, op.substring(4) + ".txt")));
            } else {
                reply(ex, 400, "unknown op");
            }
        } catch (RuntimeException e) {
            reply(ex, 500, String.valueOf(e));
        }
    }

    private File device(String number) {
        if (number == null || !number.matches("[A-Za-z0-9+_-]+")) return null;
        File dir = new File(data, number);
        return dir.isDirectory() ? dir : null;
    }

    // <tulip><labels>rows</labels><params><name>value</name>...</params></tulip>
    private String parameters(File device) throws IOException {
        Properties params = new Properties();
        File file = new File(device, "parameters.properties");
        if (file.isFile()) {
            try (Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                params.load(in);
            }
        }
        StringBuilder xml = new StringBuilder("<tulip>");
        String labels = rows(new File(device, "labels.txt"));
        if (!labels.equals("ERRNO DATA")) xml.append("<labels>").append(escape(labels)).append("</labels>");
        xml.append("<params>");
        for (String name : new TreeSet<>(params.stringPropertyNames())) {
            String value = params.getProperty(name).trim();
            for (String encoded : ENCODED_PARAMS) {
                if (name.equals(encoded) && !value.isEmpty()) value = encode(value);
            }
            xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
        }
        return xml.append("</params></tulip>").toString();
    }

    // the lines of a file (columns separated by ';') joined by [ROW] and [COL]; ERRNO DATA when there are none
    private static String rows(File file) throws IOException {
        List<String> rows = new ArrayList<>();
        if (file != null && file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.isBlank() && !line.startsWith("#")) rows.add(String.join("[COL]", line.trim().split(";", -1)));
            }
        }
        return rows.isEmpty() ? "ERRNO DATA" : String.join("[ROW]", rows);
    }

    private void post(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!boundary.find()) {
            reply(ex, 400, "multipart expected");
            return;
        }
        Map<String, byte[]> parts = multipart(ex.getRequestBody().readAllBytes(), boundary.group(1));
        if (!parts.containsKey("sop")) {
            reply(ex, 400, "sop missing");
            return;
        }
        String row = decode(new String(parts.get("sop"), StandardCharsets.ISO_8859_1));
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(row)));
        } catch (Exception e) {
            reply(ex, 400, "malformed row");
            return;
        }
        String number = tag(row, "nro_cell");
        if (device(number) == null) {
            System.out.println("TulipServer: refused punch of unknown device " + number);
            reply(ex, 403, "unknown device");
            return;
        }
        record.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(record, "punches.txt"), true)) {
            out.write((row + "\n").getBytes(StandardCharsets.UTF_8));
        }
        byte[] photo = parts.get("userfile");
        if (photo != null) Files.write(new File(record, number + "_" + tag(row, "id_timbratura") + ".jpg").toPath(), photo);
        System.out.println("TulipServer: punch " + row + (photo != null ? " with photo" : ""));
        reply(ex, 200, "OK");
    }

    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) continue;
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    // the protocol's encoding: each character XORed with an offset from its position and the length,
    // the ISO-8859-1 bytes in Base64, URL-encoded
    private static String encode(String text) {
        String base64 = Base64.getEncoder().encodeToString(xor(text).getBytes(StandardCharsets.ISO_8859_1));
        return URLEncoder.encode(base64, StandardCharsets.UTF_8);
    }

    private static String decode(String field) {
        byte[] bytes = Base64.getMimeDecoder().decode(URLDecoder.decode(field.trim(), StandardCharsets.UTF_8));
        return xor(new String(bytes, StandardCharsets.ISO_8859_1));
    }

    private static String xor(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) out.append((char) (text.charAt(i) ^ ((i + text.length() + 1 + 255) % 255)));
        return out.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
