// Stand-in for Minecraft's MouseButtonEvent: a pointer position in GUI pixels and the button.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
