// Stand-in for YACL's config screen: category tabs, a scrolling list of groups and options, Save and Done.
package dev.isxander.yacl3.gui;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.ControllerBuilder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Unlike YACL's screen, this one has no search box, description panel or per-option reset buttons,
 * and shows each option only as a name and value row.
 */
public class YACLScreen extends Screen {
    private static final int TOP = 48, ROW = 22, ROW_W = 300;
    private final YetAnotherConfigLib config;
    private final Screen parent;
    private final Set<OptionGroup> expanded = new HashSet<>();
    private int tab, scroll, rowCount;

    public YACLScreen(YetAnotherConfigLib config, Screen parent) {
        super(config.title());
        this.config = config;
        this.parent = parent;
        for (ConfigCategory c : config.categories()) {
            c.groupList().stream().filter(g -> !g.collapsed()).forEach(expanded::add);
        }
    }

    private int visibleRows() {
        return Math.max(1, (height - 34 - TOP) / ROW);
    }

    @Override
    protected void init() {
        List<ConfigCategory> cats = config.categories();
        int tabW = Math.min(120, (width - 16) / cats.size());
        for (int i = 0; i < cats.size(); i++) {
            int t = i;
            Button b = addRenderableWidget(Button.builder(cats.get(i).name(), x -> {
                tab = t;
                scroll = 0;
                rebuildWidgets();
            }).bounds((width - cats.size() * tabW) / 2 + i * tabW, 24, tabW - 2, 20).build());
            b.active = i != tab;
        }
        List<Object> rows = new ArrayList<>();
        for (OptionGroup g : cats.get(tab).groupList()) {
            if (g.name() != null) {
                rows.add(g);
            }
            if (g.name() == null || expanded.contains(g)) {
                rows.addAll(g.options());
            }
        }
        rowCount = rows.size();
        scroll = Math.max(0, Math.min(scroll, rowCount - visibleRows()));
        int x = (width - ROW_W) / 2;
        for (int i = scroll; i < Math.min(rowCount, scroll + visibleRows()); i++) {
            addRenderableWidget(row(rows.get(i), x, TOP + (i - scroll) * ROW));
        }
        // Only Save and Done are offered; YACL's footer also has undo and reset buttons.
        addRenderableWidget(Button.builder(Component.literal("Save"), b -> save())
                .bounds(width / 2 - 154, height - 27, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> {
            save();
            onClose();
        }).bounds(width / 2 + 4, height - 27, 150, 20).build());
    }

    private AbstractWidget row(Object r, int x, int y) {
        if (r instanceof OptionGroup g) {
            String mark = expanded.contains(g) ? "[-] " : "[+] ";
            return Button.builder(Component.literal(mark + g.name().getString()), b -> {
                if (!expanded.remove(g)) {
                    expanded.add(g);
                }
                rebuildWidgets();
            }).bounds(x, y, ROW_W, 20).build();
        }
        if (r instanceof ButtonOption o) {
            return Button.builder(Component.literal(o.name().getString() + ": " + o.text().getString()),
                    b -> o.action().accept(this, o)).bounds(x, y, ROW_W, 20).build();
        }
        return new OptionWidget<>((Option<?>) r, x, y);
    }

    /** Applies every pending value through its setter, then runs the save action. */
    private void save() {
        for (ConfigCategory c : config.categories()) {
            for (OptionGroup g : c.groupList()) {
                g.options().stream().filter(o -> o instanceof Option).forEach(o -> ((Option<?>) o).applyValue());
            }
        }
        config.saveFunction().run();
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (super.mouseScrolled(x, y, horizontal, vertical)) {
            return true;
        }
        if (vertical == 0) {
            return false;
        }
        scroll -= (int) (Math.signum(vertical) * Math.max(1, Math.abs(vertical)));
        rebuildWidgets();
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        g.text(font, title, (width - font.width(title)) / 2, 8, 0xFFFFFFFF, true);
        int last = Math.min(rowCount, scroll + visibleRows());
        Component rows = Component.literal("rows " + (scroll + 1) + "-" + last + " of " + rowCount);
        g.text(font, rows, width - 8 - font.width(rows), height - 40, 0xFFA0A0A0, false);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }

    /** One option's row: shows "Name: value" of its pending value; clicks cycle it, or click/drag slides it. */
    private static final class OptionWidget<T> extends AbstractWidget {
        private final Option<T> option;

        OptionWidget(Option<T> option, int x, int y) {
            super(x, y, ROW_W, 20, option.name());
            this.option = option;
        }

        @Override
        public Component getMessage() {
            return Component.literal(option.name().getString() + ": " + option.controller().format(option.pendingValue()));
        }

        @Override
        public boolean isActive() {
            return option.available();
        }

        @Override
        protected double handle() {
            return option.controller().fraction(option.pendingValue());
        }

        @Override
        protected void onClick(MouseButtonEvent e, boolean doubled) {
            T next = option.controller().cycle(option.pendingValue());
            if (next != null) {
                option.requestSet(next);
            } else {
                onDrag(e, 0, 0);
            }
        }

        @Override
        protected void onDrag(MouseButtonEvent e, double dx, double dy) {
            ControllerBuilder<T> c = option.controller();
            if (c.fraction(option.pendingValue()) >= 0) {
                option.requestSet(c.at((e.x() - getX() - 4) / (getWidth() - 8)));
            }
        }
    }
}
