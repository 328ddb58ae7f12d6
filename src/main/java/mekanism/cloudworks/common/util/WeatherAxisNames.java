package mekanism.cloudworks.common.util;

import mekanism.cloudworks.api.environment.EnvironmentAxis;
import mekanism.common.util.LangUtils;

/**
 * Resolves the player-facing word for a {@code WEATHER}-kind axis.
 * <p>
 * Falls back to the registry path of the axis id when no translation is provided.
 */
public final class WeatherAxisNames {

    private WeatherAxisNames() {
    }

    public static String word(EnvironmentAxis axis) {
        // The key is tested first so a missing translation yields the id path rather than the raw
        // key.
        return LangUtils.canLocalize(axis.displayKey()) ? LangUtils.localize(axis.displayKey()) : axis.id().func_110623_a();
    }
}
