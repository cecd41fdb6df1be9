// Stand-in for Minecraft's AbstractWidget: a labelled rectangle that takes left clicks and drags while active.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private static final Font FONT = new Font();
    private int x, y, width, height;
    private Component message;
    public boolean active = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public void setWidth(int width) { this.width = width; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }

    public boolean isActive() {
        return active;
    }

    /**
     * Only the bounds are tested, so an inactive widget still counts as under the pointer; the
     * public class also requires the widget to be active and visible.
     */
    public boolean isMouseOver(double mx, double my) {
        return mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public boolean mouseClicked(MouseButtonEvent e, boolean doubled) {
        if (e.button() != 0 || !isActive() || !isMouseOver(e.x(), e.y())) {
            return false;
        }
        onClick(e, doubled);
        return true;
    }

    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        if (e.button() != 0 || !isActive()) {
            return false;
        }
        onDrag(e, dx, dy);
        return true;
    }

    /**
     * This always returns false, even for a left release, while the public class handles a left
     * release and returns true.
     */
    public boolean mouseReleased(MouseButtonEvent e) {
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        return false;
    }

    protected void onClick(MouseButtonEvent e, boolean doubled) {
    }

    protected void onDrag(MouseButtonEvent e, double dx, double dy) {
    }

    /** Slider handle position 0..1, or -1 for widgets without one. */
    protected double handle() {
        return -1;
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        boolean on = isActive();
        g.fill(x, y, x + width, y + height, !on ? 0xFF2C2C2C : isMouseOver(mouseX, mouseY) ? 0xFF7A7AA8 : 0xFF5A5A5A);
        double h = handle();
        if (h >= 0) {
            int hx = x + (int) Math.round(h * (width - 8));
            g.fill(hx, y, hx + 8, y + height, 0xFFC8C8C8);
        }
        Component m = getMessage();
        g.text(FONT, m, x + (width - FONT.width(m)) / 2, y + (height - 8) / 2, on ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }
}
