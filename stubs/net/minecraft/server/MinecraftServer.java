// Stand-in for the dedicated Minecraft server with the part of Forge's loader that starts a mod: no
// world and no network. It constructs the mod, posts the server events, and runs a console on
// standard input: any command, "join NAME [op] [bridge]", "as NAME COMMAND", and "stop".
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.magister.bookofdragons.network.BoDNetwork;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixins;

public class MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final boolean dedicated;
    private final PlayerList players = new PlayerList(this);
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    /** What the console printed. */
    public final List<Component> console = new CopyOnWriteArrayList<>();

    private MinecraftServer(boolean dedicated) { this.dedicated = dedicated; }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // "stop" is caught here and never dispatched, and the end of input also stops the server;
        // in Minecraft, stop is a registered command.
        while ((line = in.readLine()) != null && !line.trim().equals("stop"))
            if (!line.isBlank()) server.console(line);
        server.stop();
    }

    /** Options: --gameDir DIR (default: here), --genosync (that mod is loaded too), --integrated (not dedicated). */
    public static MinecraftServer start(String... args) throws Exception {
        Path dir = Path.of("");
        boolean dedicated = true;
        Set<String> mods = ModList.get().mods;
        mods.clear();
        mods.add("bookofdragons");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> dir = Path.of(args[++i]);
                case "--genosync" -> mods.add("genosync");
                case "--integrated" -> dedicated = false;
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        FMLPaths.GAMEDIR.set(dir.toAbsolutePath());
        MinecraftForge.EVENT_BUS = new MinecraftForge.Bus();
        Mixins.addConfiguration("genopull.mixins.json");
        Class<?> mod = Class.forName("net.teltera.genopull.GenoPull");
        mods.add(mod.getAnnotation(Mod.class).value());
        mod.getConstructor().newInstance();
        MinecraftServer server = new MinecraftServer(dedicated);
        server.thread.submit(() -> {
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.commands));
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        }).get();
        LOGGER.info("Done: {} server in {}", dedicated ? "dedicated" : "integrated", FMLPaths.GAMEDIR.get());
        return server;
    }

    /** Runs one console line on the server thread and waits for it. */
    public void console(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 3);
        thread.submit(() -> {
            CommandSourceStack console = new CommandSourceStack("Server", 4, this, this::print);
            try {
                if (w[0].equals("join") && w.length > 1) join(w[1], w.length > 2 ? List.of(w[2].split("\\s+")) : List.of());
                else if (w[0].equals("as") && w.length > 2) run(w[2], player(w[1]));
                else run(line, console);
            } catch (IllegalArgumentException e) {
                console.m_81352_(Component.m_237113_(e.getMessage()));
            }
        }).get();
    }

    /** A player's command runs at level 2 for an op, 0 otherwise. */
    private void run(String command, ServerPlayer p) {
        // An op gets level 2 here, while Minecraft gives an op the level from the ops list or from
        // op-permission-level, which is 4 by default on a dedicated server.
        run(command, new CommandSourceStack(p.m_36316_().getName(), players.m_11303_(p.m_36316_()) ? 2 : 0, this, p::m_213846_));
    }

    private void run(String command, CommandSourceStack source) {
        try {
            commands.execute(command, source);
        } catch (IllegalArgumentException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        }
    }

    private void join(String name, List<String> flags) {
        Set<ResourceLocation> channels = new HashSet<>(Set.of(BoDNetwork.NAME));
        if (flags.contains("bridge")) channels.add(new ResourceLocation("genosync", "bodsync"));
        ServerPlayer p = new ServerPlayer(new GameProfile(name), new Connection(channels));
        if (flags.contains("op")) players.ops.add(name);
        players.m_11314_().add(p);
        players.m_240416_(Component.m_237113_(name + " joined the game").m_130940_(ChatFormatting.YELLOW), false);
        BoDNetwork.onPlayerLoggedIn(p);
    }

    public ServerPlayer player(String name) {
        return players.m_11314_().stream().filter(p -> p.m_36316_().getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no player " + name));
    }

    public void stop() throws Exception {
        // Only the stopping event is posted: no player is disconnected and nothing is saved, as
        // Minecraft's shutdown would do.
        thread.submit(() -> MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent())).get();
        thread.shutdown();
    }

    public void print(Component message) {
        console.add(message);
        System.out.println(message);
    }

    /** isDedicatedServer */
    public boolean m_6982_() { return dedicated; }

    /** Runs the task on the server thread (dropped once the server has stopped). */
    public void execute(Runnable task) { if (!thread.isShutdown()) thread.execute(task); }

    /** getPlayerList */
    public PlayerList m_6846_() { return players; }
}
