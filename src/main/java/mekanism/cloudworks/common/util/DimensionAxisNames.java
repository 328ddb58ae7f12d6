package mekanism.cloudworks.common.util;

import mekanism.cloudworks.api.environment.EnvironmentAxis;
import mekanism.common.util.LangUtils;

/**
 * Resolves the player-facing word for a {@code DIMENSION}-kind axis.
 * <p>
 * Falls back to the registry path of the axis id when no translation is provided.
 */
public final class DimensionAxisNames {

    private DimensionAxisNames() {
    }

    public static String word(EnvironmentAxis axis) {
        return LangUtils.canLocalize(axis.displayKey()) ? LangUtils.localize(axis.displayKey()) : axis.id().func_110623_a();
    }
}
