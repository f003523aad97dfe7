// Stand-in for Minecraft's chat formatting codes: the ones this mod uses.
package net.minecraft;

public enum ChatFormatting { GRAY, GREEN, AQUA, RED, GOLD, YELLOW, BOLD }
