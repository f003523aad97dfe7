package net.teltera.genopull;

import static org.junit.jupiter.api.Assertions.fail;

import catalog.CatalogSite;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/** A catalog stand-in on a free loopback port and the stand-in server in a temporary directory. */
public final class Harness implements AutoCloseable {
    public final Path dir, packs, catalogDir;
    final HttpServer catalog;
    final String url;
    public MinecraftServer server;

    /** {@code config}: lines of [general] written before the start. */
    public Harness(Path dir, String... config) throws Exception {
        this.dir = dir;
        packs = dir.resolve("BODGeneticsPacks");
        catalogDir = dir.resolve("catalog");
        Files.createDirectories(catalogDir);
        Files.createDirectories(packs);
        // Port 0 makes the system pick a free port, so the URL must be read back from the bound
        // address.
        catalog = CatalogSite.start(0, catalogDir);
        url = "http://127.0.0.1:" + catalog.getAddress().getPort();
        config(config);
    }

    public Harness start(String... args) throws Exception {
        // Caller arguments come first and --gameDir is appended. For example,
        // start("--integrated") gives ["--integrated", "--gameDir", dir].
        String[] all = Arrays.copyOf(args, args.length + 2);
        all[args.length] = "--gameDir";
        all[args.length + 1] = dir.toString();
        server = MinecraftServer.start(all);
        return this;
    }

    /** Writes the config file, pointed at the catalog unless a line sets catalogUrl; a running server reloads it. */
    void config(String... lines) throws IOException {
        String text = String.join("\n", lines);
        // This is a plain text match, so any line that mentions catalogUrl stops the default from
        // being appended.
        if (!text.contains("catalogUrl")) text += "\ncatalogUrl = \"" + url + "\"";
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/genopull-common.toml"), "[general]\n" + text + "\n");
    }

    /** A genetics pack with one species JSON of about {@code bytes} random (poorly compressible) characters. */
    public static Path pack(Path file, int bytes) throws IOException {
        Files.createDirectories(file.getParent());
        // Base64 turns 3 bytes into 4 characters, so bytes*3/4 random bytes give about bytes
        // characters. For example, 100 gives 75 bytes, which encode to 100 characters.
        byte[] pad = new byte[bytes * 3 / 4];
        // The seed is the path's hash, so the same path and size always give the same bytes and so
        // the same SHA-1.
        new Random(file.hashCode()).nextBytes(pad);
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(file))) {
            // The entry is named from the file name's hash, so packs with different names normally
            // give different species ids.
            z.putNextEntry(new ZipEntry("data/test/dragon_genetics/species/" + file.getFileName().hashCode() + ".json"));
            z.write(("{\"pad\":\"" + Base64.getEncoder().encodeToString(pad) + "\"}").getBytes());
        }
        return file;
    }

    Path offer(String category, String creator, String name, int bytes) throws IOException {
        return pack(catalogDir.resolve(category).resolve(creator).resolve(name), bytes);
    }

    /** Runs a console line and waits for a new console message containing {@code expect}. */
    String run(String line, String expect) throws Exception {
        // The size is taken before the line is sent, so older messages that happen to contain
        // expect cannot match.
        int from = server.console.size();
        server.console(line);
        return await(() -> server.console.subList(from, server.console.size()), expect);
    }

    public static String await(Supplier<List<Component>> messages, String expect) throws InterruptedException {
        // The loop makes 200 passes 50 ms apart, about 10 s in all, and sleeps only after a pass
        // finds nothing.
        for (int i = 0; i < 200; i++, Thread.sleep(50))
            for (Component c : messages.get()) if (c.toString().contains(expect)) return c.toString();
        return fail("no message with '" + expect + "' in " + messages.get());
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        // The condition is checked once more after the loop, so it still counts if it became true
        // during the last sleep.
        if (!done.getAsBoolean()) fail("timed out");
    }

    /** A check that ends without an error: its counts. */
    String check() throws Exception { return run("genopull check", " failed."); }

    @Override
    public void close() throws Exception {
        // server stays null when start() was never called or threw.
        if (server != null) server.stop();
        catalog.stop(0);
    }
}
