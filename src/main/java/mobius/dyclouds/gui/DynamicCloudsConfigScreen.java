/*
 * Assembles the mod's settings screen with YetAnotherConfigLib. create reads the config object
 * once and builds one option per setting, whose getter and setter lambdas read and write that
 * object's fields. It arranges the options into groups inside a General and a Cloud Shapes
 * category and returns the generated screen, with c.save as the save action. Private helpers build
 * the repeated slider, colour, opacity and voxel-size options and one group per cloud shape. Some
 * setters write more than their own field: choosing a weather mode turns weatherEnabled on,
 * choosing a preview shape turns it off, and clearing Realistic mode clears realLifeWeather. A
 * listener on the Realistic toggle keeps the Real Life toggle's availability in step with it while
 * the screen is open.
 */
package mobius.dyclouds.gui;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.FloatSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.TickBoxControllerBuilder;

import java.awt.Color;
import java.util.function.Consumer;
import java.util.function.Supplier;

import mobius.dyclouds.config.CloudQuality;
import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.ShapeType;
import mobius.dyclouds.config.WeatherMode;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Builds the full dyclouds config screen with YetAnotherConfigLib. */
public final class DynamicCloudsConfigScreen {
    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private DynamicCloudsConfigScreen() {}

    /**
     * Builds a new screen on every call, so each option starts from the config values at that
     * moment. parent is handed to YACL as the screen to return to.
     */
    public static Screen create(Screen parent) {
        // Every binding lambda below closes over this one config object. Applied values land
        // directly in its fields, and the save action persists that same object.
        DynamicCloudsConfig c = DynamicCloudsConfig.get();

        // ---- General ----
        Option<Boolean> enabled = Option.<Boolean>createBuilder()
                .name(Component.literal("Enabled"))
                .description(OptionDescription.of(Component.literal(
                    "When on, Dynamic Clouds renders its own clouds and hides vanilla's. "
                  + "When off, vanilla clouds return with their normal settings.")))
                .binding(true, () -> c.enabled, v -> c.enabled = v)
                .controller(TickBoxControllerBuilder::create)
                .build();

        // In each binding, the first argument is the value YACL resets to, and the getter supplies
        // the current value. This slider moves in steps of 16 chunks from 16 to 4096, so the reset
        // value 1024 lies on a step (1024 / 16 = 64).
        Option<Integer> distance = Option.<Integer>createBuilder()
                .name(Component.literal("Cloud distance (chunks)"))
                .description(OptionDescription.of(Component.literal(
                    "How far away clouds keep rendering, separate from the game's own "
                  + "cloud setting. Higher reaches further toward the horizon but draws "
                  + "much more sky; lower it if your frame rate drops.")))
                .binding(1024, () -> c.cloudDistanceChunks, v -> c.cloudDistanceChunks = v)
                .controller(o -> IntegerSliderControllerBuilder.create(o).range(16, 4096).step(16))
                .build();

        Option<Boolean> dynamicDist = Option.<Boolean>createBuilder()
                .name(Component.literal("Dynamic cloud distance"))
                .description(OptionDescription.of(Component.literal(
                    "During rain and storms, where haze already hides the distance, "
                  + "clouds are quietly drawn less far to keep the frame rate up. The "
                  + "change is hidden by the weather, so the sky still looks full.")))
                .binding(true, () -> c.dynamicCloudDistance, v -> c.dynamicCloudDistance = v)
                .controller(TickBoxControllerBuilder::create).build();

        // Turning this off stores only the flag. The setter does not touch any other field.
        Option<Boolean> shaderSupport = Option.<Boolean>createBuilder()
                .name(Component.literal("Shader pack support"))
                .description(OptionDescription.of(Component.literal(
                    "With an Iris shader pack active, blends the clouds into the pack's "
                  + "lighting so its fog, glow and colour grading affect them too. When "
                  + "off, the clouds are hidden while a shader pack is running.")))
                .binding(true, () -> c.shaderSupport, v -> c.shaderSupport = v)
                .controller(TickBoxControllerBuilder::create).build();

        // This is the only toggle in the rendering group whose reset value is false.
        Option<Boolean> vulkanCompat = Option.<Boolean>createBuilder()
                .name(Component.literal("Vulkan compatibility draw"))
                .description(OptionDescription.of(Component.literal(
                    "For older Intel Macs. Only turn this on if the only clouds you can "
                  + "see are the flat ones high up, with none of the solid ones showing "
                  + "at all - those graphics drivers can't handle the fast cloud draw and "
                  + "quietly skip it. This draws the clouds a slower but universally "
                  + "supported way.\n\nLeave it off otherwise: it costs frames, and if "
                  + "your clouds already look right you don't need it.")))
                .binding(false, () -> c.vulkanCompatDraw, v -> c.vulkanCompatDraw = v)
                .controller(TickBoxControllerBuilder::create).build();

        // EnumControllerBuilder offers every CloudQuality constant, and the reset value is
        // MAXIMUM. The setter writes only c.quality, so cloudDistanceChunks and the voxel-scale
        // arrays keep their values when quality changes.
        Option<CloudQuality> quality = Option.<CloudQuality>createBuilder()
                .name(Component.literal("Cloud quality"))
                .description(OptionDescription.of(Component.literal(
                    "One dial for performance. Lower settings draw the clouds less far "
                  + "and build them out of bigger blocks, which is what actually costs "
                  + "frames - LOW can be many times cheaper than MAXIMUM.\n\nIt doesn't "
                  + "overwrite your settings: your cloud distance and voxel sizes below "
                  + "stay as you set them and act as the ceiling, so turning the quality "
                  + "back up gives your own values straight back. Drop this first if the "
                  + "clouds cost you frames.")))
                .binding(CloudQuality.MAXIMUM, () -> c.quality, v -> c.quality = v)
                .controller(o -> EnumControllerBuilder.create(o).enumClass(CloudQuality.class))
                .build();

        // The range runs from -128 to 640 blocks in steps of 8, and 0 resets to no shift. The
        // value is a float, so it is not limited to whole steps once stored.
        Option<Float> altitudeOffset = Option.<Float>createBuilder()
                .name(Component.literal("Cloud altitude offset"))
                .description(OptionDescription.of(Component.literal(
                    "Raises (or lowers) EVERY cloud type by this many blocks, keeping "
                  + "their distances from each other. Lift the whole sky above tall builds "
                  + "without re-tuning each type's base altitude.")))
                .binding(0f, () -> c.cloudAltitudeOffset, v -> c.cloudAltitudeOffset = v)
                .controller(o -> FloatSliderControllerBuilder.create(o).range(-128f, 640f).step(8f))
                .build();

        // Resets to on, like most tick boxes here.
        Option<Boolean> aboveClear = Option.<Boolean>createBuilder()
                .name(Component.literal("Clear above the clouds"))
                .description(OptionDescription.of(Component.literal(
                    "Above the cloud deck you're above the weather: rain/snow stop and "
                  + "the sky and light go bright and sunny up there.")))
                .binding(true, () -> c.aboveCloudsClear, v -> c.aboveCloudsClear = v)
                .controller(TickBoxControllerBuilder::create).build();

        // Steps of 4 up to 1088. 0 is a special value that the description calls automatic, not a
        // real height, so the lowest fixed ceiling the slider offers is 4.
        Option<Float> ceiling = Option.<Float>createBuilder()
                .name(Component.literal("Cloud ceiling Y (0 = auto)"))
                .description(OptionDescription.of(Component.literal(
                    "The height above which it goes clear. 0 follows the tallest cloud of "
                  + "the current weather; set a fixed Y to pin the rain ceiling yourself.")))
                .binding(0f, () -> c.cloudCeilingY, v -> c.cloudCeilingY = v)
                .controller(o -> FloatSliderControllerBuilder.create(o).range(0f, 1088f).step(4f))
                .build();

        // A plain tick box; its density slider follows and is grouped with it further down.
        Option<Boolean> fogInClouds = Option.<Boolean>createBuilder()
                .name(Component.literal("Fog inside clouds"))
                .description(OptionDescription.of(Component.literal(
                    "Thick fog closes in while you are inside a cloud - dark in a storm, "
                  + "bright and white in a fair-weather cloud.")))
                .binding(true, () -> c.fogInClouds, v -> c.fogInClouds = v)
                .controller(TickBoxControllerBuilder::create).build();

        // The range is 0 to 1 in 0.05 steps, giving 21 stops, and the reset value is 0.9.
        Option<Float> fogDensity = Option.<Float>createBuilder()
                .name(Component.literal("In-cloud fog density"))
                .description(OptionDescription.of(Component.literal(
                    "How thick the fog is when you are inside a cloud. Higher is closer to "
                  + "a complete whiteout.")))
                .binding(0.9f, () -> c.fogDensity, v -> c.fogDensity = v)
                .controller(o -> FloatSliderControllerBuilder.create(o).range(0f, 1f).step(0.05f))
                .build();

        // The lightning toggle and the five sliders after it are placed together in the collapsed
        // Storms & lightning group.
        Option<Boolean> lightning = Option.<Boolean>createBuilder()
                .name(Component.literal("Lightning flashes & thunder"))
                .description(OptionDescription.of(Component.literal(
                    "During storms the sky flashes with lightning and thunder rumbles. "
                  + "Turn off for a quiet storm.")))
                .binding(true, () -> c.lightning, v -> c.lightning = v)
                .controller(TickBoxControllerBuilder::create).build();

        // These five sliders go through the helpers, so their reset values are whatever the config
        // held when the screen was built, not fixed defaults. Lightning rate uses floatStep with a
        // 0.1 step; the other four use floatOpt's fixed 0.05 step.
        Option<Float> lightningRate = floatStep("Lightning frequency x", 0f, 3f, 0.1f,
                () -> c.lightningRate, v -> c.lightningRate = v);
        // Brightness sliders span 0 to 1, while the opacity multipliers below span 0 to 2.
        Option<Float> rainBrightness = floatOpt("Rain brightness", 0f, 1f,
                () -> c.rainBrightness, v -> c.rainBrightness = v);
        Option<Float> rainOpacity = floatOpt("Rain opacity x", 0f, 2f,
                () -> c.rainOpacity, v -> c.rainOpacity = v);
        Option<Float> thunderBrightness = floatOpt("Thunder brightness", 0f, 1f,
                () -> c.thunderBrightness, v -> c.thunderBrightness = v);
        Option<Float> thunderOpacity = floatOpt("Thunder opacity x", 0f, 2f,
                () -> c.thunderOpacity, v -> c.thunderOpacity = v);

        // weatherEnabled is written from three places: this toggle, the weather-mode setter (which
        // sets it true) and the preview-type setter (which sets it false). If more than one of
        // these is changed before a single apply, the field ends up with whatever the last setter
        // to run wrote.
        Option<Boolean> weatherDriven = Option.<Boolean>createBuilder()
                .name(Component.literal("Weather-driven sky"))
                .description(OptionDescription.of(Component.literal(
                    "On: the clouds match the current weather. Off: the sky shows a "
                  + "single cloud type you choose, so you can look at one kind on its own.")))
                .binding(true, () -> c.weatherEnabled, v -> c.weatherEnabled = v)
                .controller(TickBoxControllerBuilder::create).build();

        // Besides storing the mode, the setter forces weatherEnabled to true, so applying a mode
        // choice brings back the weather-driven sky even if a shape preview had turned it off.
        Option<WeatherMode> weatherMode = Option.<WeatherMode>createBuilder()
                .name(Component.literal("Weather mode"))
                .description(OptionDescription.of(Component.literal(
                    "Automatic follows the game's weather, drifting through sunny spells, "
                  + "rain and building storms on its own. Or choose one sky and it stays that way.")))
                .binding(WeatherMode.AUTO, () -> c.weatherMode,
                    v -> { c.weatherMode = v; c.weatherEnabled = true; })
                .controller(o -> EnumControllerBuilder.create(o).enumClass(WeatherMode.class))
                .build();

        // Leaving Realistic mode also switches Real Life weather off, since it depends on it.
        Option<Boolean> realistic = Option.<Boolean>createBuilder()
                .name(Component.literal("Realistic mode"))
                .description(OptionDescription.of(Component.literal(
                    "Places every cloud type at its true real-world height and size, to scale "
                  + "(1 block = 1 metre): low fluffy clouds, flat mid-level layers, high wispy "
                  + "cirrus and towering storm clouds. Takes over from the Cloud Shapes tab while "
                  + "it is on. Required for Real Life weather.")))
                .binding(false, () -> c.realisticMode, v -> {
                    // The new value is stored first; the dependent field is cleared only on the
                    // false branch below.
                    c.realisticMode = v;
                    // Turning Realistic on leaves realLifeWeather as it was, so re-enabling
                    // Realistic does not by itself turn Real Life weather on.
                    if (!v) {
                        c.realLifeWeather = false;
                    }
                })
                .controller(TickBoxControllerBuilder::create).build();

        // Resets to off, unlike the neighbouring weather toggles, and writes only dynamicWeather.
        Option<Boolean> dynamicWeather = Option.<Boolean>createBuilder()
                .name(Component.literal("Dynamic weather"))
                .description(OptionDescription.of(Component.literal(
                    "Lets several kinds of weather share the sky at once - a rain mass in "
                  + "one direction, scattered clouds in another, high wisps above - drifting "
                  + "with the wind, instead of one uniform sky everywhere. Rain and storms "
                  + "still cover fully, so rain never falls from a clear patch.")))
                .binding(false, () -> c.dynamicWeather, v -> c.dynamicWeather = v)
                .controller(TickBoxControllerBuilder::create).build();

        // The transition length slider below is a separate option; nothing here greys it out when
        // this toggle is off.
        Option<Boolean> smoothTransitions = Option.<Boolean>createBuilder()
                .name(Component.literal("Smooth weather transitions"))
                .description(OptionDescription.of(Component.literal(
                    "When the weather changes, the old clouds fade out while the new ones "
                  + "grow in, instead of switching over instantly.")))
                .binding(true, () -> c.smoothTransitions, v -> c.smoothTransitions = v)
                .controller(TickBoxControllerBuilder::create).build();

        // The range is 1 to 20 seconds in half-second steps, so a zero-length transition cannot be
        // chosen here. The reset value is 5.
        Option<Float> transitionSeconds = Option.<Float>createBuilder()
                .name(Component.literal("Transition length (s)"))
                .description(OptionDescription.of(Component.literal(
                    "How many seconds a weather change takes to fade from the old sky to the new one.")))
                .binding(5f, () -> c.transitionSeconds, v -> c.transitionSeconds = v)
                .controller(o -> FloatSliderControllerBuilder.create(o).range(1f, 20f).step(0.5f))
                .build();

        // The description mentions Real Life weather, but this option writes only cloudShadows.
        // Nothing in this screen changes the toggle when Real Life weather is switched on.
        Option<Boolean> cloudShadows = Option.<Boolean>createBuilder()
                .name(Component.literal("Cloud shadows"))
                .description(OptionDescription.of(Component.literal(
                    "Clouds cast soft, moving shadows on the ground below them. Turned "
                  + "off automatically in Real Life weather.")))
                .binding(true, () -> c.cloudShadows, v -> c.cloudShadows = v)
                .controller(TickBoxControllerBuilder::create).build();
        // Pairs the shadow toggle with its strength slider. floatOpt gives the slider a 0 to 1
        // range in 0.05 steps, with its reset value taken from the config at build time.
        OptionGroup shadowGroup = OptionGroup.createBuilder().name(Component.literal("Cloud shadows"))
                .option(cloudShadows)
                .option(floatOpt("Shadow strength", 0f, 1f, () -> c.cloudShadowStrength, v -> c.cloudShadowStrength = v))
                .build();

        // The options in the terrain group are not linked by availability: the stuck-cloud
        // settings stay editable even while this toggle or stuckClouds is off.
        Option<Boolean> terrainInteraction = Option.<Boolean>createBuilder()
                .name(Component.literal("Flow over/around terrain"))
                .description(OptionDescription.of(Component.literal(
                    "Near, low clouds push out of hills and mountains along the shortest "
                  + "path - up over flat ground, sideways around steep slopes, moving as "
                  + "little as possible - instead of clipping through. Closest clouds only.")))
                .binding(true, () -> c.terrainInteraction, v -> c.terrainInteraction = v)
                .controller(TickBoxControllerBuilder::create).build();
        // Push strength spans 0 to 2, clearance 0 to 16 in whole blocks, and max push 4 to 48 in
        // steps of 2. The stuck-cloud toggle resets to off, the climb angle slider runs from 10 to
        // 85 degrees in steps of 5 and resets to 40, and the release toggle resets to on.
        OptionGroup terrainGroup = OptionGroup.createBuilder().name(Component.literal("Terrain interaction"))
                .option(terrainInteraction)
                .option(floatOpt("Push strength", 0f, 2f, () -> c.terrainStrength, v -> c.terrainStrength = v))
                .option(floatStep("Surface clearance (blocks)", 0f, 16f, 1f,
                        () -> c.terrainMargin, v -> c.terrainMargin = v))
                .option(floatStep("Max push (blocks)", 4f, 48f, 2f,
                        () -> c.terrainMaxPush, v -> c.terrainMaxPush = v))
                .option(Option.<Boolean>createBuilder()
                        .name(Component.literal("Clouds can get stuck"))
                        .description(OptionDescription.of(Component.literal(
                            "Off (default): clouds float over and around all terrain like "
                          + "before. On: a cloud that drifts into a mountain face too "
                          + "steep to cross STOPS and piles against it, until the wind "
                          + "turns and frees it - or the timed release below. Uses the two "
                          + "settings under it.")))
                        .binding(false, () -> c.stuckClouds, v -> c.stuckClouds = v)
                        .controller(TickBoxControllerBuilder::create).build())
                .option(Option.<Float>createBuilder()
                        .name(Component.literal("Max climb angle (deg)"))
                        .description(OptionDescription.of(Component.literal(
                            "Only used when 'Clouds can get stuck' is on. The steepest "
                          + "slope a cloud will climb to cross a mountain. If the way up "
                          + "ahead is steeper than this, the cloud stops and piles against "
                          + "the mountainside instead of going over.")))
                        .binding(40f, () -> c.terrainMaxLiftAngle, v -> c.terrainMaxLiftAngle = v)
                        .controller(o -> FloatSliderControllerBuilder.create(o).range(10f, 85f).step(5f))
                        .build())
                .option(Option.<Boolean>createBuilder()
                        .name(Component.literal("Release stuck clouds"))
                        .description(OptionDescription.of(Component.literal(
                            "After a random 2-10 minutes stuck at a mountain, a cloud gives "
                          + "up waiting: it floats over the top after all (if the way clears "
                          + "at up to 70 degrees) or slowly evaporates in place.")))
                        .binding(true, () -> c.releaseStuckClouds, v -> c.releaseStuckClouds = v)
                        .controller(TickBoxControllerBuilder::create).build())
                .build();

        // Real Life weather: real cloud imagery and current weather at a map-picked spot.
        // BETA, so it's flagged red/bold in the title.
        Option<Boolean> realLifeToggle = Option.<Boolean>createBuilder()
                .name(Component.literal("Real Life weather ")
                        .append(Component.literal("BETA").withStyle(ChatFormatting.RED, ChatFormatting.BOLD)))
                .description(OptionDescription.of(Component.literal(
                    "Shows the real sky at the place you pick on the map - the actual cloud "
                  + "shapes from live satellite images, and the current real weather there. "
                  + "As you travel, the view keeps up with you and new real clouds come into "
                  + "range. Needs Realistic mode and an internet connection.")))
                .binding(false, () -> c.realLifeWeather, v -> c.realLifeWeather = v)
                .controller(TickBoxControllerBuilder::create)
                .available(c.realisticMode)
                .build();
        // YACL calls this with the Realistic option and its new value. It reads c.realLifeWeather
        // from the config object, not the Real Life toggle's pending value. Example: with
        // realLifeWeather stored as true, a value of false greys the toggle and requests false,
        // and a value of true makes it available again and requests true.
        realistic.addListener((opt, val) -> {
            // The toggle's starting availability came from .available(c.realisticMode). From here
            // on it follows the Realistic option's value.
            realLifeToggle.setAvailable(val);
            // Real Life weather implies Realistic mode, so leaving Realistic mode force-disables it.
            realLifeToggle.requestSet(val && c.realLifeWeather);
        });

        // The group holds the map button and the Real Life toggle. The button's action opens
        // WeatherMapScreen with the current config screen passed in as its parent, and pressing it
        // writes no config field itself.
        OptionGroup realLifeGroup = OptionGroup.createBuilder()
                .name(Component.literal("Real Life weather  ")
                        .append(Component.literal("[ BETA ]").withStyle(ChatFormatting.RED, ChatFormatting.BOLD)))
                .description(OptionDescription.of(Component.literal(
                    "Mirror the real sky at any place on Earth: the exact cloud shapes from "
                  + "live satellite imagery, plus the current real weather there. Pick a "
                  + "region on the map, then turn it on. Needs Realistic mode and an "
                  + "internet connection, and falls back to the normal weather when offline."
                  + "\n\nThis feature is still in beta - expect rough edges.")))
                .option(ButtonOption.createBuilder()
                        .name(Component.literal("Open weather map..."))
                        .text(Component.literal("Pick region"))
                        .action((screen, opt) -> Minecraft.getInstance()
                                .setScreenAndShow(new WeatherMapScreen(screen)))
                        .build())
                .option(realLifeToggle)
                .build();

        // --- Day / night & dusk tint ---
        OptionGroup dayNight = OptionGroup.createBuilder()
                .name(Component.literal("Day / night & dusk"))
                .collapsed(true)
                .option(floatOpt("Night brightness", 0f, 1f, () -> c.nightBrightness, v -> c.nightBrightness = v))
                .option(intOpt("Dusk tint red", 0, 255, () -> c.duskRed, v -> c.duskRed = v))
                .option(intOpt("Dusk tint green", 0, 255, () -> c.duskGreen, v -> c.duskGreen = v))
                .option(intOpt("Dusk tint blue", 0, 255, () -> c.duskBlue, v -> c.duskBlue = v))
                .option(floatOpt("Dusk tint strength", 0f, 1f, () -> c.duskTintStrength, v -> c.duskTintStrength = v))
                .build();

        // --- Storms & lightning ---
        OptionGroup weather = OptionGroup.createBuilder()
                .name(Component.literal("Storms & lightning"))
                .collapsed(true)
                .option(lightning)
                .option(lightningRate)
                .option(rainBrightness)
                .option(rainOpacity)
                .option(thunderBrightness)
                .option(thunderOpacity)
                .build();

        // --- Wind ---
        OptionGroup wind = OptionGroup.createBuilder()
                .name(Component.literal("Wind"))
                .option(Option.<Boolean>createBuilder()
                        .name(Component.literal("Dynamic wind"))
                        .description(OptionDescription.of(Component.literal(
                            "Wind speed and direction evolve on their own - calm in good weather, "
                          + "strong and often-shifting in storms. Overrides the manual values below, "
                          + "and drives the wind sound and elytra turbulence.")))
                        .binding(true, () -> c.dynamicWind, v -> c.dynamicWind = v)
                        .controller(TickBoxControllerBuilder::create)
                        .build())
                .option(Option.<Boolean>createBuilder()
                        .name(Component.literal("Wind sound"))
                        .description(OptionDescription.of(Component.literal(
                            "A looping wind sound that swells with the wind - silent in a light "
                          + "breeze, loud in a storm or orcan. Turn off for silent wind.")))
                        .binding(true, () -> c.windSound, v -> c.windSound = v)
                        .controller(TickBoxControllerBuilder::create)
                        .build())
                .option(floatStep("Wind speed (blocks/s)", 0f, 12f, 0.1f,
                        () -> c.windSpeed, v -> c.windSpeed = v))
                .option(floatStep("Wind direction (deg)", 0f, 360f, 5f,
                        () -> c.windAngle, v -> c.windAngle = v))
                .option(Option.<Boolean>createBuilder()
                        .name(Component.literal("Elytra turbulence"))
                        .description(OptionDescription.of(Component.literal(
                            "Singleplayer only: the wind pushes and buffets you while gliding, "
                          + "along the current wind direction. Automatically disabled on servers.")))
                        .binding(true, () -> c.elytraWind, v -> c.elytraWind = v)
                        .controller(TickBoxControllerBuilder::create)
                        .build())
                .option(floatStep("Elytra turbulence strength", 0f, 3f, 0.1f,
                        () -> c.elytraWindStrength, v -> c.elytraWindStrength = v))
                .build();

        // --- Rendering / sky / fog ---
        OptionGroup renderGroup = OptionGroup.createBuilder().name(Component.literal("Rendering & distance"))
                .option(quality).option(distance).option(dynamicDist).option(altitudeOffset)
                .option(shaderSupport).option(vulkanCompat)
                .build();

        // Groups the weather-source options (weatherDriven, weatherMode, dynamicWeather) with the
        // transition and above-cloud settings. The preview type that also drives weatherEnabled
        // lives in the other category.
        OptionGroup skyGroup = OptionGroup.createBuilder().name(Component.literal("Weather & sky"))
                .option(weatherDriven).option(weatherMode).option(dynamicWeather)
                .option(smoothTransitions).option(transitionSeconds)
                .option(aboveClear).option(ceiling)
                .build();

        // Pairs the fog toggle with its density slider; the slider is not greyed out when the
        // toggle is off.
        OptionGroup fogGroup = OptionGroup.createBuilder().name(Component.literal("In-cloud fog"))
                .option(fogInClouds).option(fogDensity)
                .build();

        // The two top-level options come first, and the groups follow in this order, with Real
        // Life directly under the Realistic toggle that controls its availability. Only the wind,
        // storms and day/night groups come after the terrain group, and the storms and day/night
        // groups start collapsed.
        ConfigCategory general = ConfigCategory.createBuilder()
                .name(Component.literal("General"))
                .option(enabled)
                .option(realistic)
                .group(realLifeGroup)
                .group(skyGroup)
                .group(renderGroup)
                .group(fogGroup)
                .group(shadowGroup)
                .group(terrainGroup)
                .group(wind)
                .group(weather)
                .group(dayNight)
                .build();

        // ---- Cloud Shapes: one group per shape, one option per param ----
        Option<ShapeType> preview = Option.<ShapeType>createBuilder()
                .name(Component.literal("Preview type"))
                .description(OptionDescription.of(Component.literal(
                    "Fills the whole sky with a single cloud type so you can see it on its own. "
                  + "Choosing one turns off the weather-driven sky; turn that back on in the "
                  + "General tab to return to normal weather.")))
                .binding(ShapeType.CUMULUS, () -> c.previewType, v -> {
                    // This write and the weatherEnabled write below happen in the same setter.
                    // Applying a preview choice therefore always leaves the weather-driven sky off
                    // until weatherDriven or weatherMode turns it back on.
                    c.previewType = v;
                    // Picking a shape to preview must show it.
                    c.weatherEnabled = false;
                })
                .controller(o -> EnumControllerBuilder.create(o).enumClass(ShapeType.class))
                .build();

        // Seven shape groups, each pairing a ShapeParams field on c with its ShapeType. Only
        // Cumulus is passed collapsed=false, so it is the only one that opens expanded. The field
        // and the type must match, because the type alone selects the realistic params and the
        // voxel array slot.
        ConfigCategory shapes = ConfigCategory.createBuilder().name(Component.literal("Cloud Shapes"))
                .option(preview)
                .group(shapeGroup("Cumulus", c.cumulus, false, c, ShapeType.CUMULUS))
                .group(shapeGroup("Stratocumulus", c.stratocumulus, true, c, ShapeType.STRATOCUMULUS))
                .group(shapeGroup("Stratus", c.stratus, true, c, ShapeType.STRATUS))
                .group(shapeGroup("Altocumulus", c.altocumulus, true, c, ShapeType.ALTOCUMULUS))
                .group(shapeGroup("Nimbostratus", c.nimbostratus, true, c, ShapeType.NIMBOSTRATUS))
                .group(shapeGroup("Cirrus", c.cirrus, true, c, ShapeType.CIRRUS))
                .group(shapeGroup("Cumulonimbus", c.cumulonimbus, true, c, ShapeType.CUMULONIMBUS))
                .build();

        // save(c::save) is the action YACL runs after pending option values have been applied to
        // c's fields, so the whole object is persisted at once.
        YetAnotherConfigLib yacl = YetAnotherConfigLib.createBuilder()
                .title(Component.literal("Dynamic Clouds"))
                .category(general)
                .category(shapes)
                .save(c::save)
                .build();
        // Closing the generated screen returns to parent.
        return yacl.generateScreen(parent);
    }

