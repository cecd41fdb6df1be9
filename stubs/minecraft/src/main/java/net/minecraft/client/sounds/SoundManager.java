// Stand-in for Minecraft's SoundManager: records what plays (no audio) and ticks tickable sounds.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final List<SoundInstance> active = new ArrayList<>();
    private final List<String> played = new ArrayList<>();

    public void play(SoundInstance s) {
        played.add(String.format("%s %s vol=%.2f pitch=%.2f", s.getLocation(), s.getSource(), s.getVolume(), s.getPitch()));
        if (s instanceof TickableSoundInstance || s.isLooping()) active.add(s);
    }

    public void stop(SoundInstance s) { active.remove(s); }

    public boolean isActive(SoundInstance s) { return active.contains(s); }

    /** Ticks every playing tickable sound and drops the stopped ones (host, each client tick). */
    public void tick() {
        for (SoundInstance s : new ArrayList<>(active)) {
            if (s instanceof TickableSoundInstance t) {
                if (!t.isStopped()) t.tick();
                if (t.isStopped()) active.remove(s);
            }
        }
    }

    public List<SoundInstance> playing() { return active; }

    /** Every sound started so far, oldest first. */
    public List<String> history() { return played; }
}
