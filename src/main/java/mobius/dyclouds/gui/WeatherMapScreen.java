/*
 * Shows map tiles inside a fixed rectangle, draws the live-weather region on top as a square
 * tinted cell by cell from the latest RealWeather snapshot, and lets the user pan, zoom and click
 * to move that region. All geometry goes through MapTiles pixel coordinates at the current zoom:
 * the view centre is turned into pixels, shifted by on-screen distances, then turned back into
 * degrees. Clicks and drags share one press state, so a release places the region only if the
 * pointer stayed within 3 px of the press point. Region moves and switching Real Life on request a
 * fresh fetch at once, and the config is saved only in onClose.
 */
package mobius.dyclouds.gui;

import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.realweather.MapTiles;
import mobius.dyclouds.realweather.RealWeather;
import mobius.dyclouds.realweather.WmoWeather;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A pannable, zoomable map for picking the real-life weather region. Drag to pan, scroll to zoom,
 * click to place the region centre. Tiles are fetched by {@link MapTiles}; the view (centre and zoom)
 * is written back to the config when the screen closes.
 */
public final class WeatherMapScreen extends Screen {
    /**
     * Screen to return to in onClose.
     */
    private final Screen parent;
    /**
     * Stays null until the first init, which is how init tells a first open from a resize.
     */
    private DynamicCloudsConfig cfg;

    // View: map centre in degrees and the tile zoom level.
    private double viewLon;
    private double viewLat;
    private int zoom;

    /** On-screen map rectangle, set in init(). */
    private int mapX;
    private int mapY;
    private int mapW;
    private int mapH;

    /**
     * Set only by a left press inside the map; mouseDragged and mouseReleased act on the pan only
     * while it is true.
     */
    private boolean panning;
    private double pressX;
    private double pressY;
    /**
     * Becomes true once the pointer is more than 3 px from the press point on either axis, and
     * stays true until the next press, so a drag that returns to its start still does not count as
     * a click.
     */
    private boolean movedWhilePressed;

