/*
 * Fetches a pack list from the configured catalog, filters it, and installs qualifying zip packs
 * into the game's packs folder. run stops overlapping checks, calls doRun, then announces and logs
 * the Result. doRun checks each catalog item against local files (by SHA-1 through the cached
 * localHashes, and by lowercase file name) and against the saved handled set of "id:sha" keys. It
 * then applies the size, per-run and species-JSON budget limits before download fetches the pack
 * and it is verified and written. The handled set is read once at the start of doRun and written
 * back once at its end.
 */
package net.teltera.genopull;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The actual pull: ask the catalog for its pack list, download new .zip packs into the packs folder,
 * skip anything already present or previously handled, and remember what was handled so a deleted
 * pack isn't re-downloaded (unless REDOWNLOAD_DELETED is set). Also tallies how much installed species JSON
 * the Book of Dragons login sync will ship and skips any pack that would push it past the configured budget.
 */
public final class Puller {

    private static final Gson GSON = new Gson();
    /**
     * Any run of characters other than letters, digits, underscore, dot and hyphen becomes one
     * underscore, so "My Pack!.zip" turns into "My_Pack_.zip".
     */
    private static final Pattern UNSAFE_CHARS = Pattern.compile("[^A-Za-z0-9_.-]+");
    /**
     * Static, so the one-run-at-a-time guard covers every Puller instance, not just this one.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    private final MinecraftServer server;
    private final HttpClient http;

    public Puller(MinecraftServer server) {
        this.server = server;
        // Redirects are followed, so a download_url answered with a redirect still ends in a 200
        // body; the same timeout is also set on each request.
        this.http = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(PullConfig.TIMEOUT_SECONDS.get()))
                .build();
    }

    /**
     * Tallies filled in by doRun and read by announce and by the log line in run; items skipped
     * for kind or category are counted only in seen.
     */
    public static final class Result {
        public final List<String> added = new ArrayList<>();
        public final List<String> overBudget = new ArrayList<>();
        public long syncBytes;          // installed species JSON total after this run
        public int skippedExisting;
        public int skippedHandled;
        public int failed;
        public int seen;
        @Nullable public String error;
    }

    public Path packsFolder() {
        Path p = FMLPaths.GAMEDIR.get().resolve(PullConfig.PACKS_FOLDER.get());
        // Creation errors are swallowed; a missing folder then shows up later as an IOException
        // from the directory listing.
        try { Files.createDirectories(p); } catch (IOException ignored) {}
        return p;
    }

    /**
     * handled.json lives in a genopull folder under the game directory, apart from the packs
     * folder.
     */
    private Path stateFile() {
        Path d = FMLPaths.GAMEDIR.get().resolve("genopull");
        try { Files.createDirectories(d); } catch (IOException ignored) {}
        return d.resolve("handled.json");
    }

    /**
     * Any read or parse failure gives an empty set, which lets packs that were handled and then
     * deleted be pulled again.
     */
    private Set<String> loadHandled() {
        try {
            if (Files.exists(stateFile()))
                return new HashSet<>(GSON.fromJson(Files.readString(stateFile()),
                        new TypeToken<List<String>>() {}.getType()));
        } catch (Exception ignored) {}
        return new HashSet<>();
    }

    private void saveHandled(Set<String> h) {
        // Written through a TreeSet so the JSON list is sorted and stays stable between runs;
        // write errors are ignored.
        try { Files.writeString(stateFile(), GSON.toJson(new TreeSet<>(h))); }
        catch (IOException ignored) {}
    }

    /** Runs one check. Returns null if another run is already in progress. */
    @Nullable
    public Result run(boolean manual) {
        // A concurrent call returns null at once instead of waiting; the flag is cleared in
        // finally, so an exception cannot leave it stuck.
        if (!RUNNING.compareAndSet(false, true)) return null;
        Result r = new Result();
        try {
            doRun(r);
        } catch (Exception e) {
            r.error = e.toString();
            GenoPull.LOGGER.warn("[GenoPull] check failed: {}", e.toString());
        } finally {
            RUNNING.set(false);
        }
        // Runs after the flag is released, even after an error, so packs installed before a
        // failure are still announced.
        if (!r.added.isEmpty() || !r.overBudget.isEmpty()) announce(r);
        GenoPull.LOGGER.info("[GenoPull] check done: {} in catalog, {} added, {} already present, {} previously handled, {} over sync budget, {} failed; installed species JSON = {} KB{}",
                r.seen, r.added.size(), r.skippedExisting, r.skippedHandled, r.overBudget.size(), r.failed, r.syncBytes / 1024,
                r.error == null ? "" : " - " + r.error);
        return r;
    }

