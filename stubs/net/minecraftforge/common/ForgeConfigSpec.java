// Stand-in for Forge's ForgeConfigSpec, handing on to night-config: keys with comments, defaults and
// checks; the file is corrected (a missing, mistyped or out-of-range value gets its default), and read
// again whenever it has changed since it was last read.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.ConfigSpec;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;

public class ForgeConfigSpec {
    private static final Logger LOGGER = LogUtils.getLogger();
    static { Config.setInsertionOrderPreserved(true); } // keys are written in the order they are defined

    private final ConfigSpec spec = new ConfigSpec();
    private final Map<List<String>, String> comments = new LinkedHashMap<>();
    private Path file;
    private String stamp;
    private CommentedFileConfig config;

    /** Reads {@code file}, corrects it, and writes it back when anything was corrected. */
    public synchronized void load(Path file) {
        this.file = file;
        try {
            Files.createDirectories(file.getParent());
            CommentedFileConfig c = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build();
            c.load();
            int corrected = spec.correct(c, (action, path, bad, good) ->
                    LOGGER.warn("{}: {} {} -> {}", file.getFileName(), String.join(".", path), bad, good));
            comments.forEach(c::setComment);
            if (corrected > 0) c.save();
            config = c;
        } catch (IOException | RuntimeException e) {
            LOGGER.error("could not load config {}: {}", file, e.toString());
        }
        stamp = stamp();
    }

    private String stamp() {
        try {
            BasicFileAttributes a = Files.readAttributes(file, BasicFileAttributes.class);
            return a.lastModifiedTime() + "/" + a.size();
        } catch (IOException e) {
            return "";
        }
    }

    /** The config as in the file now: an edit since the last read is loaded first. */
    private synchronized CommentedFileConfig current() {
        // The file's time and size are checked on every get here, while Forge caches each value
        // and reloads it when its file watcher sees an edit.
        if (!stamp().equals(stamp)) load(file);
        return config;
    }

    public static class Builder {
        private final ForgeConfigSpec spec = new ForgeConfigSpec();
        private final List<String> section = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) { comment = String.join("\n", lines); return this; }

        public Builder push(String name) { section.add(name); attach(List.copyOf(section)); return this; }

        public Builder pop() { section.remove(section.size() - 1); return this; }

        /** The key's full path under the open sections; the pending comment is attached to it. */
        private List<String> take(List<String> key) {
            List<String> full = new ArrayList<>(section);
            full.addAll(key);
            attach(full);
            return full;
        }

        private void attach(List<String> path) {
            if (comment != null) spec.comments.put(path, comment);
            comment = null;
        }

        public <T> ConfigValue<T> define(String key, T def) {
            // The key stays one path element even if it contains dots, while Forge's define splits
            // a dotted key into nested sections.
            List<String> p = take(List.of(key));
            spec.spec.define(p, def);
            return new ConfigValue<>(spec, p);
        }

        public BooleanValue define(String key, boolean def) {
            List<String> p = take(List.of(key));
            spec.spec.define(p, def);
            return new BooleanValue(spec, p);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, Supplier<List<? extends T>> def,
                                                                     Predicate<Object> elementCheck) {
            List<String> p = take(path);
            spec.spec.defineList(p, def::get, elementCheck);
            return new ConfigValue<>(spec, p);
        }

        public IntValue defineInRange(String key, int def, int min, int max) {
            List<String> p = take(List.of(key));
            spec.spec.defineInRange(p, def, min, max);
            return new IntValue(spec, p);
        }

        public DoubleValue defineInRange(String key, double def, double min, double max) {
            List<String> p = take(List.of(key));
            spec.spec.defineInRange(p, def, min, max);
            return new DoubleValue(spec, p);
        }

        public ForgeConfigSpec build() { return spec; }
    }

    public static class ConfigValue<T> {
        private final ForgeConfigSpec owner;
        private final List<String> path;

        ConfigValue(ForgeConfigSpec owner, List<String> path) { this.owner = owner; this.path = path; }

        /** The value in the file, read live. */
        public T get() { return owner.current().get(path); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(ForgeConfigSpec owner, List<String> path) { super(owner, path); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(ForgeConfigSpec owner, List<String> path) { super(owner, path); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(ForgeConfigSpec owner, List<String> path) { super(owner, path); }
    }
}