    /**
     * p is the normal-mode parameter object, and t picks both the realistic parameter object,
     * through c.realisticShape(t), and the voxel array slot, through its ordinal. Nothing checks
     * that p and t belong to the same shape.
     */
    private static OptionGroup shapeGroup(String name, DynamicCloudsConfig.ShapeParams p, boolean collapsed,
                                          DynamicCloudsConfig c, ShapeType t) {
        // The ten geometry sliders all write p, the normal-mode params; only colour, opacity and
        // voxel size get realistic counterparts here. Coverage is the only range that goes below
        // zero, down to -0.6, and all of these use floatStep, so their reset values are the values
        // at build time.
        OptionGroup.Builder b = OptionGroup.createBuilder()
                .name(Component.literal(name)).collapsed(collapsed)
                .option(floatStep("Base altitude (Y)", 96f, 1024f, 1f, () -> p.base, v -> p.base = v))
                .option(floatStep("Footprint / width", 16f, 320f, 1f, () -> p.footprint, v -> p.footprint = v))
                .option(floatStep("Coverage / separation", -0.6f, 1f, 0.01f, () -> p.coverage, v -> p.coverage = v))
                .option(floatStep("Thickness", 1f, 200f, 1f, () -> p.thickness, v -> p.thickness = v))
                .option(floatStep("Plumpness (flat<->domed)", 0.3f, 40f, 0.1f, () -> p.plumpness, v -> p.plumpness = v))
                .option(floatStep("Top bumpiness", 0f, 16f, 0.5f, () -> p.detail, v -> p.detail = v))
                .option(floatStep("Bottom raggedness", 0f, 10f, 0.5f, () -> p.baseRagged, v -> p.baseRagged = v))
                .option(floatStep("Stretch (wisps)", 1f, 10f, 0.1f, () -> p.stretch, v -> p.stretch = v))
                .option(floatStep("Brightness (storms dark)", 0.1f, 1.2f, 0.05f, () -> p.brightness, v -> p.brightness = v))
                .option(floatStep("Vertical gradient (0=flat)", 0f, 1f, 0.05f, () -> p.gradient, v -> p.gradient = v))
                // Normal-mode colour and opacity first, then their realistic counterparts.
                .option(colorOpt("Colour - normal", p))
                .option(opacityOpt("Opacity - normal", p))
                .option(colorOpt("Colour - realistic", c.realisticShape(t)))
                .option(opacityOpt("Opacity - realistic", c.realisticShape(t)));
        // Voxel-size options live under their shape; cirrus has none.
        if (t != ShapeType.CIRRUS) {
            // Both voxel options index the config arrays by t.ordinal(), so those arrays need an
            // entry at the ordinal of every shape that reaches this branch. Cirrus does not reach
            // it.
            b.option(voxelOpt("Voxel size - normal", c, false, t));
            // The realistic variant resets to exponent 1, shown as 2×2×2, while the normal one
            // resets to 0, shown as 1×1×1.
            b.option(voxelOpt("Voxel size - realistic", c, true, t));
        }
        return b.build();
    }

