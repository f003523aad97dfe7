// Stand-in for Mojang's brigadier: registers literal command trees and runs a typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new ConcurrentHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) { roots.put(command.literal, command); }

    /** Runs {@code line} for {@code source}; a node the source may not use is as unknown as a missing one. */
    public int execute(String line, S source) {
        Map<String, LiteralArgumentBuilder<S>> next = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : line.trim().split("\\s+")) {
            node = next.get(word);
            if (node == null || !node.requirement.test(source)) break;
            next = node.children;
        }
        if (node == null || !node.requirement.test(source) || node.command == null)
            throw new IllegalArgumentException("Unknown or incomplete command: " + line);
        return node.command.run(new CommandContext<>(source));
    }
}
