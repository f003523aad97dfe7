// Stand-in for Mixin: reads a mod's mixins json and, for the woven code, runs the HEAD injections
// aimed at a target method when that method calls callHead at its top.
package org.spongepowered.asm.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Mixins {
    /** "target class#method" -> HEAD handlers */
    private static final Map<String, Set<Method>> HEAD = new ConcurrentHashMap<>();

    public static void addConfiguration(String config) {
        try (var in = Mixins.class.getClassLoader().getResourceAsStream(config)) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement name : json.getAsJsonArray("mixins")) {
                Class<?> mixin = Class.forName(json.get("package").getAsString() + "." + name.getAsString());
                for (Method m : mixin.getDeclaredMethods()) {
                    Inject inject = m.getAnnotation(Inject.class);
                    // Only HEAD injections are kept; Mixin itself weaves every @At point.
                    if (inject == null || Arrays.stream(inject.at()).noneMatch(at -> at.value().equals("HEAD"))) continue;
                    for (Class<?> target : mixin.getAnnotation(Mixin.class).value())
                        for (String method : inject.method())
                            HEAD.computeIfAbsent(target.getName() + "#" + method, k -> ConcurrentHashMap.newKeySet()).add(m);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("mixin config " + config + " could not be applied", e);
        }
    }

    /** Stands for the code woven at the head of a static target method; true when a handler cancelled it. */
    public static boolean callHead(Class<?> target, String method, Object... args) {
        for (Method m : HEAD.getOrDefault(target.getName() + "#" + method, Set.of())) {
            CallbackInfo ci = new CallbackInfo(method, m.getAnnotation(Inject.class).cancellable());
            Object[] call = Arrays.copyOf(args, args.length + 1);
            call[args.length] = ci;
            try {
                m.setAccessible(true);
                // Null receiver, so only static handlers run, unlike Mixin, which merges handlers
                // into the target.
                m.invoke(null, call);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
            }
            if (ci.isCancelled()) return true;
        }
        return false;
    }
}