    /** Log2-exponent slider (0..5 -> 1x..32x) over a per-shape voxel scale. */
    private static Option<Integer> voxelOpt(String name, DynamicCloudsConfig c, boolean realistic, ShapeType t) {
        // The enum ordinal is the array index, so the order of the ShapeType constants decides
        // which array entry each shape's slider edits.
        int idx = t.ordinal();
        // The slider holds the exponent 0 to 5, not the scale: the getter takes log2 of the stored
        // scale and the setter writes 1 << v. Example: a stored 8 reads as 3 and is labelled
        // 8×8×8, and moving the slider to 5 writes 32. A stored value that is not a power of two,
        // such as 12, reads as 3 and is shown as 8.
        return Option.<Integer>createBuilder().name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(
                    "How finely this cloud type is built up close in " + (realistic ? "realistic" : "normal")
                  + " mode. Smaller looks smoother but costs more performance; larger is cheaper but blockier.")))
                .binding(realistic ? 1 : 0,
                        () -> log2(realistic ? c.realisticVoxelScale[idx] : c.normalVoxelScale[idx]),
                        v -> { int s = 1 << v; if (realistic) c.realisticVoxelScale[idx] = s; else c.normalVoxelScale[idx] = s; })
                .controller(o -> IntegerSliderControllerBuilder.create(o).range(0, 5).step(1)
                        .formatValue(v -> Component.literal((1 << v) + "\u00d7" + (1 << v) + "\u00d7" + (1 << v))))
                .build();
    }
    /**
     * Finds the floor of log2 by repeated halving, after raising v to at least 1, and caps the
     * result at 5 to match the slider range. Examples: 0 and 1 give 0; 12 halves to 6, 3 and 1,
     * giving 3; 100 needs six halvings, which are capped to 5.
     */
    private static int log2(int v) { int p = 0; v = Math.max(1, v); while (v > 1) { v >>= 1; p++; } return Math.min(5, p); }

    /** A per-shape colour picker - this is the cloud's own daytime tint; night/warm shading
     *  from the sky is layered on top. */
    private static Option<Color> colorOpt(String name, DynamicCloudsConfig.ShapeParams p) {
        // The getter clamps each channel because java.awt.Color throws IllegalArgumentException
        // for components outside 0 to 255. The setter copies the picker's red, green and blue back
        // into p. Alpha is turned off, so transparency is set only through the separate opacity
        // option, and the reset colour is white.
        return Option.<Color>createBuilder().name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(
                    "This cloud type's colour. It's the daytime tint; the sky still shades it warm "
                  + "at dawn and dusk and cool at night on top of this.")))
                .binding(new Color(255, 255, 255),
                        () -> new Color(clamp8(p.red), clamp8(p.green), clamp8(p.blue)),
                        col -> { p.red = col.getRed(); p.green = col.getGreen(); p.blue = col.getBlue(); })
                .controller(o -> ColorControllerBuilder.create(o).allowAlpha(false))
                .build();
    }
    /** Per-shape opacity (0 transparent .. 255 solid). */
    private static Option<Integer> opacityOpt(String name, DynamicCloudsConfig.ShapeParams p) {
        // An integer slider from 0 to 255 in steps of 1 that resets to fully opaque. The setter
        // writes p.opacity with no clamping, and the slider's range is what keeps the value in
        // bounds.
        return Option.<Integer>createBuilder().name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(
                    "How solid this cloud type is. 255 is fully opaque; lower lets the sky and the "
                  + "clouds behind show through.")))
                .binding(255, () -> p.opacity, v -> p.opacity = v)
                .controller(o -> IntegerSliderControllerBuilder.create(o).range(0, 255).step(1))
                .build();
    }
    /**
     * Example: 300 becomes 255, -4 becomes 0, and 128 stays 128.
     */
    private static int clamp8(int v) { return Math.max(0, Math.min(255, v)); }

    /**
     * Builds an option with no description. Used only for the three dusk tint channels, each 0 to
     * 255.
     */
    private static Option<Integer> intOpt(String name, int min, int max,
                                          Supplier<Integer> get, Consumer<Integer> set) {
        // get.get() runs once here, when the screen is built. The reset value is therefore the
        // config's value when the screen opened, so resetting undoes this session's edits instead
        // of restoring a factory default.
        return Option.<Integer>createBuilder().name(Component.literal(name)).binding(get.get(), get, set)
                .controller(o -> IntegerSliderControllerBuilder.create(o).range(min, max).step(1))
                .build();
    }

    /**
     * Uses the same build-time reset value as intOpt, with a fixed 0.05 step. Over a 0 to 2 range
     * that gives 41 stops.
     */
    private static Option<Float> floatOpt(String name, float min, float max,
                                          Supplier<Float> get, Consumer<Float> set) {
        return Option.<Float>createBuilder().name(Component.literal(name)).binding(get.get(), get, set)
                .controller(o -> FloatSliderControllerBuilder.create(o).range(min, max).step(0.05f))
                .build();
    }

    /** Float slider with an explicit step. */
    private static Option<Float> floatStep(String name, float min, float max, float step,
                                           Supplier<Float> get, Consumer<Float> set) {
        // Uses the same build-time reset value, but with the caller's step. Example: wind
        // direction from 0 to 360 in steps of 5 gives 73 positions, with 0 and 360 both
        // selectable.
        return Option.<Float>createBuilder().name(Component.literal(name)).binding(get.get(), get, set)
                .controller(o -> FloatSliderControllerBuilder.create(o).range(min, max).step(step))
                .build();
    }
}
