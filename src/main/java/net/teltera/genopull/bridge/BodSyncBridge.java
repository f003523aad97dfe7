package net.teltera.genopull.bridge;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.magister.bookofdragons.network.message.SyncGeneticsPacket;
import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.teltera.genopull.GenoPull;

/**
 * Diverts Book of Dragons' {@code SyncGeneticsPacket} into gzipped, sequenced chunks that fit
 * under Forge's 1 MiB per-packet cap. The client reassembles and feeds the payload back through
 * Book of Dragons' own {@code SyncGeneticsPacket} handler.
 *
 * <p>The {@code net.magister.bookofdragons} classes are only touched once the channel has been
 * registered, which requires {@link #shouldProvide()}.</p>
 */
public final class BodSyncBridge {
    private BodSyncBridge() {}

    /**
     * Engage as the BoD genetics-sync provider when BoD is present and GenoSync is not.
     */
    public static boolean shouldProvide() {
        return ModList.get().isLoaded("bookofdragons") && !ModList.get().isLoaded("genosync");
    }

    public static final int CHUNK = 256 * 1024;           // 256 KiB gzip piece per packet
    /** Forge's cap (1 MiB) on a single packet's data. A client without the bridge channel gets
     *  BoD's own packet only when it stays safely below this cap. */
    public static final int FORGE_CAP = 1024 * 1024;
    private static final String PROTO = "1";

    /** Created in {@link #register()}, only when {@link #shouldProvide()} holds. */
    public static SimpleChannel CHANNEL;
    private static boolean registered;

    /** Register the channel + chunk message. No-op if BoD is absent or GenoSync is present. */
    public static void register() {
        // Only the first call with BoD present and GenoSync absent gets past this check;
        // registered is set before creation, so a failed attempt is never retried.
        if (registered || !shouldProvide()) return;
        registered = true;
        try {
            CHANNEL = NetworkRegistry.newSimpleChannel(
                    new ResourceLocation("genosync", "bodsync"),
                    () -> PROTO, s -> true, s -> true);
        } catch (IllegalArgumentException already) {
            // Another mod already provides the bodsync channel, so we yield.
            GenoPull.LOGGER.info("[GenoPull] bodsync channel already provided by another mod; not registering our own");
            // With CHANNEL null, interceptSend always returns false and BoD sends its packet
            // unchanged.
            CHANNEL = null;
            return;
        }
        CHANNEL.messageBuilder(SyncChunk.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncChunk::write)
                .decoder(SyncChunk::new)
                .consumerMainThread(SyncChunk::handle)
                .add();
    }

    /** Is BoD loaded at all. */
    public static boolean bodLoaded() { return ModList.get().isLoaded("bookofdragons"); }

    private static int session = 0;

    /**
     * If {@code msg} is BoD's genetics sync packet, encode it, gzip it, and fan it out to
     * {@code player} as chunks. Returns {@code true} when it handled the send (so the caller
     * must cancel BoD's original {@code send}); {@code false} to let it proceed normally.
     */
    public static boolean interceptSend(Object msg, ServerPlayer player) {
        if (CHANNEL == null) return false;
        if (!(msg instanceof SyncGeneticsPacket pkt)) return false;

        FriendlyByteBuf raw = new FriendlyByteBuf(Unpooled.buffer());
        try {
            SyncGeneticsPacket.encode(pkt, raw);
            int rawSize = raw.readableBytes();

            // Gate by what THIS client can receive (see FORGE_CAP). If BoD's packet would exceed
            // Forge's cap and the client has no bridge channel, the send is blocked (return true)
            // and the player gets a readable explanation instead.
            boolean clientHasBridge = CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
            if (!clientHasBridge) {
                // The 8 KiB margin below the cap leaves room for the packet's framing around BoD's
                // encoded body.
                if (rawSize < FORGE_CAP - 8 * 1024) return false;   // small enough; let BoD send normally
                GenoPull.LOGGER.warn("[GenoPull] BoD genetics sync for {} is {} KB (> 1 MiB Forge cap) and their client lacks GenoSync 1.1+ — NOT sent; dragons may render with default genetics for them.",
                        player.m_36316_().getName(), rawSize / 1024);
                player.m_213846_(Component.m_237113_("[GenoPull] This server's genetics packs are too large for Book of Dragons' login sync ("
                        + (rawSize / 1024) + " KB > 1024 KB). Install GenoSync 1.1+ on your client to receive them in chunks.")
                        .m_130940_(ChatFormatting.RED));
                // Claiming the send keeps BoD from sending a packet that is over the cap.
                return true; // claim the send; nothing is ever sent
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream(rawSize / 4 + 64);
            try (GZIPOutputStream g = new GZIPOutputStream(bos)) {
                byte[] b = new byte[rawSize];
                raw.readBytes(b);
                g.write(b);
            }
            byte[] gz = bos.toByteArray();

            // At least one chunk is sent even if the gzip output were empty. With gz.length
            // 600,000, this gives (600,000 + 262,143) / 262,144 = 3 chunks.
            int total = Math.max(1, (gz.length + CHUNK - 1) / CHUNK);
            // Each send gets a fresh id so the client can tell a new sync from chunks of an
            // earlier one.
            int id = ++session;
            for (int i = 0; i < total; i++) {
                int from = i * CHUNK;
                int to = Math.min(gz.length, from + CHUNK);
                byte[] part = Arrays.copyOfRange(gz, from, to);
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new SyncChunk(id, i, total, rawSize, part));
            }
            GenoPull.LOGGER.info("[GenoPull] BoD genetics sync -> {}: {} KB raw, {} KB gzip in {} chunk(s)",
                    player.m_36316_().getName(), rawSize / 1024, gz.length / 1024, total);
            return true; // handled — suppress BoD's own send
        } catch (Exception e) {
            GenoPull.LOGGER.warn("[GenoPull] bridge failed, falling back to BoD's own sync: {}", e.toString());
            return false; // let BoD send normally
        } finally {
            raw.release();
        }
    }

