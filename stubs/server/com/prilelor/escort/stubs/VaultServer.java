// Stand-in for the evidence vault endpoint and the permission-rules host, which cannot be had
// here. It takes the multipart form that OssUploadManager sends (token, cid, file), stores the
// file and answers {"code":200,"url":...} with the stored file's address, or a code other than 200
// with a "msg"; it serves the stored files, and a rules file for PermissionRuleManager.
//
// Start it alone: java -cp target/test-classes com.prilelor.escort.stubs.VaultServer PORT DIR [RULES]
package com.prilelor.escort.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class VaultServer {
    private final HttpServer server;
    private final File storageDir;
    private final File rulesFile;

    private VaultServer(int port, File storageDir, File rulesFile) throws IOException {
        this.storageDir = storageDir;
        this.rulesFile = rulesFile;
        storageDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload_vault_media.php", this::handleUpload);
        server.createContext("/vault/", this::handleStoredFile);
        server.createContext("/permissions_rules.json", this::handleRules);
        server.start();
    }

    /** Port 0 picks a free port. rulesFile may be null, and then the rules address answers 404. */
    public static VaultServer start(int port, File storageDir, File rulesFile) throws IOException {
        return new VaultServer(port, storageDir, rulesFile);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handleUpload(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            sendJson(exchange, "{\"code\":400,\"msg\":\"需要 multipart 表单\"}");
            return;
        }
        Map<String, Part> parts = parseMultipart(exchange.getRequestBody().readAllBytes(),
                contentType.substring(at + "boundary=".length()).replace("\"", ""));
        Part token = parts.get("token");
        Part file = parts.get("file");
        if (token == null || token.data.length == 0) {
            sendJson(exchange, "{\"code\":401,\"msg\":\"缺少 token\"}");
        } else if (file == null || file.filename == null || file.data.length == 0) {
            sendJson(exchange, "{\"code\":400,\"msg\":\"缺少文件\"}");
        } else {
            String storedName = UUID.randomUUID() + "_" + new File(file.filename).getName();
            Files.write(new File(storageDir, storedName).toPath(), file.data);
            sendJson(exchange, "{\"code\":200,\"url\":\"" + baseUrl() + "/vault/" + storedName + "\"}");
        }
    }

    private void handleStoredFile(HttpExchange exchange) throws IOException {
        File stored = new File(storageDir, new File(exchange.getRequestURI().getPath()).getName());
        if (stored.isFile()) send(exchange, 200, "video/mp4", Files.readAllBytes(stored.toPath()));
        else send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private void handleRules(HttpExchange exchange) throws IOException {
        if (rulesFile != null && rulesFile.isFile()) send(exchange, 200, "application/json", Files.readAllBytes(rulesFile.toPath()));
        else send(exchange, 404, "text/plain", "no rules".getBytes(StandardCharsets.UTF_8));
    }

    private static final class Part {
        String filename;
        byte[] data;
    }

    /** Splits a multipart/form-data body at its boundary into its named parts. */
    private static Map<String, Part> parseMultipart(byte[] body, String boundary) {
        Map<String, Part> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String name = headerParam(headers, "name");
            if (name != null) {
                Part part = new Part();
                part.filename = headerParam(headers, "filename");
                int dataStart = headersEnd + 4;
                part.data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, next - 2));
                parts.put(name, part);
            }
            start = next;
        }
        return parts;
    }

    private static String headerParam(String headers, String param) {
        String key = " " + param + "=\"";
        int at = headers.indexOf(key);
        if (at < 0) at = headers.indexOf(";" + key.substring(1));
        if (at < 0) return null;
        int valueStart = headers.indexOf('"', at) + 1;
        return headers.substring(valueStart, headers.indexOf('"', valueStart));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "target/vault");
        VaultServer server = start(port, dir, args.length > 2 ? new File(args[2]) : null);
        System.out.println("Vault stand-in at " + server.baseUrl() + "/upload_vault_media.php, files in " + dir);
    }
}
