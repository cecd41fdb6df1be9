// Stand-in for Minecraft's Options: render distance and the Clouds option.
package net.minecraft.client;

public class Options {
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    /** Clouds are off below 4 chunks of render distance, else the stored option. */
    public CloudStatus getCloudStatus() {
        return getEffectiveRenderDistance() >= 4 ? cloudStatus.get() : CloudStatus.OFF;
    }

    public int getEffectiveRenderDistance() { return renderDistance.get(); }
}
