/*
 * Sign-in, file calls and downloads all answer on one local host and port here, whereas the vendor
 * spreads them over separate hosts for OAuth, the REST API and downloads.
 */
package stubs;

import com.baidu.pcs.BaiduPCSActionInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Stand-in for the vendor's cloud storage server (its PCS REST API) and the token service of its
 * sign-in: an HTTP server on this machine, at the address of BaiduPCSActionInfo.PCS_SERVER, over a
 * local folder whose path is the system property stubs.pcs.root. Requests and answers take the
 * shape of the vendor's public REST docs (JSON, error_code/error_msg). It serves:
 * <ul>
 * <li>/oauth/2.0/token: a new token (every caller is the one user USER); /oauth/2.0/tokenlogin
 * redirects to redirect_uri for a valid token; /rest/2.0/passport/users/getLoggedInUser and
 * .../auth/revokeAuthorization;</li>
 * <li>/rest/2.0/pcs/file, quota, thumbnail, stream: the files under the folder, with error 110
 * without a valid token, 31066 not found, 31061 exists, 31079 no instant-upload match, 31112
 * over QUOTA;</li>
 * <li>/rest/2.0/services/cloud_dl: offline downloads, fetched by the server itself;</li>
 * <li>/link/ID: the file behind a link, without a token.</li>
 * </ul>
 * A video asked for in a codec is served as it is stored: there is no transcoder here. Tokens,
 * links, diff cursors and offline tasks live in memory. start() runs once a JVM, whichever
 * class loader calls it; freshFolder() gives the next requests an empty folder.
 */
public final class PcsServer {

