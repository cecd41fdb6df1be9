/*
 * Runs the mod inside a child client through Host and checks from outside what a player would see:
 * the config file, registered sounds, weather levels, cloud settings, render passes and both
 * config screens. Each test starts its own Host in a fresh temp dir, and try-with-resources shuts
 * the child down even when an assertion fails. Assertions read the status and screen listings as
 * text, so they depend on exact substrings such as "rain 0.00".
 */
package mobius.dyclouds.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod driven through the stand-in host as a player would (issue 3). */
class HostTest {
    @TempDir
    Path dir;

    /** A config file with {@code fields}, at low cloud quality so that llvmpipe keeps up. */
    static String cfg(String fields) {
        // fields is appended after the last fixed entry and before the closing brace, so it must
        // start with a comma; an empty string leaves only the three fixed entries.
        return "{\"quality\": \"LOW\", \"cloudDistanceChunks\": 16, \"cloudCeilingY\": 300" + fields + "}";
    }

    @Test
    void modLoadsRegistersSoundsAndTicks() throws Exception {
        try (Host h = new Host(dir, null, true)) {
            // With no config given, the mod must write its own file at startup.
            assertTrue(Files.exists(h.configFile()));
            // Exactly 5 sound events in the dynamic-clouds namespace must be registered during
            // startup.
            assertEquals(5, h.startup.stream().filter(l -> l.startsWith("registered minecraft:sound_event dynamic-clouds:")).count());
            assertTrue(h.run("tick 5").get(0).startsWith("ticked 5"));
        }
    }

    @Test
    void mixinsActWhileEnabled() throws Exception {
        try (Host h = new Host(dir, cfg(", \"weatherMode\": \"STORM\""), true)) {
            // Render distance 3 is below the 4 chunks under which vanilla turns clouds OFF, as the
            // disabled test checks.
            h.run("renderdistance 3");
            h.run("weather thunder");
            h.run("tp 0 100 0");
            h.run("tick 60");
            String below = h.status();
            assertFalse(below.contains("rain 0.00") || below.contains("thunder 0.00"), below);
            assertTrue(below.contains("clouds FANCY"), "cloud setting kept below 4 chunks: " + below);
            assertTrue(below.contains("passes []"), "vanilla clouds pass cancelled: " + below);
            // y 400 is above cloudCeilingY 300 from cfg, and aboveCloudsClear is left at its
            // default, so both weather levels must drop to zero.
            h.run("tp 0 400 0");
            assertTrue(h.status().contains("rain 0.00 thunder 0.00"), "no weather above the clouds");
            assertTrue(String.join("\n", h.run("sounds")).contains("dynamic-clouds:wind_"), "the tick listener starts the wind");
        }
    }

    @Test
    void vanillaRulesWhenDisabled() throws Exception {
        // With the mod disabled, rain stays at y 400, the vanilla clouds pass runs, and vanilla's
        // cloud cut-off applies.
        try (Host h = new Host(dir, cfg(", \"enabled\": false"), true)) {
            h.run("weather rain");
            h.run("tp 0 400 0");
            h.run("tick 20");
            String s = h.status();
            assertFalse(s.contains("rain 0.00"), s);
            assertTrue(s.contains("passes [clouds]"), "vanilla clouds drawn: " + s);
            h.run("renderdistance 3");
            assertTrue(h.status().contains("clouds OFF"), "vanilla: no clouds below 4 chunks");
        }
    }

    @Test
    void weatherAboveCloudsNeedsTheOption() throws Exception {
        try (Host h = new Host(dir, cfg(", \"aboveCloudsClear\": false"), true)) {
            h.run("weather rain");
            h.run("tp 0 400 0");
            h.run("tick 20");
            // With aboveCloudsClear false, rain continues above the clouds even though the mod is
            // enabled.
            assertFalse(h.status().contains("rain 0.00"));
        }
    }

    @Test
    void shaderPackAddsTheCloudsPass() throws Exception {
        // --shaderpack has no -D prefix, so Host passes it to the child as a program argument.
        try (Host h = new Host(dir, cfg(""), true, "--shaderpack")) {
            h.run("tick 2");
            assertTrue(h.status().contains("passes [dynamic_clouds]"));
        }
    }

    @Test
    void builtInScreenDoneWritesConfig() throws Exception {
        // yacl false removes that library, so config opens the built-in screen, which only changes
        // the label until Done writes the file and closes the screen.
        try (Host h = new Host(dir, null, false)) {
            h.run("config");
            h.click("Enabled: ON");
            assertTrue(String.join("\n", h.run("screen")).contains("\"Enabled: OFF\""));
            assertTrue(Files.readString(h.configFile()).contains("\"enabled\": true"), "nothing written before Done");
            assertTrue(String.join("\n", h.click("Done")).endsWith("no screen"));
            assertTrue(Files.readString(h.configFile()).contains("\"enabled\": false"));
        }
    }

    @Test
    void yaclSaveWritesBoundValues() throws Exception {
        // With yacl on the classpath, config opens that library's screen, which writes on Save and
        // stays open afterwards.
        try (Host h = new Host(dir, null, true)) {
            h.run("config");
            h.click("Enabled: ON");
            assertTrue(Files.readString(h.configFile()).contains("\"enabled\": true"));
            h.click("Save");
            String saved = Files.readString(h.configFile());
            assertTrue(saved.contains("\"enabled\": false"), saved);
            assertFalse(String.join("\n", h.run("screen")).contains("no screen"));
        }
    }
}
