package mekanism.cloudworks.common.util;

import mekanism.cloudworks.api.environment.EnvironmentAxis;
import mekanism.common.util.LangUtils;

/**
 * Resolves the player-facing word for a {@code BIOME}-kind axis.
 * <p>
 * Localized via {@code EnvironmentAxis.displayKey()}; falls back to the bundled biome's name
 * when no translation is provided.
 */
public final class BiomeAxisNames {

    private BiomeAxisNames() {
    }

    /**
     * Precondition: when the key has no translation, axis.fallback() must be non-null, since its
     * biome supplies the word.
     */
    public static String word(EnvironmentAxis axis) {
        if (LangUtils.canLocalize(axis.displayKey())) {
            return LangUtils.localize(axis.displayKey());
        }
        return axis.fallback().biome().func_185359_l();
    }
}
