// Stand-in for Minecraft's ServerGamePacketListenerImpl: holds the player's connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;

public class ServerGamePacketListenerImpl {
    /** connection */
    public final Connection f_9742_;

    public ServerGamePacketListenerImpl(Connection connection) { this.f_9742_ = connection; }
}
