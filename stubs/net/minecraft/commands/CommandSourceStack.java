// Stand-in for Minecraft's CommandSourceStack: who runs a command, at which permission level.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final String name;
    private final int level;
    private final MinecraftServer server;
    private final Consumer<Component> output;

    public CommandSourceStack(String name, int level, MinecraftServer server, Consumer<Component> output) {
        this.name = name; this.level = level; this.server = server; this.output = output;
    }

    /** hasPermission */
    public boolean m_6761_(int level) { return this.level >= level; }

    /** sendFailure */
    public void m_81352_(Component message) { output.accept(message.m_130940_(ChatFormatting.RED)); }

    /** sendSuccess; with {@code tellOps} the other ops on line read it too. */
    public void m_288197_(Supplier<Component> message, boolean tellOps) {
        Component m = message.get();
        output.accept(m);
        // Minecraft also checks the sendCommandFeedback and logAdminCommands gamerules; this stub
        // always echoes to every other online op when tellOps is set.
        if (!tellOps) return;
        for (ServerPlayer p : server.m_6846_().m_11314_())
            if (!p.m_36316_().getName().equals(name) && server.m_6846_().m_11303_(p.m_36316_()))
                p.m_213846_(Component.m_237113_("[" + name + ": " + m.getString() + "]").m_130940_(ChatFormatting.GRAY));
    }

    /** getServer */
    public MinecraftServer m_81377_() { return server; }
}