    public WeatherMapScreen(Screen parent) {
        super(Component.literal("Real Life Weather - pick a region"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        if (this.cfg == null) {   // first init only: a resize keeps the current pan and zoom
            this.cfg = DynamicCloudsConfig.get();
            this.viewLat = cfg.realLifeMapCenterLat;
            this.viewLon = cfg.realLifeMapCenterLon;
            // Rounds and clamps the stored zoom into 2..12; for example, a stored 15.4 rounds to
            // 15 and is clamped to 12.
            this.zoom = Math.max(2, Math.min(12, Math.round(cfg.realLifeMapZoom)));
        }

        mapX = 20;
        mapY = 34;
        // Leaves a 20 px margin on each side, while the height keeps 34 px above for the title and
        // 44 px below for the readout and buttons.
        mapW = this.width - 40;
        mapH = this.height - 78;

        int by = this.height - 30;
        addRenderableWidget(Button.builder(
                Component.literal(cfg.realLifeWeather ? "Real Life: ON" : "Real Life: OFF"),
                b -> {
                    cfg.realLifeWeather = !cfg.realLifeWeather;
                    b.setMessage(Component.literal(cfg.realLifeWeather ? "Real Life: ON" : "Real Life: OFF"));
                    // The fetch is requested only when switching on; switching off changes the
                    // flag and label and nothing else.
                    if (cfg.realLifeWeather) {
                        RealWeather.forceRefresh(cfg.realLifeLat, cfg.realLifeLon, cfg.realLifeRegionKm());
                    }
                }).bounds(20, by, 110, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> this.onClose())
                .bounds(this.width - 110, by, 90, 20).build());

        // Runs on every init, a resize included, so opening the screen always asks for current
        // data for the saved region.
        RealWeather.forceRefresh(cfg.realLifeLat, cfg.realLifeLon, cfg.realLifeRegionKm());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        super.extractRenderState(ctx, mouseX, mouseY, delta);

        // Scissoring clips partly visible tiles and the region square to the map rectangle; the
        // frame is drawn after clipping is turned off so it can sit 1 px outside.
        ctx.enableScissor(mapX, mapY, mapX + mapW, mapY + mapH);
        drawTiles(ctx);
        drawRegion(ctx);
        ctx.disableScissor();

        ctx.fill(mapX - 1, mapY - 1, mapX + mapW + 1, mapY, 0xFF000000);
        ctx.fill(mapX - 1, mapY + mapH, mapX + mapW + 1, mapY + mapH + 1, 0xFF000000);
        ctx.fill(mapX - 1, mapY, mapX, mapY + mapH, 0xFF000000);
        ctx.fill(mapX + mapW, mapY, mapX + mapW + 1, mapY + mapH, 0xFF000000);

        ctx.text(this.font, this.title, mapX, 12, 0xFFFFFFFF, true);
        drawReadout(ctx);
    }

    // --- tiles ---

    private void drawTiles(GuiGraphicsExtractor ctx) {
        double cPxX = MapTiles.lonToPx(viewLon, zoom);
        double cPxY = MapTiles.latToPx(viewLat, zoom);
        // Global pixel position of the map's top-left corner. With mapW 600 and a centre at pixel
        // 1000, originX is 700.
        double originX = cPxX - mapW / 2.0;
        double originY = cPxY - mapH / 2.0;

        // floor rather than a cast, so a negative origin still picks the tile that covers it.
        int firstTx = (int) Math.floor(originX / 256.0);
        int firstTy = (int) Math.floor(originY / 256.0);
        for (int ty = firstTy; ty * 256 < originY + mapH; ty++) {
            // Continuing the example, tx runs from 2 to 5, because 5*256 = 1280 is still below
            // 1300 and 6*256 is not; tile 2 starts at mapX - 188 and is clipped.
            for (int tx = firstTx; tx * 256 < originX + mapW; tx++) {
                int sx = (int) Math.round(mapX + tx * 256 - originX);
                int sy = (int) Math.round(mapY + ty * 256 - originY);
                Identifier id = MapTiles.tile(zoom, tx, ty);
                if (id != null) {
                    ctx.blit(RenderPipelines.GUI_TEXTURED, id, sx, sy, 0, 0, 256, 256, 256, 256);
                } else {
                    // A tile that MapTiles has not supplied yet is drawn as a flat dark square.
                    ctx.fill(sx, sy, sx + 256, sy + 256, 0xFF1B2B3A);
                }
            }
        }
    }

    private double screenX(double lon) {
        // Screen position is the map centre plus this longitude's pixel distance from the view
        // centre at the current zoom.
        return mapX + mapW / 2.0 + (MapTiles.lonToPx(lon, zoom) - MapTiles.lonToPx(viewLon, zoom));
    }

    /** On-screen Y at a given latitude. */
    private double screenY(double lat) {
        return mapY + mapH / 2.0 + (MapTiles.latToPx(lat, zoom) - MapTiles.latToPx(viewLat, zoom));
    }

    // --- region overlay (5x5 live-weather grid) ---

    private void drawRegion(GuiGraphicsExtractor ctx) {
        // Ground metres -> screen px at this latitude/zoom: mpp = 156543.034 * cos(lat) / 2^zoom.
        double metersPerPx = 156543.03392 * Math.cos(Math.toRadians(cfg.realLifeLat)) / (1 << zoom);
        // Half the region's side length in screen pixels, used on both axes so the region is drawn
        // as a square. At latitude 0 and zoom 8, metersPerPx is about 611.5, so a 100 km region
        // gives a halfPx of about 81.8.
        double halfPx = cfg.realLifeRegionKm() * 1000.0 * 0.5 / metersPerPx;

        double cx = screenX(cfg.realLifeLon);
        double cy = screenY(cfg.realLifeLat);
        int x1 = (int) Math.round(cx - halfPx);
        int y1 = (int) Math.round(cy - halfPx);
        int x2 = (int) Math.round(cx + halfPx);
        int y2 = (int) Math.round(cy + halfPx);

        // 5x5 grid drawn exactly across the region square, coloured per snapshot cell. Row 0 is drawn
        // at the bottom edge of the square, later rows upwards.
        RealWeather.Snapshot snap = RealWeather.latest();
        if (snap != null) {
            final int n = 5;
            for (int j = 0; j < n; j++) {
                for (int i = 0; i < n; i++) {
                    // Expects at least 25 cells, stored row by row with index j*5+i.
                    RealWeather.Sample s = snap.cells()[j * n + i];
                    // Edges come from fractions of the whole square rather than a fixed cell
                    // width, so neighbouring cells share edges after rounding and the last one
                    // ends exactly at x2.
                    int cellX1 = (int) Math.round(x1 + (x2 - x1) * (i / (double) n));
                    int cellX2 = (int) Math.round(x1 + (x2 - x1) * ((i + 1) / (double) n));
                    int cellY2 = (int) Math.round(y2 - (y2 - y1) * (j / (double) n));
                    int cellY1 = (int) Math.round(y2 - (y2 - y1) * ((j + 1) / (double) n));
                    ctx.fill(cellX1, cellY1, cellX2, cellY2, cellColor(s));
                }
            }
        }

        // The border is drawn 1 px inside the square's edges, over the cell tints.
        int border = 0xFFFFE000;
        ctx.fill(x1, y1, x2, y1 + 1, border);
        ctx.fill(x1, y2 - 1, x2, y2, border);
        ctx.fill(x1, y1, x1 + 1, y2, border);
        ctx.fill(x2 - 1, y1, x2, y2, border);
    }

    /**
     * One 5x5 cell's overlay tint: precip shades blue by intensity, otherwise opacity tracks the cloud
     * fraction. Low alpha keeps the base map legible underneath.
     */
    private static int cellColor(RealWeather.Sample s) {
        // Rain alpha runs from 100 up to 230. For example, 2.5 mm gives 100 + 0.5*130 = 165, and
        // anything from 5 mm up gives 230.
        if (s.precipMm() > 0.05f) {
            int a = (int) (100 + Math.min(1.0f, s.precipMm() / 5.0f) * 130);
            return (a << 24) | 0x3080FF;
        }
        // Without rain, alpha is cloud fraction times 150; for example, 0.4 cover gives 60, which
        // is nearly transparent white.
        int a = (int) (Math.min(1.0f, s.cloudTotal()) * 150);
        return (a << 24) | 0xFFFFFF;
    }

    // --- readout ---

    private void drawReadout(GuiGraphicsExtractor ctx) {
        RealWeather.Snapshot snap = RealWeather.latest();
        String line;
        // The fetching message shows only when there is no snapshot; while a refetch is running,
        // the previous snapshot is still shown.
        if (RealWeather.isFetching() && snap == null) {
            line = "Fetching live weather...";
        } else if (snap == null) {
            String err = RealWeather.lastError();
            line = "No data" + (err != null ? " (" + err + ")" : "") + " - falls back to internal weather";
        } else {
            RealWeather.Sample c = snap.center();
            // Cloud cover is stored as a fraction and multiplied by 100 for the percent figure.
            line = String.format("%.3f, %.3f  |  %s  |  %.0f%% cloud  |  %.0f m/s  |  %.0f\u00B0C  |  region %.0f km",
                    cfg.realLifeLat, cfg.realLifeLon, WmoWeather.describe(c),
                    c.cloudTotal() * 100, c.windSpeed(), c.tempC(), cfg.realLifeRegionKm());
        }
        ctx.text(this.font, Component.literal(line), mapX, mapY + mapH + 4, 0xFFB0D0FF, true);
        ctx.text(this.font, Component.literal("Drag to pan, scroll to zoom, click to place the region centre"),
                mapX, mapY + mapH + 15, 0xFF8090A0, true);
    }

    // --- input ---

    private boolean inMap(double mx, double my) {
        // Half-open bounds, so the pixel at mapX + mapW is already outside.
        return mx >= mapX && mx < mapX + mapW && my >= mapY && my < mapY + mapH;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        double mx = click.x();
        double my = click.y();
        if (click.button() == 0 && inMap(mx, my)) {
            panning = true;
            pressX = mx;
            pressY = my;
            movedWhilePressed = false;
            // Returning true keeps the press from reaching the widgets; presses outside the map
            // fall through to super, so the buttons still work there.
            return true;
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        if (panning) {
            double mx = click.x();
            double my = click.y();
            if (Math.abs(mx - pressX) > 3 || Math.abs(my - pressY) > 3) {
                movedWhilePressed = true;
            }
            // Subtracting the drag delta moves the view centre the opposite way, so the map
            // follows the pointer.
            double cPxX = MapTiles.lonToPx(viewLon, zoom) - dx;
            double cPxY = MapTiles.latToPx(viewLat, zoom) - dy;
            viewLon = clampLon(MapTiles.pxToLon(cPxX, zoom));
            viewLat = clampLat(MapTiles.pxToLat(cPxY, zoom));
            return true;
        }
        return super.mouseDragged(click, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        double mx = click.x();
        double my = click.y();
        if (click.button() == 0 && panning) {
            panning = false;
            // A release outside the map, or one after a drag, ends the pan without moving the
            // region.
            if (!movedWhilePressed && inMap(mx, my)) {
                // A clean click (not a drag): place the live-weather region centre here.
                double px = MapTiles.lonToPx(viewLon, zoom) + (mx - (mapX + mapW / 2.0));
                double py = MapTiles.latToPx(viewLat, zoom) + (my - (mapY + mapH / 2.0));
                cfg.realLifeLon = clampLon(MapTiles.pxToLon(px, zoom));
                cfg.realLifeLat = clampLat(MapTiles.pxToLat(py, zoom));
                RealWeather.forceRefresh(cfg.realLifeLat, cfg.realLifeLon, cfg.realLifeRegionKm());
            }
            return true;
        }
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horiz, double vert) {
        if (!inMap(mx, my) || vert == 0) {
            return super.mouseScrolled(mx, my, horiz, vert);
        }
        // One zoom step per scroll event, whatever the scroll size, clamped to 2..12. At zoom 12,
        // scrolling up gives 12 again, so the view stays the same but the event is still consumed.
        int nz = Math.max(2, Math.min(12, zoom + (vert > 0 ? 1 : -1)));
        if (nz != zoom) {
            // Keep the geographic point under the cursor fixed across the zoom change.
            double lonUnder = MapTiles.pxToLon(MapTiles.lonToPx(viewLon, zoom)
                    + (mx - (mapX + mapW / 2.0)), zoom);
            double latUnder = MapTiles.pxToLat(MapTiles.latToPx(viewLat, zoom)
                    + (my - (mapY + mapH / 2.0)), zoom);
            // The cursor's latitude and longitude must be read at the old zoom before this
            // assignment; the new centre is then placed so that point lands back under the cursor.
            zoom = nz;
            double newCx = MapTiles.lonToPx(lonUnder, zoom) - (mx - (mapX + mapW / 2.0));
            double newCy = MapTiles.latToPx(latUnder, zoom) - (my - (mapY + mapH / 2.0));
            viewLon = clampLon(MapTiles.pxToLon(newCx, zoom));
            viewLat = clampLat(MapTiles.pxToLat(newCy, zoom));
        }
        return true;
    }

    private static double clampLon(double lon) {
        // Keeps longitude within ±179.9 degrees.
        return Math.max(-179.9, Math.min(179.9, lon));
    }

    private static double clampLat(double lat) {
        // Keeps latitude within ±85 degrees.
        return Math.max(-85.0, Math.min(85.0, lat));
    }

    // --- teardown ---

    private void saveView() {
        // These writes only change the in-memory config; they reach storage through cfg.save() in
        // onClose.
        cfg.realLifeMapCenterLat = viewLat;
        cfg.realLifeMapCenterLon = viewLon;
        cfg.realLifeMapZoom = zoom;
    }

    @Override
    public void onClose() {
        // The view is copied into cfg before save, so the same save also stores it together with
        // any region or toggle changes.
        saveView();
        cfg.save();
        minecraft.setScreenAndShow(parent);
    }
}
