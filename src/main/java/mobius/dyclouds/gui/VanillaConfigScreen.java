/*
 * Builds a tabbed settings screen out of vanilla widgets, and every widget edits the shared
 * DynamicCloudsConfig object in place. init() lays out one tab button for each Page, then the
 * active page's controls, then a Done button. Any change that alters which widgets exist or
 * whether they are enabled calls rebuildWidgets(), which runs init() again against the same
 * config, so the page shows the new state. add() places widgets by walking a two-column slot
 * cursor, and each Slider maps its 0..1 widget value onto a stepped float range before writing
 * through a setter lambda.
 */
package mobius.dyclouds.gui;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import mobius.dyclouds.config.CloudQuality;
import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.ShapeType;
import mobius.dyclouds.config.WeatherMode;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A self-contained config screen built from plain vanilla widgets, used when
 * {@code YetAnotherConfigLib} isn't installed. Changes are written into
 * {@link DynamicCloudsConfig} and saved with {@link DynamicCloudsConfig#save} on close.
 */
public final class VanillaConfigScreen extends Screen {

    /**
     * Vertical pitch between rows, made of the 20-pixel widget height plus a 2-pixel gap.
     */
    private static final int ROW_H = 22;
    private static final int WIDGET_H = 20;
    /**
     * Two columns of COL_W with COL_GAP between them make a content block 308 pixels wide, which
     * init() centres.
     */
    private static final int COL_W = 150;
    private static final int COL_GAP = 8;

    private final Screen parent;
    /**
     * The config object is fetched once, and every setter lambda below writes into it directly;
     * onClose() persists whatever it holds.
     */
    private final DynamicCloudsConfig c = DynamicCloudsConfig.get();

    /**
     * page, editType and shapeColors are instance fields, so they survive rebuildWidgets(), and a
     * rebuild reopens the same tab and the same shape sub-page.
     */
    private Page page = Page.GENERAL;
    private ShapeType editType = ShapeType.CUMULUS;
    private boolean shapeColors = false;

    // Layout cursor, reset in init() of each page (two columns).
    private int slot;
    private int contentX;
    /**
     * Top of the first content row, below the title at y 12 and the tab strip at y 28.
     */
    private int rowY0;

    public VanillaConfigScreen(final Screen parent) {
        super(Component.literal("Dynamic Clouds"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // This reset is needed because rebuildWidgets() calls init() again; without it a rebuilt
        // page would keep counting slots from where the old layout ended.
        this.slot = 0;
        final int contentW = COL_GAP + COL_W * 2;
        // For example, on a screen 428 wide, contentX is (428 - 308) / 2 = 60.
        this.contentX = (this.width - contentW) / 2;
        this.rowY0 = 52;

        // Labels are looked up by Page ordinal, so this array must list exactly one entry for each
        // Page constant, in the enum's order.
        final String[] tabs = {"General", "Sky", "Effects", "Terrain", "Tints", "Shapes"};
        // Each tab is at most 70 wide and shrinks to fit within an 8-pixel margin on each side;
        // with six tabs on a 300-wide screen, tabW is min(70, 284 / 6) = 47.
        final int tabW = Math.min(70, (this.width - 16) / tabs.length);
        // This centres the strip, and each button is drawn 2 pixels narrower than its pitch to
        // leave a gap.
        final int tabX = (this.width - tabs.length * tabW) / 2;
        for (final Page p : Page.values()) {
            final Button b = Button.builder(Component.literal(tabs[p.ordinal()]), btn -> {
                this.page = p;
                this.rebuildWidgets();
            }).bounds(tabX + p.ordinal() * tabW, 28, tabW - 2, WIDGET_H).build();
            // The tab for the current page is disabled, which marks it as selected and makes a
            // click on it do nothing.
            b.active = (p != this.page);
            this.addRenderableWidget(b);
        }

        switch (this.page) {
            case GENERAL -> {
                this.buildGeneral();
            }
            case SKY -> {
                this.buildSky();
            }
            case EFFECTS -> {
                this.buildEffects();
            }
            case TERRAIN -> {
                this.buildTerrain();
            }
            case TINTS -> {
                this.buildTints();
            }
            case SHAPES -> {
                this.buildShapes();
            }
            default -> {

            }
        }

        // Done sits outside the slot grid, 27 pixels above the bottom edge, and goes through
        // onClose() so that the config is saved.
        this.addRenderableWidget(Button.builder(Component.literal("Done"), b -> this.onClose())
                .bounds(this.width / 2 - 75, this.height - 27, 150, WIDGET_H).build());
    }

    // ---- Pages ----

    private void buildGeneral() {
        this.toggle("Enabled", this.c.enabled, v -> this.c.enabled = v);
        // Turning realistic mode off also clears real-life weather. The rebuild then rereads both
        // values, so the real-life toggle shows off and greyed out.
        this.toggle("Realistic mode", this.c.realisticMode, v -> {
            this.c.realisticMode = v;
            if (!v)
                this.c.realLifeWeather = false;
            this.rebuildWidgets();
        });
        this.enumCycle("Cloud quality", CloudQuality.class, this.c.quality, v -> this.c.quality = v);
        // The stored field is an int, so the stepped float (16..4096 in steps of 16) is rounded
        // back when it is written.
        this.slider("Cloud distance", 16, 4096, 16, this.c.cloudDistanceChunks,
                v -> this.c.cloudDistanceChunks = Math.round(v), v -> Math.round(v) + " chunks");
        this.toggle("Dynamic cloud distance", this.c.dynamicCloudDistance, v -> this.c.dynamicCloudDistance = v);
        this.slider("Altitude offset", -128, 640, 8, this.c.cloudAltitudeOffset,
                v -> this.c.cloudAltitudeOffset = v, VanillaConfigScreen::intFmt);
        this.toggle("Shader pack support", this.c.shaderSupport, v -> this.c.shaderSupport = v);
        this.toggle("Vulkan compat draw", this.c.vulkanCompatDraw, v -> this.c.vulkanCompatDraw = v);
        // This button takes the next slot like any other widget, and it opens the weather map with
        // this screen as its parent.
        this.add(Button.builder(Component.literal("Open weather map..."),
                b -> this.minecraft.setScreenAndShow(new WeatherMapScreen(this))).build());
        // Last regular slot (col 2, bottom row); stays greyed out unless realistic mode is on.
        final AbstractWidget realLife = this.toggle("Real Life weather [BETA]", this.c.realLifeWeather,
                v -> this.c.realLifeWeather = v && this.c.realisticMode);
        // The active flag is read from the config only when the page is built, and it follows
        // realistic mode only because that toggle rebuilds the page. The setter also ANDs with
        // realisticMode, so true can never be stored while the mode is off.
        realLife.active = this.c.realisticMode;
    }

    private void buildSky() {
        this.toggle("Weather-driven sky", this.c.weatherEnabled, v -> this.c.weatherEnabled = v);
        // Choosing a weather mode forces weatherEnabled on and then rebuilds, so the
        // "Weather-driven sky" toggle built just above shows the new value.
        this.enumCycle("Weather mode", WeatherMode.class, this.c.weatherMode, v -> {
            this.c.weatherMode = v;
            this.c.weatherEnabled = true;
            this.rebuildWidgets();
        });
        this.toggle("Dynamic weather", this.c.dynamicWeather, v -> this.c.dynamicWeather = v);
        this.toggle("Smooth transitions", this.c.smoothTransitions, v -> this.c.smoothTransitions = v);
        this.slider("Transition length", 1.0F, 20.0F, 0.5F, this.c.transitionSeconds,
                v -> this.c.transitionSeconds = v, v -> trim(v) + " s");
        this.toggle("Clear above the clouds", this.c.aboveCloudsClear, v -> this.c.aboveCloudsClear = v);
        // The formatter labels any value below 1 as "auto"; with a step of 4, only 0 falls there.
        this.slider("Cloud ceiling Y", 0, 1088, 4, this.c.cloudCeilingY, v -> this.c.cloudCeilingY = v,
                v -> v < 1 ? "auto" : intFmt(v));
        this.toggle("Lightning & thunder", this.c.lightning, v -> this.c.lightning = v);
        this.slider("Lightning frequency", 0.0F, 3.0F, 0.1F, this.c.lightningRate,
                v -> this.c.lightningRate = v, VanillaConfigScreen::mult);
        this.slider("Rain brightness", 0.0F, 1.0F, 0.05F, this.c.rainBrightness,
                v -> this.c.rainBrightness = v, VanillaConfigScreen::trim);
        this.slider("Rain opacity", 0.0F, 2.0F, 0.05F, this.c.rainOpacity,
                v -> this.c.rainOpacity = v, VanillaConfigScreen::mult);
        this.slider("Thunder brightness", 0.0F, 1.0F, 0.05F, this.c.thunderBrightness,
                v -> this.c.thunderBrightness = v, VanillaConfigScreen::trim);
        this.slider("Thunder opacity", 0.0F, 2.0F, 0.05F, this.c.thunderOpacity,
                v -> this.c.thunderOpacity = v, VanillaConfigScreen::mult);
    }

    /**
     * Each effect toggle is followed by its strength slider. The sliders stay active whatever
     * their toggle says, because none of these toggles triggers a rebuild.
     */
    private void buildEffects() {
        this.toggle("Dynamic wind", this.c.dynamicWind, v -> this.c.dynamicWind = v);
        this.toggle("Wind sound", this.c.windSound, v -> this.c.windSound = v);
        this.slider("Wind speed", 0.0F, 12.0F, 0.1F, this.c.windSpeed,
                v -> this.c.windSpeed = v, v -> trim(v) + " b/s");
        this.slider("Wind direction", 0, 360, 5, this.c.windAngle,
                v -> this.c.windAngle = v, v -> intFmt(v) + "\u00b0");
        this.toggle("Elytra turbulence", this.c.elytraWind, v -> this.c.elytraWind = v);
        this.slider("Turbulence strength", 0.0F, 3.0F, 0.1F, this.c.elytraWindStrength,
                v -> this.c.elytraWindStrength = v, VanillaConfigScreen::mult);
        this.toggle("Fog inside clouds", this.c.fogInClouds, v -> this.c.fogInClouds = v);
        this.slider("In-cloud fog density", 0.0F, 1.0F, 0.05F, this.c.fogDensity,
                v -> this.c.fogDensity = v, VanillaConfigScreen::trim);
        this.toggle("Cloud shadows", this.c.cloudShadows, v -> this.c.cloudShadows = v);
        this.slider("Shadow strength", 0.0F, 1.0F, 0.05F, this.c.cloudShadowStrength,
                v -> this.c.cloudShadowStrength = v, VanillaConfigScreen::trim);
    }

    private void buildTints() {
        this.slider("Night brightness", 0.0F, 1.0F, 0.05F, this.c.nightBrightness,
                v -> this.c.nightBrightness = v, VanillaConfigScreen::trim);
        // Dusk channels are stored as ints, so each stepped value from 0 to 255 is rounded before
        // it is written.
        this.slider("Dusk tint red", 0, 255, 1, this.c.duskRed,
                v -> this.c.duskRed = Math.round(v), VanillaConfigScreen::intFmt);
        this.slider("Dusk tint green", 0, 255, 1, this.c.duskGreen,
                v -> this.c.duskGreen = Math.round(v), VanillaConfigScreen::intFmt);
        this.slider("Dusk tint blue", 0, 255, 1, this.c.duskBlue,
                v -> this.c.duskBlue = Math.round(v), VanillaConfigScreen::intFmt);
        this.slider("Dusk tint strength", 0.0F, 1.0F, 0.05F, this.c.duskTintStrength,
                v -> this.c.duskTintStrength = v, VanillaConfigScreen::trim);
    }

    private void buildTerrain() {
        this.toggle("Flow over/around terrain", this.c.terrainInteraction, v -> this.c.terrainInteraction = v);
        this.slider("Push strength", 0.0F, 2.0F, 0.05F, this.c.terrainStrength,
                v -> this.c.terrainStrength = v, VanillaConfigScreen::mult);
        this.slider("Surface clearance", 0.0F, 16.0F, 1.0F, this.c.terrainMargin,
                v -> this.c.terrainMargin = v, v -> intFmt(v) + " blocks");
        // Because the range starts at 4 and moves in steps of 2, only even push distances from 4
        // to 48 are offered.
        this.slider("Max push", 4.0F, 48.0F, 2.0F, this.c.terrainMaxPush,
                v -> this.c.terrainMaxPush = v, v -> intFmt(v) + " blocks");
        this.toggle("Clouds can get stuck", this.c.stuckClouds, v -> this.c.stuckClouds = v);
        this.slider("Max climb angle", 10.0F, 85.0F, 5.0F, this.c.terrainMaxLiftAngle,
                v -> this.c.terrainMaxLiftAngle = v, v -> intFmt(v) + "\u00b0");
        this.toggle("Release stuck clouds", this.c.releaseStuckClouds, v -> this.c.releaseStuckClouds = v);
    }

    private void buildShapes() {
        // Picking a preview type also switches weatherEnabled off. No rebuild follows, because
        // nothing on this page shows that flag.
        this.enumCycle("Preview type", ShapeType.class, this.c.previewType, v -> {
            this.c.previewType = v;
            this.c.weatherEnabled = false;
        });
        // Edit type changes which shape the sliders below are bound to, so the page rebuilds to
        // capture the new ShapeParams.
        this.enumCycle("Edit type", ShapeType.class, this.editType, v -> {
            this.editType = v;
            this.rebuildWidgets();
        });
        // This two-value cycle switches between the geometry sub-page and the colour-and-voxel
        // sub-page, and it rebuilds so the matching sliders appear.
        this.add(CycleButton.builder((Boolean v) -> Component.literal(v ? "Colour & voxels" : "Shape"), this.shapeColors)
                .withValues(Boolean.FALSE, Boolean.TRUE)
                .create(0, 0, COL_W, WIDGET_H, Component.literal("Edit"), (btn, v) -> {
                    this.shapeColors = v;
                    this.rebuildWidgets();
                }));
        // Leave the slot beside the "Edit" button empty so the parameters start on a fresh row.
        this.slot = 4;
        // p is the normal-mode parameter object for the edited type, and the lambdas below capture
        // it and write into it directly.
        final DynamicCloudsConfig.ShapeParams p = this.c.normalShape(this.editType);
        if (!this.shapeColors) {
            this.slider("Base altitude", 96, 1024, 1, p.base, v -> p.base = v, VanillaConfigScreen::intFmt);
            this.slider("Footprint / width", 16, 320, 1, p.footprint, v -> p.footprint = v, VanillaConfigScreen::intFmt);
            // Coverage is the only shape range that reaches below zero, with 0.01 steps, and trim
            // shows it to at most two decimals.
            this.slider("Coverage", -0.6F, 1.0F, 0.01F, p.coverage, v -> p.coverage = v, VanillaConfigScreen::trim);
            this.slider("Thickness", 1, 200, 1, p.thickness, v -> p.thickness = v, VanillaConfigScreen::intFmt);
            this.slider("Plumpness", 0.3F, 40.0F, 0.1F, p.plumpness, v -> p.plumpness = v, VanillaConfigScreen::trim);
            this.slider("Top bumpiness", 0.0F, 16.0F, 0.5F, p.detail, v -> p.detail = v, VanillaConfigScreen::trim);
            this.slider("Bottom raggedness", 0.0F, 10.0F, 0.5F, p.baseRagged, v -> p.baseRagged = v, VanillaConfigScreen::trim);
            this.slider("Stretch (wisps)", 1.0F, 10.0F, 0.1F, p.stretch, v -> p.stretch = v, VanillaConfigScreen::trim);
            this.slider("Brightness", 0.1F, 1.2F, 0.05F, p.brightness, v -> p.brightness = v, VanillaConfigScreen::trim);
            this.slider("Vertical gradient", 0.0F, 1.0F, 0.05F, p.gradient, v -> p.gradient = v, VanillaConfigScreen::trim);
        } else {
            // r holds the realistic-mode parameters for the same type, so each colour row appears
            // twice, once bound to p and once to r.
            final DynamicCloudsConfig.ShapeParams r = this.c.realisticShape(this.editType);
            this.slider("Red - normal", 0, 255, 1, p.red, v -> p.red = Math.round(v), VanillaConfigScreen::intFmt);
            this.slider("Green - normal", 0, 255, 1, p.green, v -> p.green = Math.round(v), VanillaConfigScreen::intFmt);
            this.slider("Blue - normal", 0, 255, 1, p.blue, v -> p.blue = Math.round(v), VanillaConfigScreen::intFmt);
            this.slider("Opacity - normal", 0, 255, 1, p.opacity, v -> p.opacity = Math.round(v), VanillaConfigScreen::intFmt);
            this.slider("Red - realistic", 0, 255, 1, r.red, v -> r.red = Math.round(v), VanillaConfigScreen::intFmt);
            this.slider("Green - realistic", 0, 255, 1, r.green, v -> r.green = Math.round(v), VanillaConfigScreen::intFmt);
            this.slider("Blue - realistic", 0, 255, 1, r.blue, v -> r.blue = Math.round(v), VanillaConfigScreen::intFmt);
            this.slider("Opacity - realistic", 0, 255, 1, r.opacity, v -> r.opacity = Math.round(v), VanillaConfigScreen::intFmt);
            // Voxel sizes per mesh quality; cirrus gets no voxel size controls.
            if (this.editType != ShapeType.CIRRUS) {
                this.voxelSlider("Voxel size - normal", false);
                this.voxelSlider("Voxel size - realistic", true);
            }
        }
    }

    // ---- Layout + widget helpers ----

    private <T extends AbstractWidget> T add(final T w) {
        // Even slots go in the left column and odd slots in the right. Slot 5, for example, lands
        // at contentX + 158 and rowY0 + 44. The x, y and width given when a widget is created are
        // overridden here.
        w.setX(this.contentX + (this.slot % 2) * (COL_W + COL_GAP));
        w.setY(this.rowY0 + (this.slot / 2) * ROW_H);
        w.setWidth(COL_W);
        this.slot++;
        return this.addRenderableWidget(w);
    }

    /**
     * The widget is returned so that a caller can change it afterwards, as buildGeneral does to
     * disable the real-life toggle.
     */
    private AbstractWidget toggle(final String label, final boolean initial, final Consumer<Boolean> set) {
        return this.add(CycleButton.onOffBuilder(initial)
                .create(0, 0, COL_W, WIDGET_H, Component.literal(label), (btn, v) -> set.accept(v)));
    }

    private <E extends Enum<E>> void enumCycle(final String label, final Class<E> cls, final E initial, final Consumer<E> set) {
        // Values cycle through every constant in declaration order, and each one is labelled by
        // pretty() from its constant name.
        this.add(CycleButton.builder((E v) -> Component.literal(pretty(v.name())), initial)
                .withValues(cls.getEnumConstants())
                .create(0, 0, COL_W, WIDGET_H, Component.literal(label), (btn, v) -> set.accept(v)));
    }

    private void slider(final String label, final float min, final float max, final float step,
                        final float initial, final Consumer<Float> set, final Function<Float, String> fmt) {
        this.add(new Slider(label, min, max, step, initial, set, fmt));
    }

    /** A slider over a per-edit-type power-of-two voxel size (1x1x1 .. 32x32x32). */
    private void voxelSlider(final String label, final boolean realistic) {
        // The voxel arrays are indexed by ShapeType ordinal, so they need at least one entry for
        // each ShapeType constant.
        final int idx = this.editType.ordinal();
        final int[] arr = realistic ? this.c.realisticVoxelScale : this.c.normalVoxelScale;
        // The slider works in exponents from 0 to 5 and stores 1 << round(v). An array value of 8
        // starts it at 3, and moving it to 4 stores 16, shown as 16x16x16.
        this.slider(label, 0.0F, 5.0F, 1.0F, log2(arr[idx]),
                v -> arr[idx] = 1 << Math.round(v),
                v -> {
                    final int s = 1 << Math.round(v);
                    return s + "x" + s + "x" + s;
                });
    }

    /**
     * Floor of log2, clamped to 0..5. Inputs below 2, including zero and negatives, give 0; 12
     * gives 3; 32 or more gives 5.
     */
    private static int log2(final int v) {
        int p = 0;
        for (int n = Math.max(1, v); n > 1 && p < 5; n >>= 1)
            p++;
        return p;
    }

    /**
     * Lower-cases the name, turns underscores into spaces and capitalises the first letter, so
     * ABC_DEF becomes "Abc def".
     */
    private static String pretty(final String enumName) {
        final String s = enumName.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Math.round rounds halves upward, so 2.5 shows as 3 and -2.5 shows as -2.
     */
    private static String intFmt(final float v) {
        return String.valueOf(Math.round(v));
    }

    private static String mult(final float v) {
        return trim(v) + "x";
    }

    /**
     * Formats to two decimals using Locale.ROOT, which keeps '.' as the separator the checks below
     * look for. It then strips trailing zeros and a bare point, so 1.50 becomes 1.5 and 0.05 is
     * unchanged. The loop halts at the point, so 10.00 becomes 10, not 1.
     */
    private static String trim(final float v) {
        String s = String.format(Locale.ROOT, "%.2f", v);
        while (s.endsWith("0"))
            s = s.substring(0, s.length() - 1);
        if (s.endsWith("."))
            s = s.substring(0, s.length() - 1);
        return s;
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor ctx, final int mouseX, final int mouseY, final float delta) {
        super.extractRenderState(ctx, mouseX, mouseY, delta);
        // The title is drawn after super, so it sits on top, centred horizontally at y 12.
        ctx.text(this.font, this.title, (this.width - this.font.width(this.title)) / 2, 12, 0xFFFFFFFF, true);
    }

    @Override
    public void onClose() {
        // Edits are already in the config object, and they are written to disk here both for Done
        // and for any other caller of onClose(), before control returns to the parent screen.
        this.c.save();
        this.minecraft.setScreenAndShow(this.parent);
    }

    /**
     * Declaration order sets the order of the tabs and indexes the tab label array in init().
     */
    private enum Page {
        GENERAL,
        SKY,
        EFFECTS,
        TERRAIN,
        TINTS,
        SHAPES
    }

    /** A float slider over {@code [min, max]}, quantised to {@code step}. */
    private final class Slider extends AbstractSliderButton {

        private final String label;
        private final float min;
        private final float max;
        private final float step;
        private final Consumer<Float> set;
        private final Function<Float, String> fmt;

        Slider(final String label, final float min, final float max, final float step,
               final float initial, final Consumer<Float> set, final Function<Float, String> fmt) {
            // The starting value is clamped into [min, max] and normalised to the 0..1 fraction
            // the base slider holds; min 0, max 2 and initial 0.5 give 0.25. min must be less than
            // max for this division.
            super(0, 0, COL_W, WIDGET_H, Component.empty(),
                    (Math.max(min, Math.min(max, initial)) - min) / (max - min));
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.set = set;
            this.fmt = fmt;
            // This sets the initial text once the label, range and formatter fields it reads have
            // been assigned.
            this.updateMessage();
        }

        /**
         * Maps the 0..1 value back into the range, rounds to the nearest step counted from min,
         * then clamps. For Transition length (1..20, step 0.5), a value of 0.3 gives raw 6.7, then
         * 11 steps, then 6.5. The clamp catches a rounded step that would land past max.
         */
        private float snapped() {
            final float raw = (float) (this.min + this.value * (this.max - this.min));
            final float s = this.min + Math.round((raw - this.min) / this.step) * this.step;
            return Math.max(this.min, Math.min(this.max, s));
        }

        @Override
        protected void updateMessage() {
            // The text shows the snapped value rather than the raw drag position, so it matches
            // what applyValue stores.
            this.setMessage(Component.literal(this.label + ": " + this.fmt.apply(this.snapped())));
        }

        @Override
        protected void applyValue() {
            // Only stepped values reach the setter, so the config receives, for example, 6.5
            // rather than 6.7 while dragging.
            this.set.accept(this.snapped());
        }
    }
}
