/*
 * Server-side mod that runs a Puller against the configured catalog on a schedule and gives
 * operators manual check and status commands. The constructor registers the common config, a
 * display test that lets any client connect, the BodSyncBridge and three event listeners.
 * onServerStarted creates the Puller and a single daemon scheduler thread, onServerStopping tears
 * both down, and the command handlers read the shared puller, lastCheck and nextCheck fields.
 * Nothing runs until server start, and then only when the mod is enabled and either m_6982_ holds
 * or runInSingleplayer is set.
 */
package net.teltera.genopull;

import com.mojang.logging.LogUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.IExtensionPoint;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.network.NetworkConstants;
import net.teltera.genopull.bridge.BodSyncBridge;

import org.slf4j.Logger;

@Mod(GenoPull.MODID)
public class GenoPull {
    public static final String MODID = "genopull";
    public static final String VERSION = "1.2.1";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Both are non-null only between a qualifying server start and the next stop; the commands
     * treat a null puller as inactive.
     */
    private ScheduledExecutorService exec;
    private Puller puller;
    /**
     * Epoch milliseconds, written by the scheduler thread and read by the status command; zero
     * means not yet set.
     */
    private long lastCheck = 0L, nextCheck = 0L;

    public GenoPull() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, PullConfig.SPEC, "genopull-common.toml");
        // Server-side only: clients are accepted whether or not they have this mod.
        ModLoadingContext.get().registerExtensionPoint(IExtensionPoint.DisplayTest.class, () -> new IExtensionPoint.DisplayTest(
                () -> NetworkConstants.IGNORESERVERONLY,
                (remoteVersion, fromServer) -> true));
        BodSyncBridge.register();
        MinecraftForge.EVENT_BUS.addListener(this::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStopping);
        MinecraftForge.EVENT_BUS.addListener(this::onCommands);
    }

    private void onServerStarted(ServerStartedEvent e) {
        MinecraftServer server = e.getServer();
        if (!PullConfig.ENABLED.get()) return;
        if (!server.m_6982_() && !PullConfig.SINGLEPLAYER.get()) return;

        puller = new Puller(server);
        // A daemon thread, so a scheduler left running cannot keep the JVM alive.
        exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "GenoPull");
            t.setDaemon(true);
            return t;
        });
        // Hours are converted to seconds with a 180-second floor, and fractions are truncated: the
        // default 24.0 gives 86400, 0.05 gives exactly 180 and 0.1 gives 360. The value is
        // captured here, so interval edits take effect at the next server start.
        long intervalSec = Math.max(180L, (long) (PullConfig.INTERVAL_HOURS.get() * 3600));
        // With checkOnStart off, the first scheduled run waits a full interval instead of
        // initialDelaySeconds (default 60).
        long initial = PullConfig.CHECK_ON_START.get() ? PullConfig.INITIAL_DELAY_SECONDS.get() : intervalSec;
        nextCheck = System.currentTimeMillis() + initial * 1000L;
        exec.scheduleAtFixedRate(() -> {
            lastCheck = System.currentTimeMillis();
            // Recomputed on every run so the status command always counts down to the next
            // scheduled run.
            nextCheck = lastCheck + intervalSec * 1000L;
            puller.run(false);
        }, initial, intervalSec, TimeUnit.SECONDS);
        LOGGER.info("[GenoPull] watching {} every {}h (first check in {}s) -> {}",
                PullConfig.CATALOG_URL.get(), PullConfig.INTERVAL_HOURS.get(), initial,
                PullConfig.PACKS_FOLDER.get());
    }

    private void onServerStopping(ServerStoppingEvent e) {
        // shutdownNow also interrupts a run in progress; clearing the fields makes both commands
        // report the mod inactive.
        if (exec != null) exec.shutdownNow();
        exec = null;
        puller = null;
    }

    private void onCommands(RegisterCommandsEvent e) {
        // Sources that fail the requires predicate with level 2 cannot see or run the check and
        // status subcommands.
        e.getDispatcher().register(Commands.m_82127_("genopull")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("check").executes(c -> {
                    // Copied to a local so the background thread keeps using this Puller even if a
                    // stop clears the field in the meantime.
                    Puller p = puller;
                    if (p == null) {
                        c.getSource().m_81352_(Component.m_237113_(
                                "GenoPull is not active on this server (disabled, or singleplayer with runInSingleplayer=false)."));
                        return 0;
                    }
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            "GenoPull: checking " + PullConfig.CATALOG_URL.get() + " …")
                            .m_130940_(ChatFormatting.GRAY), true);
                    MinecraftServer server = c.getSource().m_81377_();
                    CommandSourceStack src = c.getSource();
                    // The check runs off the server thread so its network work does not stall
                    // ticks; the reply is posted back through server.execute.
                    new Thread(() -> {
                        Puller.Result r = p.run(true);
                        server.execute(() -> {
                            // A null result is reported as an overlapping check, not as an error.
                            if (r == null) {
                                src.m_81352_(Component.m_237113_("A check is already running."));
                            } else if (r.error != null) {
                                src.m_81352_(Component.m_237113_("GenoPull: " + r.error));
                            } else {
                                // syncBytes is shown in whole KB by integer division, so 950,000
                                // bytes shows as 927 KB.
                                src.m_288197_(() -> Component.m_237113_(
                                        "GenoPull: " + r.seen + " packs in catalog, "
                                        + r.added.size() + " added, " + r.skippedExisting
                                        + " already present, " + r.overBudget.size()
                                        + " over sync budget, " + r.failed
                                        + " failed. Installed species JSON: "
                                        + (r.syncBytes / 1024) + " KB of "
                                        + PullConfig.MAX_SYNC_KB.get() + " KB budget.")
                                        .m_130940_(ChatFormatting.GREEN), true);
                            }
                        });
                    }, "GenoPull-manual").start();
                    return 1;
                }))
                .then(Commands.m_82127_("status").executes(c -> {
                    if (puller == null) {
                        c.getSource().m_81352_(Component.m_237113_("GenoPull inactive."));
                        return 0;
                    }
                    long now = System.currentTimeMillis();
                    // Zero until the first scheduled run starts; manual checks do not
                    // update this field.
                    String last = lastCheck == 0 ? "never" : ((now - lastCheck) / 60000) + " min ago";
                    // Clamped at zero because nextCheck only moves when a scheduled run starts, so
                    // between the due time and that run it can lie in the past; a time 90,000 ms
                    // ahead shows as 1 min.
                    String next = Math.max(0, (nextCheck - now) / 60000) + " min";
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            "GenoPull: " + PullConfig.CATALOG_URL.get()
                            + " → " + PullConfig.PACKS_FOLDER.get() + "/"
                            + " · last check " + last + " · next in " + next)
                            .m_130940_(ChatFormatting.AQUA), false);
                    return 1;
                })));
    }
}