    // ---------- wire message ----------
    public static final class SyncChunk {
        final int session, index, total, rawSize;
        final byte[] data;

        SyncChunk(int session, int index, int total, int rawSize, byte[] data) {
            this.session = session; this.index = index; this.total = total; this.rawSize = rawSize; this.data = data;
        }
        SyncChunk(FriendlyByteBuf b) {
            this.session = b.m_130242_(); this.index = b.m_130242_(); this.total = b.m_130242_();
            // The read limit of CHUNK plus 1 KiB accepts every piece that interceptSend produces.
            this.rawSize = b.m_130242_(); this.data = b.m_130101_(CHUNK + 1024);
        }
        void write(FriendlyByteBuf b) {
            b.m_130130_(session); b.m_130130_(index); b.m_130130_(total);
            b.m_130130_(rawSize); b.m_130087_(data);
        }
        void handle(Supplier<NetworkEvent.Context> ctx) {
            // Assembly runs on the main thread through enqueueWork, so the static assembler state
            // is touched from a single thread.
            ctx.get().enqueueWork(() -> ClientAssembler.accept(this, ctx));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Client-side reassembly + hand-off to BoD's own sync handler. */
    static final class ClientAssembler {
        private static int curSession = -1;
        private static byte[][] parts;
        private static int received;
        private static int curRawSize;

        /** Upper bound on the chunk count a gzip stream of {@code rawSize} input bytes can need. */
        private static int maxChunks(int rawSize) {
            // Worst-case gzip size for incompressible input, with slack: for rawSize 1,048,576
            // this is 1,048,576 + 16,384 + 1024 = 1,065,984 bytes, which rounds up to 5 chunks of
            // 256 KiB.
            long gzBound = (long) rawSize + rawSize / 64 + 1024;
            return (int) Math.max(1, (gzBound + CHUNK - 1) / CHUNK);
        }

        static void accept(SyncChunk c, Supplier<NetworkEvent.Context> ctx) {
            // A chunk from a different session discards any partly assembled earlier session; only
            // one sync is assembled at a time.
            if (c.session != curSession) {
                // A new session's header is checked before any array is allocated: the chunk count
                // must fit what gzip could produce for the declared size, so a huge total cannot
                // force a huge parts array.
                if (c.total < 1 || c.rawSize < 0 || c.total > maxChunks(c.rawSize)) {
                    GenoPull.LOGGER.warn("[GenoPull] ignoring chunked BoD genetics sync with invalid header ({} chunks, {} bytes raw)",
                            c.total, c.rawSize);
                    parts = null; received = 0; curSession = -1;
                    return;
                }
                curSession = c.session;
                curRawSize = c.rawSize;
                parts = new byte[c.total][];
                received = 0;
            }
            // Reached with parts null only after a rejected header; later chunks with that same
            // session id are ignored until a new session starts.
            if (parts == null) return;
            // Out-of-range and repeated indexes are dropped, so received counts distinct chunks
            // and reaches parts.length only once every slot is filled.
            if (c.index < 0 || c.index >= parts.length || parts[c.index] != null) return;
            parts[c.index] = c.data;
            received++;
            if (received < parts.length) return;

            // all chunks in — reassemble, gunzip, and run BoD's decoder + handler
            try {
                ByteArrayOutputStream gz = new ByteArrayOutputStream();
                for (byte[] p : parts) gz.write(p);
                // The initial capacity is capped at one chunk so a large declared size does not
                // reserve memory up front; the buffer grows as needed.
                ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(curRawSize, CHUNK) + 16);
                try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz.toByteArray()))) {
                    byte[] tmp = new byte[8192];
                    int r;
                    while ((r = in.read(tmp)) != -1) {
                        // Decompression stops as soon as output would pass the declared raw size,
                        // so a small gzip stream cannot expand without limit in memory.
                        if ((long) out.size() + r > curRawSize) {
                            throw new IOException("genetics sync payload exceeds declared size " + curRawSize);
                        }
                        out.write(tmp, 0, r);
                    }
                }
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(out.toByteArray()));
                SyncGeneticsPacket pkt = SyncGeneticsPacket.decode(buf);
                buf.release();
                SyncGeneticsPacket.handle(pkt, ctx); // hand off to BoD's own handler
                GenoPull.LOGGER.info("[GenoPull] applied chunked BoD genetics sync ({} KB raw, {} chunks)",
                        out.size() / 1024, parts.length);
            } catch (Exception e) {
                GenoPull.LOGGER.error("[GenoPull] could not apply chunked BoD genetics sync: {}", e.toString());
            } finally {
                // State is cleared whether the payload applied or failed, so the next session
                // always starts from an empty assembler.
                parts = null; received = 0; curSession = -1;
            }
        }
    }
}
