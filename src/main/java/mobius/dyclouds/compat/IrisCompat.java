package mobius.dyclouds.compat;

import mobius.dyclouds.DynamicClouds;

/**
 * Iris shaderpack integration, exposed as a stable interface whose concrete
 * implementation is chosen at runtime. {@link #initialize()} decides once; with
 * Iris absent it installs a no-op {@link Stub}, so call sites stay branch-free and
 * no Iris class is ever touched unless Iris is really loaded. The real work lives
 * in {@code IrisCompatImpl}, which references Iris types directly.
 */
public abstract class IrisCompat {

    /**
     * Set once. Later initialize() calls return early.
     */
    private static IrisCompat instance;

    /**
     * Picks the implementation, once. Safe to call any time after mods are scanned.
     */
    public static void initialize() {
        if (instance != null) {
            return;
        }
        // Checked before IrisCompatImpl is referenced, so its Iris imports are only linked when
        // Iris is present.
        if (!ModLoaded.iris()) {
            instance = new Stub();
            return;
        }
        try {
            instance = new IrisCompatImpl();
            DynamicClouds.LOGGER.info("[Dynamic Clouds] Iris found - shaderpack integration active");
        } catch (Throwable t) {
            DynamicClouds.LOGGER.error("[Dynamic Clouds] Iris present but incompatible - shaderpack integration disabled", t);
            instance = new Stub();
        }
    }

    public static IrisCompat instance() {
        if (instance == null) {
            // A caller that skips initialize() still never receives null.
            initialize();   // lazily pick the implementation on first use
        }
        return instance;
    }

    /**
     * Whether a shaderpack is loaded (vs. "None").
     */
    public abstract boolean isShadersEnabled();

    /**
     * Whether a shadow pass is in progress.
     */
    public abstract boolean isRenderingShadowPass();

    /**
     * Binds Iris' own scene framebuffer so clouds render into Iris' buffers where
     * {@code composite}/{@code deferred}/{@code final} can read them.
     */
    public abstract void bindFramebuffer();

    /**
     * Restores the framebuffer/state changed by {@link #bindFramebuffer()}.
     */
    public abstract void unbindFramebuffer();

    /** No-op implementation for when Iris isn't installed (or is incompatible). */
    private static final class Stub extends IrisCompat {
        @Override
        public boolean isShadersEnabled() {
            return false;
        }

        @Override
        public boolean isRenderingShadowPass() {
            return false;
        }

        @Override
        public void bindFramebuffer() {
        }

        @Override
        public void unbindFramebuffer() {
        }
    }
}
