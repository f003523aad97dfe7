// Stand-in for Book of Dragons' genetics sync packet: species id -> species JSON, applied on the client.
package net.magister.bookofdragons.network.message;

import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

public class SyncGeneticsPacket {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** The client's genetics registry, as the last applied sync left it. */
    public static final Map<String, String> CLIENT_SPECIES = new ConcurrentHashMap<>();
    public final Map<String, String> species;

    public SyncGeneticsPacket(Map<String, String> species) { this.species = species; }

    public static void encode(SyncGeneticsPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.species.size());
        pkt.species.forEach((id, json) -> {
            buf.m_130087_(id.getBytes(StandardCharsets.UTF_8));
            buf.m_130087_(json.getBytes(StandardCharsets.UTF_8));
        });
    }

    public static SyncGeneticsPacket decode(FriendlyByteBuf buf) {
        Map<String, String> species = new TreeMap<>();
        for (int n = buf.m_130242_(); n > 0; n--)
            species.put(new String(buf.m_130101_(Integer.MAX_VALUE), StandardCharsets.UTF_8),
                    new String(buf.m_130101_(Integer.MAX_VALUE), StandardCharsets.UTF_8));
        return new SyncGeneticsPacket(species);
    }

    public static void handle(SyncGeneticsPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            CLIENT_SPECIES.clear();
            CLIENT_SPECIES.putAll(pkt.species);
            LOGGER.info("[BoD] client applied {} genetics species", pkt.species.size());
        });
        ctx.get().setPacketHandled(true);
    }
}
