/*
 * Drives whole pulls end to end. Each test starts a Harness server in a temporary directory,
 * places zips in the catalog folder with offer, and runs checks through the console. It then reads
 * the one-line summary, the files installed under BODGeneticsPacks and the players' messages. The
 * tests cover scheduled checks, op-only commands, inactive modes, duplicates found by hash or by
 * name, and the memory of deleted packs. They also cover size and sync budgets, the per-run cap,
 * name cleaning, and failures from bad downloads or a bad catalog.
 */
package net.teltera.genopull;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2 to 7 through the stand-in server, against the catalog stand-in, and the rules of a pull. */
class PullerTest {
    /**
     * Returns names sorted so that comparisons do not depend on directory order; subdirectories of
     * the packs folder would be listed too.
     */
    static List<String> installed(Harness h) throws Exception {
        try (Stream<Path> s = Files.list(h.packs)) {
            return s.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void scheduledCheckInstallsTheConfiguredPacksAndAnnouncesThem(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir, "initialDelaySeconds = 0", "categories = [\"marking\"]", "creatorFilter = \"alice\"")) {
            // i runs from 10 to 22, giving 13 packs in marking by alice. The bob pack, the palette
            // pack and notes.txt are left out by the category filter, the creator filter and the
            // non-zip kind respectively.
            for (int i = 10; i < 23; i++) h.offer("marking", "alice", "Pack " + i + ".zip", 100);
            h.offer("marking", "bob", "other creator.zip", 100);
            h.offer("palette", "alice", "other category.zip", 100);
            Files.writeString(h.catalogDir.resolve("marking/alice/notes.txt"), "not a zip");
            h.start();
            String names = Harness.await(() -> h.server.console, "13 new: ");
            // The announced list stops at Pack 21 followed by "…", so not all 13 names are
            // printed. The installed file names carry underscores where the titles had spaces, as
            // in Pack_22.zip.
            assertTrue(names.startsWith("[YELLOW]   13 new: Pack 10, Pack 11") && names.endsWith("Pack 21 …"), names);
            Harness.await(() -> h.server.console, "[GOLD, BOLD] # New genetics packs have been added");
            assertEquals(13, installed(h).size());
            assertTrue(installed(h).contains("Pack_22.zip"));
            // 13 comma-separated pieces means one handled entry was recorded for each installed
            // pack.
            assertEquals(13, Files.readString(dir.resolve("genopull/handled.json")).split(",").length);
        }
    }

