// Stand-in for Minecraft's AbstractSliderButton: a click or drag maps the pointer's x to a value 0..1.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    protected void onClick(MouseButtonEvent e, boolean doubled) {
        setValueFromMouse(e.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent e, double dx, double dy) {
        setValueFromMouse(e.x());
    }

    @Override
    protected double handle() {
        return value;
    }

    private void setValueFromMouse(double mx) {
        double v = Math.max(0, Math.min(1, (mx - (getX() + 4)) / (getWidth() - 8)));
        if (v != value) {
            value = v;
            applyValue();
        }
        updateMessage();
    }
}
