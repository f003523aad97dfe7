// Stand-in for Minecraft's ServerPlayer: a name, a connection, and the messages the player reads.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {
    /** connection */
    public final ServerGamePacketListenerImpl f_8906_;
    public final List<Component> messages = new CopyOnWriteArrayList<>();
    private final GameProfile profile;

    public ServerPlayer(GameProfile profile, Connection connection) {
        this.profile = profile;
        this.f_8906_ = new ServerGamePacketListenerImpl(connection);
    }

    /** getGameProfile */
    public GameProfile m_36316_() { return profile; }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
        // The message is recorded and printed instead of being sent as a chat packet.
        messages.add(message);
        System.out.println("[to " + profile.getName() + "] " + message);
    }
}