    @Test
    void checkAddsNewPacksAndStatusReportsToOpsUntilTheServerStops(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir, "checkOnStart = false").start()) {
            // With checkOnStart false, no check has run yet. The next check is about 1440 minutes
            // (24 hours) away, and the regex accepts 1439 or 1440 to allow for elapsed time.
            assertTrue(h.run("genopull status", "GenoPull: ").matches(".*→ BODGeneticsPacks/ · last check never · next in 14(39|40) min"));
            h.offer("marking", "alice", "a.zip", 100);
            // About 100 characters of species JSON round down to 0 KB. No maxTotalSyncKB line was
            // written, so the 900 KB budget is the default.
            assertEquals("[GREEN] GenoPull: 1 packs in catalog, 1 added, 0 already present, 0 over sync budget, 0 failed."
                    + " Installed species JSON: 0 KB of 900 KB budget.", h.check());
            h.offer("palette", "bob", "b.zip", 2048);
            // b.zip is new and a.zip came in with the first check, giving 1 added and 1 already
            // present.
            assertTrue(h.check().contains("2 packs in catalog, 1 added, 1 already present"));

            h.server.console("join Steve");
            h.server.console("join Alex op");
            // Steve was not joined as op, so the genopull node's requirement hides the command
            // from him and he gets the unknown-command error. Alex, joined with op, gets the
            // status line.
            h.server.console("as Steve genopull status");
            h.server.console("as Alex genopull status");
            Harness.await(() -> h.server.player("Steve").messages, "[RED] Unknown or incomplete command");
            Harness.await(() -> h.server.player("Alex").messages, "[AQUA] GenoPull: ");

            // After the stopping event, GenoPull reports itself inactive while the console still
            // accepts lines.
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
            h.run("genopull status", "[RED] GenoPull inactive.");
            h.run("genopull check", "[RED] GenoPull is not active on this server");
        }
    }

    @Test
    void inactiveWhenDisabledOrSingleplayerWithoutTheOverride(@TempDir Path dir) throws Exception {
        // Each case uses its own game directory. The first is disabled by config, the second is an
        // integrated start without runInSingleplayer, and the third has the override, so status
        // answers as it would on an active server.
        try (Harness h = new Harness(dir.resolve("off"), "enabled = false").start()) {
            h.run("genopull status", "GenoPull inactive.");
        }
        try (Harness h = new Harness(dir.resolve("sp")).start("--integrated")) {
            h.run("genopull check", "GenoPull is not active");
        }
        try (Harness h = new Harness(dir.resolve("sp2"), "runInSingleplayer = true").start("--integrated")) {
            h.run("genopull status", "last check never");
        }
    }

    @Test
    void packsPresentBySha1OrByNameAreSkipped(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir).start()) {
            // renamed.zip is a byte copy of the catalog's a.zip, so it matches by SHA-1 under
            // another name. The local b.zip is a different, smaller pack with the catalog's file
            // name, so it matches by name only. Both count as already present.
            Files.copy(h.offer("marking", "alice", "a.zip", 100), h.packs.resolve("renamed.zip"));
            h.offer("marking", "alice", "b.zip", 100);
            Harness.pack(h.packs.resolve("b.zip"), 50);
            assertTrue(h.check().contains("2 packs in catalog, 0 added, 2 already present"));
        }
    }

    @Test
    void aDeletedPackComesBackOnlyWithRedownloadDeleted(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir).start()) {
            h.offer("marking", "alice", "a.zip", 100);
            assertTrue(h.check().contains("1 added"));
            Files.delete(h.packs.resolve("a.zip"));
            // The deleted pack stays recorded as handled, so this check neither downloads it nor
            // counts it as present.
            assertTrue(h.check().contains("0 added, 0 already present"));
            h.config("redownloadDeleted = true");
            // This waits for the reloaded flag before checking; after that, the deleted pack is
            // added again.
            Harness.until(PullConfig.REDOWNLOAD_DELETED::get);
            assertTrue(h.check().contains("1 added"));
        }
    }

    @Test
    void sizeLimitAndSyncBudgetLeavePacksOutAndOpsAreWarned(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir, "maxPackSizeMB = 1", "maxTotalSyncKB = 3").start()) {
            // 1,500,000 random characters make a file of about 1.5 MB, over maxPackSizeMB = 1.
            // Each small pack carries about 2 KB of species JSON, so b uses most of the 3 KB sync
            // budget and c has no room.
            h.offer("marking", "alice", "a big.zip", 1_500_000);
            h.offer("marking", "alice", "b small.zip", 2048);
            h.offer("marking", "alice", "c small.zip", 2048);
            h.server.console("join Alex op");
            h.server.console("join Steve");
            assertTrue(h.check().contains("3 packs in catalog, 1 added, 0 already present, 1 over sync budget, 0 failed. Installed species JSON: 2 KB"));
            assertEquals(List.of("b_small.zip"), installed(h));
            Harness.await(() -> h.server.player("Alex").messages, "[RED] [GenoPull] 1 pack(s) NOT added");
            // The warning reaches only ops, so non-op Steve gets none.
            assertFalse(h.server.player("Steve").messages.toString().contains("NOT added"));
        }
    }

    @Test
    void aCheckStopsAtMaxPacksPerRun(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir, "maxPacksPerRun = 1").start()) {
            h.offer("marking", "alice", "a.zip", 100);
            h.offer("marking", "alice", "b.zip", 100);
            // With a cap of one pack per check, the first check adds one of the two. The second
            // check adds the other and counts the first as already present.
            assertTrue(h.check().contains(", 1 added, 0 already present"));
            assertTrue(h.check().contains(", 1 added, 1 already present"));
        }
    }

    @Test
    void unsafeNamesAreMadeSafeAndAClashGetsTheId(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir).start()) {
            // Each run of unsafe characters becomes one underscore, so 'My Pack (v2)!' gives
            // My_Pack_v2_.zip. A different local file already named Clash.ZIP makes the installed
            // copy Clash_ plus 12 hex digits plus .zip.
            h.offer("marking", "alice", "My Pack (v2)!.zip", 100);
            h.offer("marking", "alice", "Clash.ZIP", 100);
            Harness.pack(h.packs.resolve("Clash.ZIP"), 50);
            assertTrue(h.check().contains("2 added"));
            List<String> names = installed(h);
            assertTrue(names.contains("My_Pack_v2_.zip") && names.stream().anyMatch(n -> n.matches("Clash_[0-9a-f]{12}\\.zip")), names.toString());
        }
    }

    @Test
    void badDownloadsFailAndABadCatalogIsAnError(@TempDir Path dir) throws Exception {
        // The second server's handler blocks every request until answer is counted down. asked
        // opens once the list has been requested, which lets the test keep one check in flight.
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        HttpServer wrongSha = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] pack = Files.readAllBytes(Harness.pack(dir.resolve("p.zip"), 100));
        wrongSha.createContext("/", ex -> {
            boolean list = ex.getRequestURI().getPath().equals("/api/list");
            if (list) asked.countDown();
            try { answer.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            // The list's one item declares sha1 "00", which no downloaded body can hash to, so the
            // download counts as failed.
            byte[] b = list ? "{\"items\":[{\"id\":\"7\",\"kind\":\"zip\",\"category\":\"marking\",\"sha1\":\"00\"}]}".getBytes() : pack;
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        wrongSha.start();
        try (Harness h = new Harness(dir.resolve("srv")).start()) {
            h.offer("marking", "alice", "z.zip", 100);
            // plain.zip is a valid zip holding only a readme and no species JSON. Alongside the
            // normal z.zip, the check ends with one pack added and one failed.
            try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(h.catalogDir.resolve("marking/alice/plain.zip")))) {
                z.putNextEntry(new ZipEntry("readme.txt"));
            }
            assertTrue(h.check().contains("1 added, 0 already present, 0 over sync budget, 1 failed"));

            h.config("catalogUrl = \"" + h.url + "/missing\"");
            Harness.until(() -> PullConfig.CATALOG_URL.get().endsWith("/missing"));
            // Under /missing the catalog answers 404 for every path, so the check ends with the
            // IOException in red instead of a summary.
            h.run("genopull check", "[RED] GenoPull: java.io.IOException: catalog returned HTTP 404");

            h.config("catalogUrl = \"http://127.0.0.1:" + wrongSha.getAddress().getPort() + "\"");
            Harness.until(() -> !PullConfig.CATALOG_URL.get().endsWith("/missing"));
            h.server.console("genopull check");
            asked.await();
            // The first check is blocked in its list request, so a second one is refused.
            // Releasing answer then lets the first check finish with its one failed download.
            h.run("genopull check", "[RED] A check is already running.");
            answer.countDown();
            Harness.await(() -> h.server.console, "1 packs in catalog, 0 added, 0 already present, 0 over sync budget, 1 failed");
        } finally {
            wrongSha.stop(0);
        }
    }
}
