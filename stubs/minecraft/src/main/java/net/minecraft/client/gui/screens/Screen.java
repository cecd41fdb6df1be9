// Stand-in for Minecraft's Screen: owns widgets, draws them, and routes mouse input to the widget under the pointer.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    protected final Component title;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public final void init(Minecraft mc, int w, int h) {
        minecraft = mc;
        font = mc.font != null ? mc.font : new Font();
        width = w;
        height = h;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        widgets.clear();
        dragging = null;
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public Component getTitle() {
        return title;
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        for (AbstractWidget w : widgets) {
            w.extractRenderState(g, mouseX, mouseY, delta);
        }
    }

    private AbstractWidget under(double x, double y) {
        for (AbstractWidget w : widgets) {
            if (w.isMouseOver(x, y)) {
                return w;
            }
        }
        return null;
    }

    public boolean mouseClicked(MouseButtonEvent e, boolean doubled) {
        // Only the first widget under the point is tried; the public class offers the click to
        // each child in turn until one accepts it.
        AbstractWidget w = under(e.x(), e.y());
        if (w != null && w.mouseClicked(e, doubled)) {
            if (widgets.contains(w)) {
                dragging = w;
            }
            return true;
        }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        return dragging != null && dragging.mouseDragged(e, dx, dy);
    }

    public boolean mouseReleased(MouseButtonEvent e) {
        AbstractWidget w = dragging;
        dragging = null;
        return w != null && w.mouseReleased(e);
    }

    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        AbstractWidget w = under(x, y);
        return w != null && w.mouseScrolled(x, y, horizontal, vertical);
    }

    public boolean keyPressed(int key, int scancode, int modifiers) {
        // Escape always closes the screen here; the public class first asks shouldCloseOnEsc.
        if (key == 256) {
            onClose();
            return true;
        }
        return false;
    }

    public void onClose() {
        minecraft.setScreenAndShow(null);
    }

    /** One line per widget: index, label, bounds and whether it takes input. */
    public List<String> describeWidgets() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget w = widgets.get(i);
            out.add(String.format("%d \"%s\" x=%d y=%d w=%d h=%d active=%b", i, w.getMessage().getString(),
                    w.getX(), w.getY(), w.getWidth(), w.getHeight(), w.isActive()));
        }
        return out;
    }
}
