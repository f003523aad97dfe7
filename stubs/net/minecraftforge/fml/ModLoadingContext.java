// Stand-in for Forge's ModLoadingContext: configs and extension points a mod registers.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    public final Map<Class<?>, Supplier<?>> extensionPoints = new ConcurrentHashMap<>();

    public static ModLoadingContext get() { return INSTANCE; }

    /** Loads {@code <gameDir>/config/<fileName>} at once, as Forge loads a COMMON config while the mod loads. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        spec.load(FMLPaths.GAMEDIR.get().resolve("config").resolve(fileName));
    }

    public void registerExtensionPoint(Class<?> point, Supplier<?> extension) { extensionPoints.put(point, extension); }
}
