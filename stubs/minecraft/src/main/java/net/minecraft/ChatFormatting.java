// Stand-in for Minecraft's ChatFormatting: the text colours and styles the mod applies.
package net.minecraft;

public enum ChatFormatting {
    RED,
    BOLD
}
