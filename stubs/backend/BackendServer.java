/*
 * Stand-in replacement for the app's backend server (the real one can't be had), for running and
 * testing the app. It listens on 127.0.0.1 and serves what the app calls:
 * /study/<call> and /API/<data>.json (JSON objects), the HTML pages, /RESOURCES/MQA/<dir>/<file>
 * (placeholder pictures and audio, uploaded profile pictures) and /store/apps/details, an
 * app-store stand-in for the update check. This file is the HTTP side; State holds the data
 * (seed.json) and the answers. The app is pointed here by -Dhorizons.server=<url()>.
 * Run: java backend.BackendServer PORT [path/to/seed.json]
 */
package backend;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.*;

public final class BackendServer {
    private static final Pattern RESOURCE = Pattern.compile("/RESOURCES/MQA/([^/]+)/([^/]+)");
    private static final byte[] MP3 = new byte[417 * 8]; // eight silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono)
    static {
        for (int i = 0; i < MP3.length; i += 417) { MP3[i] = (byte) 0xFF; MP3[i + 1] = (byte) 0xFB; MP3[i + 2] = (byte) 0x90; MP3[i + 3] = (byte) 0xC0; }
    }

    private final State state;
    private final HttpServer http;
    private final Set<String> dropped = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool = Executors.newCachedThreadPool(task -> {
        Thread t = new Thread(task, "backend");
        t.setDaemon(true);
        return t;
    });

    private BackendServer(int port, String seedFile) throws IOException {
        state = new State(seedFile);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : null);
        System.out.println("Backend stand-in on " + server.url());
        Thread.currentThread().join();
    }

    /** Starts on the port (0: a free one) with the seed from the class path (backend/seed.json). */
    public static BackendServer start(int port) { return start(port, null); }

    /** Starts on the port with the seed file at that path (null: the class path's). */
    public static BackendServer start(int port, String seedFile) {
        try { return new BackendServer(port, seedFile); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public int port() { return http.getAddress().getPort(); }
    /** The value for -Dhorizons.server. */
    public String url() { return "http://127.0.0.1:" + port() + "/"; }
    /** Back to the seed data: members, scores, comments..., and no tokens, codes or logs. */
    public void reset() { state.load(); dropped.clear(); }

    /** From now on, requests whose path starts with one of these (e.g. "/study/loadComment") are dropped unanswered, as when the network fails; drop() answers all again. */
    public void drop(String... paths) { dropped.clear(); dropped.addAll(Arrays.asList(paths)); }

    /** The verify code mobileregLoad would have e-mailed to this address (null if none pending). */
    public String verifyCode(String email) { return state.verifyCode(email); }
    /** The confirm code forgotpwd would have e-mailed for this employee id or e-mail address (null if none). */
    public String resetCode(String lid) { return state.resetCode(lid); }
    /** The version the store page shows (seed: 2.19.4, the app's own, so no forced update). */
    public void setStoreVersion(String version) { state.setStoreVersion(version); }
    /** What needForceUpdate answers (seed: true; an update is forced only when the store version differs too). */
    public void setForceUpdate(boolean force) { state.setForceUpdate(force); }
    /** A fresh bt for a member, as login would give (null for an unknown member). */
    public String issueToken(int memberId) { return state.issueToken(memberId); }
    /** The push registration id (devicetoken) the member's app sent at its last login (null for an unknown member). */
    public String deviceToken(int memberId) { return state.deviceToken(memberId); }
    /** The usage logs received (uploadLog) and module views (view_module_log), oldest first. */
    public List<Map<String, Object>> logs() { return state.logs(); }
    /** The modules the member has viewed (seed, video_finish, readModule), oldest first (null for an unknown member). */
    public List<Integer> viewed(int memberId) { return state.viewed(memberId); }
    /** Sets the url of the module's video; null: the video is not ready (getVideoFromIP answers url null). */
    public void setVideoUrl(int mid, String url) { state.setVideoUrl(mid, url); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            State.Req r = request(ex);
            String path = ex.getRequestURI().getPath(), html;
            if (dropped.stream().anyMatch(path::startsWith)) { ex.close(); return; }
            Matcher resource = RESOURCE.matcher(path);
            if (path.equals("/store/apps/details")) send(ex, 200, "text/html; charset=utf-8", state.storePage());
            else if (path.equals("/RESOURCES/msg.html")) send(ex, 200, "text/html; charset=utf-8", state.page("msg", r));
            else if (resource.matches()) resource(ex, resource.group(1), resource.group(2));
            else if (path.startsWith("/study/") && (html = state.page(path.substring(7), r)) != null) send(ex, 200, "text/html; charset=utf-8", html);
            else if (path.startsWith("/study/") || path.startsWith("/API/")) {
                String answer = state.call(path.startsWith("/API/") ? path.substring(1) : path.substring(7), r);
                if (answer != null) send(ex, 200, "application/json; charset=utf-8", answer);
                else json(ex, 404, State.fail("Unknown call " + path));
            } else json(ex, 404, State.fail("Not found: " + path));
        } catch (State.Refused e) {
            json(ex, 403, State.fail(e.getMessage()));
        } catch (Exception e) {
            json(ex, 500, State.fail(String.valueOf(e)));
        }
    }

    /** The parameters of the form body (url-encoded UTF-8 or multipart) and of the query string (the body's win). */
    private State.Req request(HttpExchange ex) throws IOException {
        State.Req r = new State.Req();
        String host = ex.getRequestHeaders().getFirst("Host"), type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        r.base = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream in = ex.getRequestBody()) { for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n); }
        if (type.startsWith("multipart/form-data")) multipart(r, body.toByteArray(), type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        else form(r.p, new String(body.toByteArray(), StandardCharsets.UTF_8));
        form(r.p, ex.getRequestURI().getRawQuery());
        return r;
    }

    private static void form(Map<String, String> p, String s) throws IOException {
        if (s == null) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (!pair.isEmpty())
                p.putIfAbsent(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    /** Text parts become parameters, the file part (picUpdate's uploadFile) the upload. */
    private static void multipart(State.Req r, byte[] body, String boundary) {
        String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte, so the file's bytes come back intact
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (!name.find()) continue;
            String content = part.substring(head + 4);
            byte[] bytes = (content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, head).contains("filename=")) r.upload = bytes;
            else r.p.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private void resource(HttpExchange ex, String dir, String name) throws IOException {
        byte[] upload = state.upload(dir, name);
        if (upload != null) send(ex, 200, "image/jpeg", upload);
        else if (!state.known(dir, name)) json(ex, 404, State.fail("No such file: " + dir + "/" + name));
        else if (name.matches("(?i).*\\.(png|jpe?g|gif)")) send(ex, 200, "image/png", png(name.hashCode() | 0x808080));
        else send(ex, 200, name.endsWith(".mp4") ? "video/mp4" : "audio/mpeg", MP3);
    }

    /** A 16x16 PNG of one colour. */
    static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < 16; y++) { z.write(0); for (int x = 0; x < 16; x++) { z.write(rgb >> 16); z.write(rgb >> 8); z.write(rgb); } }
        }
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static void json(HttpExchange ex, int status, Object answer) throws IOException {
        send(ex, status, "application/json; charset=utf-8", State.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
