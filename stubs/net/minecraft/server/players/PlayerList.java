// Stand-in for Minecraft's PlayerList: the players on line and the ops.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    public final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final MinecraftServer server;

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() { return players; }

    /** isOp */
    public boolean m_11303_(GameProfile profile) { return ops.contains(profile.getName()); }

    /** broadcastSystemMessage: every player and the server console. */
    public void m_240416_(Component message, boolean overlay) {
        server.print(message);
        // The overlay flag is ignored here, while Minecraft shows an overlay message above the
        // hotbar.
        for (ServerPlayer p : players) p.m_213846_(message);
    }
}
