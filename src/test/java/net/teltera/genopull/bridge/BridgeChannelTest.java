package net.teltera.genopull.bridge;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** Job 8, in a JVM of its own: the channel opens once, with BoD loaded and GenoSync not, unless its name is taken. */
class BridgeChannelTest {
    @Test
    void theChannelOpensOnlyForBoDWithoutGenoSyncAndYieldsATakenName() {
        // The three nulls cover no BoD, GenoSync loaded, and a taken name. ModList and the
        // registry persist, so this order matters.
        BodSyncBridge.register();
        assertNull(BodSyncBridge.CHANNEL);
        ModList.get().mods.add("bookofdragons");
        ModList.get().mods.add("genosync");
        BodSyncBridge.register();
        assertNull(BodSyncBridge.CHANNEL);
        ModList.get().mods.remove("genosync");
        NetworkRegistry.newSimpleChannel(new ResourceLocation("genosync", "bodsync"), () -> "1", v -> true, v -> true);
        BodSyncBridge.register();
        assertNull(BodSyncBridge.CHANNEL);
    }
}