    /**
     * Throws on catalog failures, such as a non-200 status or unparseable JSON, and run records
     * these in r.error; failures for a single pack are caught inside the loop instead.
     */
    private void doRun(Result r) throws Exception {
        String base = PullConfig.CATALOG_URL.get().trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);

        // Each category becomes a repeated cat parameter and the query keeps a trailing '&', e.g.
        // base B with categories a and b gives "B/api/list?cat=a&cat=b&".
        StringBuilder url = new StringBuilder(base).append("/api/list?");
        for (String c : PullConfig.CATEGORIES.get())
            url.append("cat=").append(URLEncoder.encode(c, StandardCharsets.UTF_8)).append('&');
        String creator = PullConfig.CREATOR_FILTER.get().trim();
        if (!creator.isEmpty()) url.append("creator=").append(URLEncoder.encode(creator, StandardCharsets.UTF_8)).append('&');

        HttpResponse<String> resp = http.send(HttpRequest.newBuilder(URI.create(url.toString()))
                .timeout(Duration.ofSeconds(PullConfig.TIMEOUT_SECONDS.get()))
                .header("User-Agent", "GenoPull/" + GenoPull.VERSION).GET().build(), HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200) throw new IOException("catalog returned HTTP " + resp.statusCode());

        // Expects a JSON object with an items array; if the array is missing, items is null and
        // the size call throws, which ends the run.
        JsonObject root = JsonParser.parseString(resp.body()).getAsJsonObject();
        JsonArray items = root.getAsJsonArray("items");
        r.seen = items.size();

        Path folder = packsFolder();
        // File names are collected separately in lowercase, so a name that differs only in case
        // still counts as present.
        Map<String, String> localSha = localHashes(folder);   // sha1 -> existing file
        Set<String> localNames = new HashSet<>();
        try (var ds = Files.newDirectoryStream(folder, "*.zip")) {
            for (Path p : ds) localNames.add(p.getFileName().toString().toLowerCase(Locale.ROOT));
        }
        Set<String> handled = loadHandled();
        int downloaded = 0;
        // A MAX_SYNC_KB of zero or less turns the budget off; the installed total is then not
        // scanned, so syncBytes stays 0.
        long budget = PullConfig.MAX_SYNC_KB.get() * 1024L;
        // The budget is checked against the whole installed species-JSON total, not just the new packs.
        long syncTotal = budget > 0 ? localSyncBytes(folder) : 0L;
        r.syncBytes = syncTotal;

