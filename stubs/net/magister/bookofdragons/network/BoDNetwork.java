// Stand-in for Book of Dragons' network: its channel, its send-to-player (GenoPull's mixin target)
// and its login sync of the species JSON in every installed genetics pack, in one packet.
package net.magister.bookofdragons.network;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.magister.bookofdragons.network.message.SyncGeneticsPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.spongepowered.asm.mixin.Mixins;

import org.slf4j.Logger;

public final class BoDNetwork {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Pattern SPECIES = Pattern.compile("data/([^/]+)/dragon_genetics/species/([^/]+)\\.json");
    public static final ResourceLocation NAME = new ResourceLocation("bookofdragons", "main");
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(NAME, () -> "1", "1"::equals, "1"::equals);

    static {
        CHANNEL.messageBuilder(SyncGeneticsPacket.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncGeneticsPacket::encode)
                .decoder(SyncGeneticsPacket::decode)
                .consumerMainThread(SyncGeneticsPacket::handle)
                .add();
    }

    public static void sendToPlayer(Object msg, ServerPlayer player) {
        // GenoPull's HEAD injection is imitated here by an explicit call that returns true when
        // the callback cancelled, ending the send. With Mixin, the injected code is woven into the
        // method at load time instead.
        if (Mixins.callHead(BoDNetwork.class, "sendToPlayer", msg, player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    public static void onPlayerLoggedIn(ServerPlayer player) {
        Map<String, String> species = new TreeMap<>();
        try (var packs = Files.newDirectoryStream(FMLPaths.GAMEDIR.get().resolve("BODGeneticsPacks"), "*.zip")) {
            for (Path pack : packs) {
                try (ZipFile zip = new ZipFile(pack.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        Matcher m = SPECIES.matcher(e.getName());
                        if (m.matches())
                            species.put(m.group(1) + ":" + m.group(2), new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.warn("[BoD] could not read genetics packs: {}", e.toString());
        }
        sendToPlayer(new SyncGeneticsPacket(species), player);
    }
}
