/*
 * A plain stand-in for the vendor's game backend, not the real server. It answers the paths the
 * SDK calls on 127.0.0.1 ports 800 and 80 (the debug hosts, mapped by stubs/hosts) and keeps every
 * request it receives so a test can read it back.
 */
package com.q1.sdk.apm.stub;

import com.q1.sdk.apm.config.GlobalConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendStub {
    public static final String APP_LOG_KEY = "YOUR_DEBUG_APP_LOG_KEY";
    private static final int[] PORTS = {800, 80};
    private static final String OK = "{\"code\":1,\"message\":\"ok\"}";

    /** One received request: its path, its form (or multipart) fields and an uploaded file. */
    public static class Received {
        public final String path;
        public final Map<String, String> fields;
        public final String fileName;
        public final byte[] fileBytes;

        Received(String path, Map<String, String> fields, String fileName, byte[] fileBytes) {
            this.path = path;
            this.fields = fields;
            this.fileName = fileName;
            this.fileBytes = fileBytes;
        }

        @Override
        public String toString() {
            return path + " " + fields + (fileName == null ? "" : " file " + fileName + " (" + fileBytes.length + " bytes)");
        }
    }

    private final String configJson;
    private final List<HttpServer> servers = new ArrayList<>();
    private final List<Received> received = new ArrayList<>();
    private final Map<String, String> pendingTasks = new LinkedHashMap<>();
    private volatile long clockOffset;

    /**
     * @param configJson the MGetConfigData answer (a RemoteConfigRsp body)
     */
    public BackendStub(String configJson) {
        this.configJson = configJson;
    }

    public void start() throws IOException {
        for (int port : PORTS) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this::handle);
            server.start();
            servers.add(server);
        }
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    /** Queues a log upload task that apm/task hands out until apm/status names it. */
    public synchronized void addUploadTask(String taskId, String logDate) {
        pendingTasks.put(taskId, logDate);
    }

    /** Moves the clock that getservertime answers with. */
    public void setClockOffset(long millis) {
        clockOffset = millis;
    }

    /** The requests received so far whose path ends with pathSuffix, oldest first. */
    public synchronized List<Received> received(String pathSuffix) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.path.endsWith(pathSuffix)) {
                list.add(r);
            }
        }
        return list;
    }

    public synchronized void clearReceived() {
        received.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> fields = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), fields);
            String[] file = {null};
            byte[][] fileBytes = {null};
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
                parseMultipart(body, boundary, fields, file, fileBytes);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), fields);
            }
            synchronized (this) {
                received.add(new Received(path, fields, file[0], fileBytes[0]));
            }
            answer(exchange, 200, answerFor(path, fields, fileBytes[0]));
        } catch (RuntimeException e) {
            answer(exchange, 500, "{\"code\":-1,\"message\":\"" + e + "\"}");
        }
    }

    private String answerFor(String path, Map<String, String> f, byte[] fileBytes) {
        if (path.endsWith("AppLog/AddAppStartLog")) {
            return signAnswer(f, "PID", "APPID", "OS", "MOD", "VER", "MAC", "UUID", "RADID", "RSID", "StartTime");
        } else if (path.endsWith("AppLog/AddAppLoginLog")) {
            return signAnswer(f, "APPID", "MAC", "UUID", "RADID", "RSID", "LoginTime", "ServerID");
        } else if (path.endsWith("getservertime")) {
            return "{\"code\":1,\"message\":\"ok\",\"result\":" + (System.currentTimeMillis() + clockOffset) + "}";
        } else if (path.endsWith("MGetConfigData")) {
            return configJson;
        } else if (path.endsWith("apm/task")) {
            StringBuilder tasks = new StringBuilder();
            synchronized (this) {
                for (Map.Entry<String, String> task : pendingTasks.entrySet()) {
                    tasks.append(tasks.length() == 0 ? "" : ",")
                            .append("{\"taskId\":\"").append(task.getKey())
                            .append("\",\"logDate\":\"").append(task.getValue()).append("\"}");
                }
            }
            return "{\"code\":1,\"message\":\"ok\",\"result\":[" + tasks + "]}";
        } else if (path.endsWith("apm/upload")) {
            return fileBytes == null ? "{\"code\":-1,\"message\":\"no file\"}" : OK;
        } else if (path.endsWith("apm/status")) {
            synchronized (this) {
                pendingTasks.remove(f.get("taskId"));
            }
            return OK;
        }
        return "{\"code\":-1,\"message\":\"unknown path\"}";
    }

    /** Success only when Sign is the MD5 of the named fields and the key joined by "_". */
    private static String signAnswer(Map<String, String> fields, String... names) {
        StringBuilder text = new StringBuilder();
        for (String name : names) {
            text.append(fields.get(name)).append('_');
        }
        text.append(APP_LOG_KEY);
        return md5(text.toString()).equals(fields.get("Sign")) ? OK : "{\"code\":-1,\"message\":\"sign error\"}";
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseForm(String form, Map<String, String> fields) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart body into its text fields and the one file part. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, String[] file, byte[][] fileBytes) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2; // past "\r\n" (or "--" at the end)
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2); // drop the "\r\n" before the delimiter
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (fileName != null) {
                file[0] = fileName;
                fileBytes[0] = content;
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String headerValue(String headers, String attribute) {
        String key = " " + attribute + "=\"";
        int i = headers.indexOf(key);
        if (i < 0) {
            key = ";" + attribute + "=\"";
            i = headers.indexOf(key);
        }
        return i < 0 ? null : headers.substring(i + key.length(), headers.indexOf('"', i + key.length()));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts the stand-in with GlobalConfig.defaultConfig, or the config JSON in the file args[0]. */
    public static void main(String[] args) throws Exception {
        String config = args.length > 0
                ? new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)
                : GlobalConfig.defaultConfig;
        BackendStub stub = new BackendStub(config);
        stub.start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("BackendStub listening on 127.0.0.1 ports 800 and 80");
        Thread.currentThread().join();
    }
}
