// Stand-in for Minecraft's chat Component: literal text with its formatting.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;

public class Component {
    private final String text;
    private final List<ChatFormatting> style = new ArrayList<>();

    private Component(String text) { this.text = text; }

    /** literal(text) */
    public static Component m_237113_(String text) { return new Component(text); }

    /** withStyle(format) */
    public Component m_130940_(ChatFormatting format) { style.add(format); return this; }

    /** withStyle(formats...) */
    public Component m_130944_(ChatFormatting... formats) { style.addAll(Arrays.asList(formats)); return this; }

    public String getString() { return text; }

    @Override
    public String toString() { return (style.isEmpty() ? "" : style + " ") + text; }
}
