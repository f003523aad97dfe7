// Stand-in for Mojang's brigadier: a literal command node with its requirement, children and command.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class LiteralArgumentBuilder<S> {
    public final String literal;
    public final Map<String, LiteralArgumentBuilder<S>> children = new LinkedHashMap<>();
    public Predicate<S> requirement = s -> true;
    public Command<S> command;

    public LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public LiteralArgumentBuilder<S> requires(Predicate<S> requirement) { this.requirement = requirement; return this; }

    /**
     * A second child with the same literal replaces the first here, whereas brigadier merges the
     * two nodes' children.
     */
    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) { children.put(child.literal, child); return this; }

    public LiteralArgumentBuilder<S> executes(Command<S> command) { this.command = command; return this; }
}