        for (JsonElement el : items) {
            JsonObject it = el.getAsJsonObject();
            if (!"zip".equals(str(it, "kind"))) continue;            // only zip packs are pulled
            String cat = str(it, "category");
            // Filtered again locally, so only the configured categories are pulled whatever the
            // catalog returns.
            if (!PullConfig.CATEGORIES.get().contains(cat)) continue;

            String id = str(it, "id");
            String sha = str(it, "sha1");
            String title = str(it, "title");
            // The key ties an item to its exact content, so a pack republished with a new sha1
            // gets a new key and is pulled even if the old version was deleted.
            String key = id + ":" + sha;

            // Already present? Match by sha1 (renamed files) then by target filename.
            String fname = str(it, "file_name");
            // A missing file name falls back to pack_<id>.zip; the name is then sanitised and
            // forced to end in .zip, a check that ignores case.
            if (fname.isEmpty()) fname = "pack_" + id + ".zip";
            fname = UNSAFE_CHARS.matcher(fname).replaceAll("_");
            if (!fname.toLowerCase(Locale.ROOT).endsWith(".zip")) fname += ".zip";

            // A local match marks the key handled, so if the file is later deleted it does not
            // come back unless REDOWNLOAD_DELETED is set.
            if (!sha.isEmpty() && localSha.containsKey(sha)) { r.skippedExisting++; handled.add(key); continue; }
            if (localNames.contains(fname.toLowerCase(Locale.ROOT))) { r.skippedExisting++; handled.add(key); continue; }

            // Handled before but no longer present -> treat as deleted and skip unless redownloading.
            if (!PullConfig.REDOWNLOAD_DELETED.get() && handled.contains(key)) { r.skippedHandled++; continue; }

            long size = it.has("size") ? it.get("size").getAsLong() : 0;
            // A missing size reads as 0 and passes here; the real length is checked again after
            // download. Oversized items count under skippedHandled and are not marked handled.
            // Example: MAX_PACK_MB 50 allows up to 52,428,800 bytes.
            if (size > PullConfig.MAX_PACK_MB.get() * 1024L * 1024L) { r.skippedHandled++; continue; } // too big

            // Once MAX_PER_RUN packs are installed the loop stops entirely, so later items are
            // neither counted nor marked handled and are looked at again next run.
            if (downloaded >= PullConfig.MAX_PER_RUN.get()) break;

            // -1 means the catalog gave no sync_bytes, which exempts the pack from the budget
            // check.
            long packSync = (it.has("sync_bytes") && !it.get("sync_bytes").isJsonNull())
                    ? it.get("sync_bytes").getAsLong() : -1L;
            // Example: a 900 KB budget is 921,600 bytes; with 900,000 installed, a pack of 30,000
            // brings the total to 930,000 and is skipped. Over-budget items are not marked
            // handled, so they are retried every run.
            if (budget > 0 && packSync >= 0 && syncTotal + packSync > budget) {
                r.overBudget.add(title + " (" + (packSync / 1024) + " KB)");
                GenoPull.LOGGER.warn("[GenoPull] skipping {}: {} KB of species JSON would push the BoD login-sync total to {} KB (> {} KB budget)",
                        title, packSync / 1024, (syncTotal + packSync) / 1024, budget / 1024);
                continue;
            }

            // Download + verify + install.
            String dl = str(it, "download_url");
            // Without a download_url, the catalog's /dl/<id> endpoint is used.
            if (dl.isEmpty()) dl = base + "/dl/" + id;
            try {
                byte[] data = download(dl);
                // Repeats the size limit on the real bytes, which covers items whose catalog size
                // was missing or wrong.
                if (data.length > PullConfig.MAX_PACK_MB.get() * 1024L * 1024L) throw new IOException("too large");
                // The hash check runs only when the catalog supplied a sha1.
                if (!sha.isEmpty() && !sha1(data).equalsIgnoreCase(sha)) throw new IOException("sha1 mismatch");
                if (!looksLikeGeneticsPack(data)) throw new IOException("not a genetics pack zip");

                Path target = folder.resolve(fname);
                // On a name clash the id goes before the extension, e.g. foo.zip becomes
                // foo_42.zip.
                if (Files.exists(target)) target = folder.resolve(fname.substring(0, fname.length() - 4) + "_" + id + ".zip");
                // The bytes go to a .part file first and are then moved into place atomically, so
                // the final name never points at a half-written zip.
                Path tmp = folder.resolve(target.getFileName() + ".part");
                Files.write(tmp, data);
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

                // Updating the local maps means a later catalog entry in this run with the same
                // sha1 or file name is skipped as already present.
                localSha.put(sha, target.getFileName().toString());
                localNames.add(target.getFileName().toString().toLowerCase(Locale.ROOT));
                handled.add(key);
                r.added.add(title.isEmpty() ? target.getFileName().toString() : title);
                // Packs with no reported sync size leave the running total unchanged.
                if (packSync > 0) syncTotal += packSync;
                r.syncBytes = syncTotal;
                downloaded++;
                GenoPull.LOGGER.info("[GenoPull] added {} -> {}", title, target.getFileName());
            } catch (Exception e) {
                r.failed++;
                GenoPull.LOGGER.warn("[GenoPull] could not fetch '{}' ({}): {}", title, dl, e.toString());
            }
        }
        // An exception thrown outside the per-pack try, such as an item that is not an object,
        // skips this save and loses the keys gathered in this run.
        saveHandled(handled);
    }

    private byte[] download(String url) throws Exception {
        HttpResponse<byte[]> resp = http.send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(PullConfig.TIMEOUT_SECONDS.get()))
                .header("User-Agent", "GenoPull/" + GenoPull.VERSION).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
        // Any non-200 status after redirects is thrown, and the caller counts it as a failed pack.
        if (resp.statusCode() != 200) throw new IOException("HTTP " + resp.statusCode());
        return resp.body();
    }

    /** A genetics pack is a zip that contains a dragon_genetics/ or genetics/ folder, or a pack.mcmeta. */
    private static boolean looksLikeGeneticsPack(byte[] data) {
        // Zip files start with the bytes P and K; this quick check rejects other data before a
        // stream is opened.
        if (data.length < 4 || data[0] != 'P' || data[1] != 'K') return false; // not a zip
        try (var zin = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry e; boolean any = false;
            while ((e = zin.getNextEntry()) != null) {
                String n = e.getName().toLowerCase(Locale.ROOT);
                // The folder names must have a slash before them, so a genetics/ folder at the
                // archive root does not match, while pack.mcmeta must sit at the root.
                if (n.contains("/dragon_genetics/") || n.contains("/genetics/") || n.equals("pack.mcmeta")) any = true;
                if (n.contains("..")) return false; // path traversal - reject
            }
            return any;
        } catch (IOException e) { return false; }
    }

    /** sha1 -> file name for everything already in the packs folder (cached by size+mtime to stay cheap). */
    private final Map<String, String[]> shaCache = new HashMap<>(); // name -> {sig, sha}
    /**
     * Each file's signature is its size plus its modification time, e.g. "2048:1000". An unchanged
     * signature reuses the stored hash; otherwise the file is read and hashed again. Any error
     * stops the scan and returns what was gathered so far.
     */
    private Map<String, String> localHashes(Path folder) {
        Map<String, String> out = new HashMap<>();
        try (var ds = Files.newDirectoryStream(folder, "*.zip")) {
            for (Path p : ds) {
                String name = p.getFileName().toString();
                String sig = Files.size(p) + ":" + Files.getLastModifiedTime(p).toMillis();
                String[] c = shaCache.get(name);
                String sha;
                if (c != null && c[0].equals(sig)) sha = c[1];
                else { sha = sha1(Files.readAllBytes(p)); shaCache.put(name, new String[]{sig, sha}); }
                // If two files have the same content, the one listed later wins the mapping.
                out.put(sha, name);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Total bytes of species JSON in the installed packs - the surface Book of Dragons syncs at login. */
    private static long localSyncBytes(Path folder) {
        long total = 0;
        try (var ds = Files.newDirectoryStream(folder, "*.zip")) {
            for (Path p : ds) {
                try (ZipFile zf = new ZipFile(p.toFile())) {
                    Enumeration<? extends ZipEntry> en = zf.entries();
                    while (en.hasMoreElements()) {
                        ZipEntry e = en.nextElement();
                        String n = e.getName().toLowerCase(Locale.ROOT);
                        // Uses each entry's uncompressed size; when the zip does not record it,
                        // the size is -1 and is counted as 0.
                        if (n.startsWith("data/") && n.contains("/dragon_genetics/species/") && n.endsWith(".json"))
                            total += Math.max(0, e.getSize());
                    }
                } catch (IOException ignored) {}
            }
        } catch (IOException ignored) {}
        return total;
    }

    private static String sha1(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte, 40 characters in all for SHA-1; on failure the
            // empty string comes back, which never matches a non-empty catalog sha1.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Missing fields and JSON-null fields both read as "", so callers test isEmpty rather than
     * null.
     */
    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    private void announce(Result r) {
        // The over-budget warning is sent whether or not ANNOUNCE is on; it is queued with
        // server.execute so that it runs on the server thread rather than the pull thread.
        if (!r.overBudget.isEmpty()) {
            server.execute(() -> {
                Component warn = Component.m_237113_("[GenoPull] " + r.overBudget.size()
                        + " pack(s) NOT added - they would push Book of Dragons login sync over the 1 MiB packet limit ("
                        + (r.syncBytes / 1024) + " KB installed): " + String.join(", ", r.overBudget))
                        .m_130940_(ChatFormatting.RED);
                for (ServerPlayer p : server.m_6846_().m_11314_())
                    if (server.m_6846_().m_11303_(p.m_36316_())) p.m_213846_(warn);
            });
        }
        if (!PullConfig.ANNOUNCE.get() || r.added.isEmpty()) return;
        server.execute(() -> {
            server.m_6846_().m_240416_(
                    Component.m_237113_(PullConfig.ANNOUNCE_MESSAGE.get()).m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
                    false);
            if (PullConfig.ANNOUNCE_LIST_NAMES.get()) {
                // At most 12 titles are listed, e.g. 15 additions show 12 names followed by " …".
                String names = String.join(", ", r.added.subList(0, Math.min(r.added.size(), 12)))
                        + (r.added.size() > 12 ? " …" : "");
                server.m_6846_().m_240416_(
                        Component.m_237113_("  " + r.added.size() + " new: " + names).m_130940_(ChatFormatting.YELLOW), false);
            }
        });
    }
}
