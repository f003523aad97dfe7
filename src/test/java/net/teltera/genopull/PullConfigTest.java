/*
 * Checks the generated config file and live reloading on a Harness server. The file gets a header
 * line, a commented [general] section and seventeen key lines. A value outside its range and a
 * value of the wrong type both read as their defaults, while valid edits written after the start
 * are picked up.
 */
package net.teltera.genopull;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PullConfigTest {
    @Test
    void fileIsWrittenWithEveryKeyAndEditsAreReadLive(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir, "maxPacksPerRun = 5000").start()) {
            String file = Files.readString(dir.resolve("config/genopull-common.toml"));
            assertTrue(file.startsWith("#GenoPull — pull genetics packs"), file);
            assertTrue(file.contains("[general]") && file.contains("\t#Seconds after server start before the first check.\n\tinitialDelaySeconds = 60\n"), file);
            assertEquals(17, file.lines().filter(l -> l.matches("\t\\w+ = .*")).count(), file);
            assertEquals(50, PullConfig.MAX_PER_RUN.get()); // out of range: the default
            assertEquals(h.url, PullConfig.CATALOG_URL.get());

            h.config("maxPacksPerRun = 7", "enabled = \"no\"", "intervalHours = 0.5");
            // The reload happens some time after the write, so this polls for up to 200 × 50 ms =
            // 10 s. Once MAX_PER_RUN reads 7, the other keys from the same edit are checked
            // directly.
            Harness.until(() -> PullConfig.MAX_PER_RUN.get() == 7);
            assertEquals(0.5, PullConfig.INTERVAL_HOURS.get());
            assertTrue(PullConfig.ENABLED.get()); // wrong type: the default
        }
    }
}
