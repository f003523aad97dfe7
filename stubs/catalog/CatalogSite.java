// Stand-in for the pack catalog site: serves <folder>/<category>/<creator>/<file> on 127.0.0.1, with
// GET /api/list?cat=..&creator=.. and GET /dl/<id>, computed from the files at each request.
// Usage: CatalogSite PORT FOLDER
package catalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

public final class CatalogSite {
    public static void main(String[] args) throws IOException {
        HttpServer site = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("catalog: serving " + Path.of(args[1]).toAbsolutePath() + " at http://127.0.0.1:" + site.getAddress().getPort());
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + site.getAddress().getPort();
        site.createContext("/", ex -> {
            try (ex) {
                String path = ex.getRequestURI().getPath();
                if (path.equals("/api/list")) {
                    List<String> cats = new ArrayList<>();
                    String creator = null;
                    String query = ex.getRequestURI().getRawQuery();
                    for (String kv : query == null ? new String[0] : query.split("&")) {
                        String[] p = kv.split("=", 2);
                        String v = p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "";
                        if (p[0].equals("cat")) cats.add(v);
                        if (p[0].equals("creator")) creator = v;
                    }
                    JsonArray items = new JsonArray();
                    for (Path f : files(folder)) {
                        Path rel = folder.relativize(f);
                        String cat = rel.getName(0).toString(), by = rel.getName(1).toString(), name = rel.getName(2).toString();
                        if (!cats.contains(cat) || (creator != null && !creator.equals(by))) continue;
                        byte[] data = Files.readAllBytes(f);
                        String id = id(f, folder);
                        JsonObject it = new JsonObject();
                        it.addProperty("id", id);
                        int dot = name.lastIndexOf('.');
                        it.addProperty("kind", dot < 0 ? "" : name.substring(dot + 1).toLowerCase());
                        it.addProperty("category", cat);
                        it.addProperty("creator", by);
                        it.addProperty("title", dot < 0 ? name : name.substring(0, dot));
                        it.addProperty("file_name", name);
                        it.addProperty("size", data.length);
                        it.addProperty("sha1", sha1(data));
                        it.addProperty("sync_bytes", syncBytes(f));
                        it.addProperty("download_url", base + "/dl/" + id);
                        items.add(it);
                    }
                    JsonObject list = new JsonObject();
                    list.add("items", items);
                    answer(ex, 200, list.toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    for (Path f : path.startsWith("/dl/") ? files(folder) : List.<Path>of())
                        if (id(f, folder).equals(path.substring(4))) { answer(ex, 200, Files.readAllBytes(f)); return; }
                    answer(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        site.start();
        return site;
    }

    private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /** Files exactly three levels down: category/creator/file. */
    private static List<Path> files(Path folder) throws IOException {
        try (Stream<Path> s = Files.walk(folder, 3)) {
            return s.filter(f -> Files.isRegularFile(f) && folder.relativize(f).getNameCount() == 3).sorted().toList();
        }
    }

    /** Stable across runs: taken from the file's place in the folder. */
    private static String id(Path f, Path folder) {
        return sha1(folder.relativize(f).toString().replace('\\', '/').getBytes(StandardCharsets.UTF_8)).substring(0, 12);
    }

    /** Bytes of the zip's data/NS/dragon_genetics/species/*.json entries (0 for a file that is no zip). */
    private static long syncBytes(Path f) {
        try (ZipFile zip = new ZipFile(f.toFile())) {
            return zip.stream().filter(e -> e.getName().matches("data/[^/]+/dragon_genetics/species/[^/]+\\.json"))
                    .mapToLong(e -> Math.max(0, e.getSize())).sum();
        } catch (IOException e) {
            return 0;
        }
    }

    private static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
