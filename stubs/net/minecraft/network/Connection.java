// Stand-in for Minecraft's network Connection: the channels the remote client has, and what reached it.
package net.minecraft.network;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceLocation;

public class Connection {
    public final Set<ResourceLocation> channels;
    /** Every message the client decoded, in order. */
    public final List<Object> received = new CopyOnWriteArrayList<>();

    public Connection(Set<ResourceLocation> channels) { this.channels = channels; }
}
