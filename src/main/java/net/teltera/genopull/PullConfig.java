/*
 * Defines the mod's common TOML configuration under a single "general" section and exposes each
 * setting as a typed static handle. The static initializer builds every value on one builder and
 * then freezes them into SPEC, which GenoPull registers. The handles are read when the server
 * starts and by the commands. The ranges given to defineInRange bound what the handles return.
 */
package net.teltera.genopull;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class PullConfig {
    /**
     * Built last in the static block, so it covers every value defined before the build call.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.ConfigValue<String> CATALOG_URL;
    /**
     * Any element that is not a String fails validation; an empty list is accepted.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> CATEGORIES;
    public static final ForgeConfigSpec.ConfigValue<String> CREATOR_FILTER;
    /**
     * 0.05 to 720 hours is 180 to 2,592,000 seconds, and the lower bound matches the 180-second
     * floor GenoPull applies.
     */
    public static final ForgeConfigSpec.DoubleValue INTERVAL_HOURS;
    /**
     * Used only when checkOnStart is true; otherwise the first run waits one interval.
     */
    public static final ForgeConfigSpec.IntValue INITIAL_DELAY_SECONDS;
    public static final ForgeConfigSpec.BooleanValue CHECK_ON_START;
    public static final ForgeConfigSpec.ConfigValue<String> PACKS_FOLDER;
    public static final ForgeConfigSpec.IntValue MAX_PACK_MB;
    public static final ForgeConfigSpec.IntValue MAX_PER_RUN;
    public static final ForgeConfigSpec.BooleanValue REDOWNLOAD_DELETED;
    public static final ForgeConfigSpec.BooleanValue ANNOUNCE;
    public static final ForgeConfigSpec.ConfigValue<String> ANNOUNCE_MESSAGE;
    public static final ForgeConfigSpec.BooleanValue ANNOUNCE_LIST_NAMES;
    public static final ForgeConfigSpec.BooleanValue SINGLEPLAYER;
    public static final ForgeConfigSpec.IntValue TIMEOUT_SECONDS;
    public static final ForgeConfigSpec.IntValue MAX_SYNC_KB;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // push opens the "general" section; the matching pop below must run before build so that
        // later keys are not nested in it.
        b.comment("GenoPull — pull genetics packs from a DragonVault catalog into BODGeneticsPacks/").push("general");
        ENABLED = b.define("enabled", true);
        CATALOG_URL = b.comment("Base URL of the DragonVault site, e.g. https://vault.example.com  (no trailing slash needed)")
                .define("catalogUrl", "https://catalog.example");
        // The key path is a one-element list, "categories", and the default supplier gives marking
        // and palette.
        CATEGORIES = b.comment("Catalog categories to pull (marking, palette). Dragons are never pulled.")
                .defineListAllowEmpty(List.of("categories"), () -> List.of("marking", "palette"), o -> o instanceof String);
        CREATOR_FILTER = b.comment("Only pull packs by this creator (empty = everyone).")
                .define("creatorFilter", "");
        INTERVAL_HOURS = b.comment("How often to check the catalog, in hours.")
                .defineInRange("intervalHours", 24.0, 0.05, 720.0);
        INITIAL_DELAY_SECONDS = b.comment("Seconds after server start before the first check.")
                .defineInRange("initialDelaySeconds", 60, 0, 86400);
        CHECK_ON_START = b.comment("Run a check shortly after every server start (in addition to the interval).")
                .define("checkOnStart", true);
        PACKS_FOLDER = b.comment("Genetics pack folder relative to the server directory (Book of Dragons uses BODGeneticsPacks).")
                .define("packsFolder", "BODGeneticsPacks");
        MAX_PACK_MB = b.comment("Skip packs larger than this many MB.")
                .defineInRange("maxPackSizeMB", 64, 1, 2048);
        MAX_PER_RUN = b.comment("Max packs downloaded per check.")
                .defineInRange("maxPacksPerRun", 50, 1, 1000);
        REDOWNLOAD_DELETED = b.comment("If an admin deletes a pack from the folder, download it again on the next check (false = remember it as handled).")
                .define("redownloadDeleted", false);
        ANNOUNCE = b.comment("Broadcast a chat message when new packs were added.")
                .define("announce", true);
        // No comment is attached, so this key is written to the file without one.
        ANNOUNCE_MESSAGE = b.define("announceMessage", "# New genetics packs have been added to the server and will be available on the next restart!");
        ANNOUNCE_LIST_NAMES = b.comment("Also list the new pack titles under the announcement.")
                .define("announceListNames", true);
        SINGLEPLAYER = b.comment("Also run on integrated (singleplayer / LAN) servers.")
                .define("runInSingleplayer", false);
        TIMEOUT_SECONDS = b.comment("HTTP timeout per request.")
                .defineInRange("timeoutSeconds", 60, 5, 600);
        MAX_SYNC_KB = b.comment(
                "Book of Dragons sends the species JSON of EVERY installed genetics pack to each joining player in ONE packet, and Forge caps that packet at 1024 KB;",
                "going over it disconnects every player on login. GenoPull adds up the species JSON already in BODGeneticsPacks/ and skips catalog packs",
                "that would push the total past this budget (logged + shown to ops). 0 disables the check.")
                .defineInRange("maxTotalSyncKB", 900, 0, 4096);
        b.pop();
        SPEC = b.build();
    }

    /**
     * Private constructor, so the class is used only through its static handles.
     */
    private PullConfig() {}
}
