// Stand-in for Forge's NetworkRegistry: one channel per name.
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                 Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        // The version supplier and both accept predicates are ignored here, while Forge checks
        // them in the login handshake.
        SimpleChannel channel = new SimpleChannel(name);
        if (CHANNELS.putIfAbsent(name, channel) != null)
            throw new IllegalArgumentException("Network channel " + name + " already registered.");
        return channel;
    }
}