    public static final String ROOT_PROPERTY = "stubs.pcs.root";
    public static final String USER = "cloud user";
    /**
     * QUOTA is fixed at 2L << 30 = 2147483648 bytes (2 GiB) for every token, not read from an
     * account as the vendor's quota call is.
     */
    static final long QUOTA = 2L << 30;
    private static final String STARTED_PROPERTY = "stubs.pcs.started";
    private static final int SLICE = 256 * 1024;
    private static final Map<String, String[]> MEDIA = Map.of(
            "image", new String[] { "jpg", "jpeg", "png", "gif", "bmp", "webp" },
            "video", new String[] { "mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "rmvb" },
            "audio", new String[] { "mp3", "wav", "aac", "ogg", "flac", "m4a", "wma", "amr" },
            "doc", new String[] { "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt" });

    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    /** Link id to { fs_id, "web" or "file" }. */
    private static final Map<String, String[]> LINKS = new ConcurrentHashMap<>();
    /** Cursor to { root, snapshot of path to entry }. */
    private static final Map<String, Object[]> CURSORS = new ConcurrentHashMap<>();
    private static final Map<String, CloudTask> TASKS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    private PcsServer() {
    }

    /** Serves on the port of PCS_SERVER; another JVM or copy already serving there is kept. */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED_PROPERTY) != null) {
                return;
            }
            System.setProperty(STARTED_PROPERTY, "true");
            if (System.getProperty(ROOT_PROPERTY) == null) {
                freshFolder();
            }
            try {
                HttpServer server = HttpServer.create(
                        new InetSocketAddress("localhost", URI.create(BaiduPCSActionInfo.PCS_SERVER).getPort()), 0);
                server.createContext("/", PcsServer::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "pcs-standin");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            } catch (BindException e) {
                // the port is served already
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** An empty folder that the server serves from now on; the JVM's end deletes them all. */
    public static Path freshFolder() {
        try {
            Path folders = Paths.get(System.getProperty("java.io.tmpdir"), "pcs-standin-" + ProcessHandle.current().pid());
            synchronized (System.getProperties()) {
                if (!Files.exists(folders)) {
                    Files.createDirectories(folders);
                    Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(folders)));
                }
            }
            Path root = Files.createTempDirectory(folders, "root");
            System.setProperty(ROOT_PROPERTY, root.toString());
            return root;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An answer with an error_code. */
    private static final class PcsError extends RuntimeException {
        final int status;
        final int code;

        PcsError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** A test may make downloads wait this many ms first (system property), as on a slow link. */
    public static final String LATENCY_PROPERTY = "stubs.pcs.latency";

    private static void slowLink() {
        try {
            Thread.sleep(Long.getLong(LATENCY_PROPERTY, 0));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static PcsError notFound(String path) {
        return new PcsError(404, 31066, "file does not exist: " + path);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = params(ex, body);
            String path = ex.getRequestURI().getPath();
            Path root = Paths.get(System.getProperty(ROOT_PROPERTY));
            if (path.startsWith("/link/")) {
                String[] link = LINKS.get(path.substring("/link/".length()));
                serve(ex, link == null ? null : byFsId(root, link[0]), "web".equals(link == null ? null : link[1]));
                return;
            }
            if (path.equals("/oauth/2.0/token")) {
                // Any request gets a fresh token, with no client id, secret or grant type checked,
                // whereas the vendor's OAuth endpoint refuses unknown clients.
                String token = UUID.randomUUID().toString();
                TOKENS.add(token);
                // expires_in says 2592000 seconds (30 days), yet a token here stays valid until
                // revoked or the JVM ends. The vendor's tokens stop working once that lifetime has
                // passed.
                json(ex, obj("access_token", token, "expires_in", 2592000, "scope", "basic netdisk"));
                return;
            }
            if (!TOKENS.contains(q.get("access_token"))) {
                throw new PcsError(401, 110, "Access token invalid or no longer valid");
            }
            String method = path.substring(path.lastIndexOf('/') + 1) + ":" + q.get("method");
            switch (method) {
                case "tokenlogin:null" -> {
                    ex.getResponseHeaders().add("Location", q.get("redirect_uri"));
                    ex.sendResponseHeaders(302, -1);
                    ex.close();
                }
                case "getLoggedInUser:null" -> json(ex, obj("uid", 1, "uname", USER));
                case "revokeAuthorization:null" -> json(ex, obj("result", TOKENS.remove(q.get("access_token")) ? 1 : 0));
                case "quota:info" -> json(ex, obj("quota", QUOTA, "used", used(root)));
                case "thumbnail:generate" -> thumbnail(ex, existing(root, q.get("path")), q);
                case "file:download", "file:streaming", "stream:download" -> {
                    slowLink();
                    serve(ex, existing(root, q.get("path")), false);
                }
                case "file:batchdownload" -> zip(ex, root, items(q, "path"));
                case "stream:list" -> streamList(ex, root, q);
                case "file:diff" -> diff(ex, root, q.get("cursor"));
                default -> json(ex, method.startsWith("cloud_dl:") ? cloudDownload(root, method, q) : file(root, method, q, ex, body));
            }
        } catch (PcsError e) {
            json(ex, e.status, obj("error_code", e.code, "error_msg", e.getMessage(), "request_id", IDS.incrementAndGet()));
        } catch (IOException | RuntimeException e) {
            try {
                json(ex, 500, obj("error_code", 31021, "error_msg", String.valueOf(e), "request_id", IDS.incrementAndGet()));
            } catch (IOException | RuntimeException late) {
                ex.close();
            }
        }
    }

    private static Map<String, Object> file(Path root, String method, Map<String, String> q, HttpExchange ex,
            byte[] body) throws IOException {
        switch (method) {
            case "file:list": {
                Path dir = existing(root, q.get("path"));
                // limit is never read, so the whole folder comes back in one reply. The vendor's
                // list call takes a limit range to page it.
                Comparator<Map<String, Object>> order = Comparator.comparing(e -> (Comparable) e.get(
                        "time".equals(q.get("by")) ? "mtime" : "size".equals(q.get("by")) ? "size" : "path"));
                return obj("list", children(root, dir, false).stream()
                        .sorted("desc".equals(q.get("order")) ? order.reversed() : order).collect(Collectors.toList()));
            }
            case "file:search": {
                String word = q.getOrDefault("wd", "").toLowerCase(Locale.ROOT);
                return obj("list", children(root, existing(root, q.get("path")), "1".equals(q.get("re"))).stream()
                        .filter(e -> name((String) e.get("path")).toLowerCase(Locale.ROOT).contains(word))
                        .collect(Collectors.toList()));
            }
            case "file:meta":
                return obj("list", List.of(entry(root, existing(root, q.get("path")))));
            case "file:mkdir": {
                Path dir = absent(root, q.get("path"));
                Files.createDirectories(dir);
                return entry(root, dir);
            }
            case "file:delete":
                for (String path : items(q, "path")) {
                    delete(existing(root, path));
                }
                return obj("request_id", IDS.incrementAndGet());
            case "file:copy":
            case "file:move": {
                List<Object> done = new ArrayList<>();
                JSONArray list = param(q).optJSONArray("list");
                for (int i = 0; i < list.length(); i++) {
                    String from = list.optJSONObject(i).optString("from");
                    String to = list.optJSONObject(i).optString("to");
                    Path source = existing(root, from);
                    Path target = absent(root, to);
                    Files.createDirectories(target.getParent());
                    if (method.equals("file:move")) {
                        Files.move(source, target);
                    } else {
                        fits(root, size(source), 0);
                        copyTree(source, target);
                    }
                    done.add(obj("from", from, "to", to));
                }
                return obj("extra", obj("list", done));
            }
            case "file:upload":
                return store(root, q, part(ex, body));
            // Only files already under this folder can match here, whereas the vendor's rapid
            // upload matches any file it stores with the same length and MD5s. The slice MD5
            // covers the first SLICE = 262144 bytes.
            case "file:rapidupload":
                try (Stream<Path> walk = Files.walk(root)) {
                    for (Path p : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                        if (Files.size(p) == Long.parseLong(q.get("content-length")) && md5(p, Long.MAX_VALUE)
                                .equals(q.get("content-md5")) && md5(p, SLICE).equals(q.get("slice-md5"))) {
                            return store(root, q, Files.readAllBytes(p));
                        }
                    }
                }
                throw new PcsError(404, 31079, "file md5 not found, you can use upload API to upload the whole file.");
            case "file:createlink":
            case "file:createweblink": {
                List<String> ids = q.containsKey("fs_ids") ? Arrays.asList(q.get("fs_ids").split(","))
                        : List.of(entry(root, existing(root, q.get("path"))).get("fs_id").toString());
                List<String> links = new ArrayList<>();
                for (String id : ids) {
                    if (byFsId(root, id) == null) {
                        throw notFound("fs_id " + id);
                    }
                    String link = UUID.randomUUID().toString();
                    LINKS.put(link, new String[] { id, method.equals("file:createweblink") ? "web" : "file" });
                    links.add(BaiduPCSActionInfo.PCS_SERVER + "/link/" + link);
                }
                return obj("links", links);
            }
            case "file:deletelink":
                if (!LINKS.values().removeIf(link -> link[0].equals(q.get("fs_id")))) {
                    throw notFound("link of fs_id " + q.get("fs_id"));
                }
                return obj("request_id", IDS.incrementAndGet());
            default:
                throw new PcsError(400, 31023, "param error: method " + method);
        }
    }

    /** Writes an upload to path, by the ondup rule: 31061, overwrite, or a dated new copy. */
    private static Map<String, Object> store(Path root, Map<String, String> q, byte[] data) throws IOException {
        Path target = local(root, q.get("path"));
        String ondup = q.get("ondup");
        if (Files.exists(target) && "newcopy".equals(ondup)) {
            String name = target.getFileName().toString();
            int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
            target = target.resolveSibling(name.substring(0, dot) + "_"
                    + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date()) + name.substring(dot));
        } else if (!"overwrite".equals(ondup)) {
            absent(root, q.get("path"));
        }
        fits(root, data.length, Files.isRegularFile(target) ? Files.size(target) : 0);
        Files.createDirectories(target.getParent());
        Files.write(target, data);
        Map<String, Object> entry = entry(root, target);
        entry.put("md5", md5(target, Long.MAX_VALUE));
        return entry;
    }

    private static void diff(HttpExchange ex, Path root, String cursor) throws IOException {
        Object[] before = cursor == null ? null : CURSORS.get(cursor);
        boolean reset = before == null || !root.toString().equals(before[0]);
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> old = reset ? new TreeMap<>() : (Map<String, Map<String, Object>>) before[1];
        Map<String, Map<String, Object>> now = new TreeMap<>();
        for (Map<String, Object> e : children(root, root, true)) {
            e.put("revision", Files.getLastModifiedTime(local(root, (String) e.get("path"))).toMillis());
            e.put("isdelete", 0);
            now.put((String) e.get("path"), e);
        }
        Map<String, Object> entries = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : old.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                Map<String, Object> gone = new LinkedHashMap<>(e.getValue());
                gone.put("isdelete", 1);
                entries.put(e.getKey(), gone);
            }
        }
        for (Map.Entry<String, Map<String, Object>> e : now.entrySet()) {
            if (!e.getValue().equals(old.get(e.getKey()))) {
                entries.put(e.getKey(), e.getValue());
            }
        }
        String next = String.valueOf(IDS.incrementAndGet());
        CURSORS.put(next, new Object[] { root.toString(), now });
        // has_more is always false: every change since the cursor comes in one reply, where the
        // vendor may split a long diff over several calls.
        json(ex, obj("entries", entries, "has_more", false, "reset", reset, "cursor", next));
    }

    private static void streamList(HttpExchange ex, Path root, Map<String, String> q) throws IOException {
        // The kind is judged here by file extension alone, from the MEDIA lists, not by the
        // vendor's own file category. A type with no list matches nothing.
        List<String> types = Arrays.asList(MEDIA.getOrDefault(q.get("type"), new String[0]));
        List<Map<String, Object>> all = children(root, root, true).stream().filter(e -> (Integer) e.get("isdir") == 0
                && types.contains(extension((String) e.get("path")))).collect(Collectors.toList());
        int start = Math.min(all.size(), Integer.parseInt(q.getOrDefault("start", "0")));
        int limit = Integer.parseInt(q.getOrDefault("limit", String.valueOf(all.size())));
        json(ex, obj("total", all.size(), "start", start, "limit", limit,
                "list", all.subList(start, Math.min(all.size(), start + limit))));
    }

    /** The image scaled to fit width x height, as a JPEG of the given quality. */
    private static void thumbnail(HttpExchange ex, Path file, Map<String, String> q) throws IOException {
        BufferedImage image = ImageIO.read(file.toFile());
        if (image == null) {
            throw new PcsError(400, 31023, "param error: not an image");
        }
        double scale = Math.min(Double.parseDouble(q.get("width")) / image.getWidth(),
                Double.parseDouble(q.get("height")) / image.getHeight());
        BufferedImage thumb = new BufferedImage(Math.max(1, (int) Math.round(image.getWidth() * scale)),
                Math.max(1, (int) Math.round(image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(0, Math.min(100, Integer.parseInt(q.get("quality")))) / 100f);
        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(thumb, null, null), param);
        }
        writer.dispose();
        ex.getResponseHeaders().add("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, out.size());
        ex.getResponseBody().write(out.toByteArray());
        ex.close();
    }

    /** The entries as one zip archive with GBK names, each folder with what it holds. */
    private static void zip(HttpExchange ex, Path root, List<String> paths) throws IOException {
        List<Path> targets = new ArrayList<>();
        for (String path : paths) {
            targets.add(existing(root, path));
        }
        ex.getResponseHeaders().add("Content-Type", "application/zip");
        ex.sendResponseHeaders(200, 0);
        try (ZipOutputStream zip = new ZipOutputStream(ex.getResponseBody(), Charset.forName("GBK"))) {
            for (Path target : targets) {
                try (Stream<Path> walk = Files.walk(target)) {
                    for (Path p : walk.collect(Collectors.toList())) {
                        String name = target.getParent().relativize(p).toString().replace('\\', '/');
                        zip.putNextEntry(new ZipEntry(Files.isDirectory(p) ? name + "/" : name));
                        if (Files.isRegularFile(p)) {
                            Files.copy(p, zip);
                        }
                        zip.closeEntry();
                    }
                }
            }
        }
        ex.close();
    }

    private static Map<String, Object> cloudDownload(Path root, String method, Map<String, String> q) {
        switch (method) {
            case "cloud_dl:add_task": {
                CloudTask task = new CloudTask(q.get("source_url"), q.get("save_path"), q.get("file_name"));
                TASKS.put(task.id, task);
                Thread thread = new Thread(() -> task.fetch(root), "pcs-standin-cloud-dl");
                thread.setDaemon(true);
                thread.start();
                return obj("task_id", task.id, "request_id", IDS.incrementAndGet());
            }
            case "cloud_dl:query_task": {
                Map<String, Object> info = new LinkedHashMap<>();
                for (String id : q.getOrDefault("task_ids", "").split(",")) {
                    CloudTask task = TASKS.get(id);
                    if (task != null) {
                        info.put(id, task.info());
                    }
                }
                return obj("task_info", info);
            }
            case "cloud_dl:list_task": {
                List<CloudTask> all = TASKS.values().stream()
                        .filter(t -> !q.containsKey("status") || String.valueOf(t.status).equals(q.get("status")))
                        .sorted(Comparator.comparing((CloudTask t) -> Long.parseLong(t.id)))
                        .collect(Collectors.toList());
                if ("0".equals(q.get("asc"))) {
                    Collections.reverse(all);
                }
                int start = Math.min(all.size(), Integer.parseInt(q.getOrDefault("start", "0")));
                int end = q.containsKey("limit") ? Math.min(all.size(), start + Integer.parseInt(q.get("limit"))) : all.size();
                return obj("task_info", all.subList(start, end).stream().map(CloudTask::info).collect(Collectors.toList()),
                        "total", all.size());
            }
            case "cloud_dl:cancel_task": {
                CloudTask task = TASKS.get(q.get("task_id"));
                if (task == null) {
                    throw new PcsError(404, 36016, "task not found: " + q.get("task_id"));
                }
                if (task.status == 1) {
                    task.status = 8;
                }
                return obj("request_id", IDS.incrementAndGet());
            }
            default:
                throw new PcsError(400, 31023, "param error: method " + method);
        }
    }

    /** An offline download; status 0 done, 1 running, 2 failed, 3 source not found, 6 no space, 7 exists, 8 cancelled. */
    private static final class CloudTask {
        final String id = String.valueOf(IDS.incrementAndGet());
        final String url;
        final String savePath;
        final String fileName;
        volatile int status = 1;
        volatile long fileSize = 0;
        volatile long finished = 0;

        CloudTask(String url, String savePath, String fileName) {
            this.url = url;
            this.savePath = savePath;
            this.fileName = fileName != null ? fileName : name(URI.create(url).getPath());
        }

        Map<String, Object> info() {
            return obj("task_id", id, "source_url", url, "save_path", savePath, "status", status,
                    "file_size", fileSize, "finished_size", finished);
        }

        void fetch(Path root) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() >= 300) {
                    status = 3;
                    return;
                }
                fileSize = connection.getContentLengthLong();
                Path target = local(root, savePath + "/" + fileName);
                if (Files.exists(target)) {
                    status = 7;
                    return;
                }
                if (used(root) + fileSize > QUOTA) {
                    status = 6;
                    return;
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    for (int n; status == 1 && (n = in.read(buffer)) != -1; finished += n) {
                        out.write(buffer, 0, n);
                    }
                }
                if (status == 8) {
                    Files.deleteIfExists(target);
                } else {
                    status = 0;
                }
            } catch (IOException | RuntimeException e) {
                status = 2;
            }
        }
    }

    /** Sends file from the byte a Range header asks for; web links as an attachment. */
    private static void serve(HttpExchange ex, Path file, boolean attachment) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            throw notFound(ex.getRequestURI().getPath());
        }
        long size = Files.size(file);
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the start of a Range is read. For example, bytes=100-199 on a 1000-byte file still
        // sends bytes 100 to 999, with Content-Range bytes 100-999/1000, whereas an HTTP server
        // that honors ranges sends just the 100 bytes asked for.
        long from = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (attachment) {
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
        }
        if (range != null) {
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        }
        ex.sendResponseHeaders(range == null ? 200 : 206, size == from ? -1 : size - from);
        try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            in.transferTo(out);
        } catch (IOException e) {
            // the client went away, as a paused transfer does
        }
        ex.close();
    }

    private static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> params = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String form = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? new String(body, StandardCharsets.UTF_8) : "";
        for (String pair : (ex.getRequestURI().getRawQuery() + "&" + form).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static JSONObject param(Map<String, String> q) {
        try {
            return new JSONObject(q.getOrDefault("param", "{}"));
        } catch (JSONException e) {
            throw new PcsError(400, 31023, "param error: " + e.getMessage());
        }
    }

    /** The key of each item of param's list, or the request's own key. */
    private static List<String> items(Map<String, String> q, String key) {
        List<String> items = new ArrayList<>();
        JSONArray list = param(q).optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            items.add(list.optJSONObject(i).optString(key));
        }
        if (list == null) {
            items.add(q.get(key));
        }
        return items;
    }

    /** The content of the first part of a multipart body. */
    private static byte[] part(HttpExchange ex, byte[] body) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] boundary = ("\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4;
        int end = indexOf(body, boundary, start);
        if (start < 4 || end < 0) {
            throw new PcsError(400, 31023, "param error: no file part");
        }
        return Arrays.copyOfRange(body, start, end);
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            if (Arrays.equals(data, i, i + what.length, what, 0, what.length)) {
                return i;
            }
        }
        return -1;
    }

    private static Path local(Path root, String remote) {
        Path path = root.resolve(String.valueOf(remote).replaceFirst("^/+", "")).normalize();
        if (remote == null || !path.startsWith(root)) {
            throw new PcsError(400, 31023, "param error: path " + remote);
        }
        return path;
    }

    private static Path existing(Path root, String remote) {
        Path path = local(root, remote);
        if (!Files.exists(path)) {
            throw notFound(remote);
        }
        return path;
    }

    private static Path absent(Path root, String remote) {
        Path path = local(root, remote);
        if (Files.exists(path)) {
            throw new PcsError(400, 31061, "file already exists: " + remote);
        }
        return path;
    }

    private static Path byFsId(Path root, String fsId) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(p -> fsId.equals(String.valueOf(ino(p)))).findFirst().orElse(null);
        }
    }

    private static Object ino(Path p) {
        try {
            // fs_id here is the file's inode from the unix attribute view, so it needs a file
            // system that has that view, and a deleted file's number may be reused. The vendor's
            // fs_id is an id it assigns itself.
            return Files.getAttribute(p, "unix:ino");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, Object> entry(Path root, Path p) throws IOException {
        boolean dir = Files.isDirectory(p);
        return obj("fs_id", ino(p), "path", "/" + root.relativize(p).toString().replace('\\', '/'),
                "size", dir ? 0 : Files.size(p), "isdir", dir ? 1 : 0,
                "ctime", ((FileTime) Files.getAttribute(p, "creationTime")).toMillis() / 1000,
                "mtime", Files.getLastModifiedTime(p).toMillis() / 1000);
    }

    private static List<Map<String, Object>> children(Path root, Path dir, boolean recursive) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        try (Stream<Path> walk = recursive ? Files.walk(dir) : Files.list(dir)) {
            for (Path p : walk.filter(p -> !p.equals(dir)).sorted().collect(Collectors.toList())) {
                list.add(entry(root, p));
            }
        }
        return list;
    }

    private static long size(Path p) throws IOException {
        try (Stream<Path> walk = Files.walk(p)) {
            return walk.filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum();
        }
    }

    private static long used(Path root) {
        try {
            return size(root);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** 31112 when adding bytes in place of replaced ones passes QUOTA. */
    private static void fits(Path root, long bytes, long replaced) {
        if (used(root) - replaced + bytes > QUOTA) {
            throw new PcsError(400, 31112, "exceed quota");
        }
    }

    private static void delete(Path target) {
        try (Stream<Path> walk = Files.walk(target)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void copyTree(Path source, Path target) throws IOException {
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path p : walk.collect(Collectors.toList())) {
                Files.copy(p, target.resolve(source.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    /** The MD5 of the first bytes of file, in hex. */
    private static String md5(Path file, long bytes) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(in.readNBytes((int) Math.min(bytes, Files.size(file))));
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String extension(String path) {
        return name(path).substring(name(path).lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void json(HttpExchange ex, Map<String, Object> answer) throws IOException {
        json(ex, 200, answer);
    }

    private static void json(HttpExchange ex, int status, Map<String, Object> answer) throws IOException {
        byte[] bytes = new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
