/*
 * Defines the two weather-only axes, thunder then rain. Each is built without a fallback, so its
 * kind is WEATHER and its effect id defaults to its own id.
 */
package mekanism.cloudworks.api.environment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.ResourceLocation;

/** Built-in weather axes. */
public final class WeatherAxes {

    public static final EnvironmentAxis THUNDER = EnvironmentAxis.Builder.weather("thunder_environment").buildWeather();
    public static final EnvironmentAxis RAIN = EnvironmentAxis.Builder.weather("rain_environment").buildWeather();
    /**
     * THUNDER and RAIN must stay declared above ALL; static fields initialize in textual order, so
     * moving ALL first would fill it with nulls.
     */
    public static final List<EnvironmentAxis> ALL = Collections.unmodifiableList(Arrays.asList(THUNDER, RAIN));

    private WeatherAxes() {
    }

    public static List<EnvironmentAxis> all() {
        return ALL;
    }

    /**
     * Scans the two weather axes linearly and returns null for any other id.
     */
    public static EnvironmentAxis byId(ResourceLocation id) {
        for (EnvironmentAxis axis : ALL) {
            if (axis.id().equals(id)) {
                return axis;
            }
        }
        return null;
    }
}
