/*
 * Exercises Book of Dragons' login sync as GenoPull reroutes it. A player who joins with the
 * bridge receives only SyncChunk messages, which the client reassembles into
 * SyncGeneticsPacket.CLIENT_SPECIES. A player without the bridge gets BoD's single packet when the
 * packs are small, and nothing plus a warning when they are large. The client assembler is also
 * fed hand-made chunks to show which headers and sizes it refuses.
 */
package net.teltera.genopull.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import net.magister.bookofdragons.network.message.SyncGeneticsPacket;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.network.NetworkEvent;
import net.teltera.genopull.Harness;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 9 and 10: BoD's login sync through the mixin, the bridge's chunks and the client's assembler. */
class BodSyncBridgeTest {
    /**
     * CLIENT is static and shared by every test here, so its contents depend on what ran before.
     */
    static final Map<String, String> CLIENT = SyncGeneticsPacket.CLIENT_SPECIES;

    @Test
    void aBridgeClientGetsChunksInsteadOfBoDsSendAndALargeSyncArrivesWhole(@TempDir Path dir) throws Exception {
        Harness.pack(dir.resolve("BODGeneticsPacks/small.zip"), 100);
        try (Harness h = new Harness(dir).start()) {
            h.server.console("join Alex bridge");
            var received = h.server.player("Alex").f_8906_.f_9742_.received;
            // Joining triggers the login sync; with only small.zip installed, everything fits in a
            // single chunk.
            assertTrue(received.size() == 1 && received.get(0) instanceof BodSyncBridge.SyncChunk, received.toString());
            Harness.pack(dir.resolve("BODGeneticsPacks/big.zip"), 1_200_000);
            h.server.console("join Bob bridge");
            received = h.server.player("Bob").f_8906_.f_9742_.received;
            // big.zip adds about 1.2 million characters, so Bob's sync is split across several
            // chunks. The client then holds both species, one from each pack, with the large JSON
            // intact.
            assertTrue(received.size() > 1 && received.stream().allMatch(m -> m instanceof BodSyncBridge.SyncChunk), received.toString());
            assertEquals(2, CLIENT.size());
            assertTrue(CLIENT.values().stream().anyMatch(json -> json.length() > 1_200_000));
        }
    }

    @Test
    void withoutTheBridgeBoDSendsASmallSyncAndALargeOneIsHeldBack(@TempDir Path dir) throws Exception {
        Harness.pack(dir.resolve("BODGeneticsPacks/small.zip"), 100);
        try (Harness h = new Harness(dir).start()) {
            MinecraftServer s = h.server;
            s.console("join Steve");
            assertTrue(s.player("Steve").f_8906_.f_9742_.received.get(0) instanceof SyncGeneticsPacket);
            Harness.pack(dir.resolve("BODGeneticsPacks/big.zip"), 1_100_000);
            s.console("join Bob");
            // Without the bridge, 1,100,000 characters are too large for BoD's one packet, so
            // nothing is sent and the player is told why.
            assertTrue(s.player("Bob").f_8906_.f_9742_.received.isEmpty());
            Harness.await(() -> s.player("Bob").messages, "[RED] [GenoPull] This server's genetics packs are too large");
        }
    }

    @Test
    void theAssemblerRefusesABadHeaderAndAPayloadOverItsDeclaredSize() throws Exception {
        NetworkEvent.Context ctx = new NetworkEvent.Context();
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The payload is the gzip of BoD's own encoding of a SyncGeneticsPacket, the form the
        // accepted third chunk shows the assembler reads.
        SyncGeneticsPacket.encode(new SyncGeneticsPacket(Map.of("test:a", "{}".repeat(500))), buf);
        byte[] raw = new byte[buf.readableBytes()];
        buf.readBytes(raw);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(gz)) {
            g.write(raw);
        }
        // CLIENT is cleared so that test:a can only come from the chunks below.
        CLIENT.clear();
        BodSyncBridge.ClientAssembler.accept(new BodSyncBridge.SyncChunk(1, 0, 99, raw.length, gz.toByteArray()), () -> ctx);
        BodSyncBridge.ClientAssembler.accept(new BodSyncBridge.SyncChunk(2, 0, 1, raw.length - 1, gz.toByteArray()), () -> ctx);
        // The first chunk differs from the accepted third only in having 99 where 1 belongs. The
        // second differs only in declaring raw.length - 1, one byte under the decompressed size.
        // Neither installs test:a.
        assertFalse(CLIENT.containsKey("test:a"));
        BodSyncBridge.ClientAssembler.accept(new BodSyncBridge.SyncChunk(3, 0, 1, raw.length, gz.toByteArray()), () -> ctx);
        assertEquals("{}".repeat(500), CLIENT.get("test:a"));
    }
}
