package mekanism.cloudworks.common.util;

import mekanism.cloudworks.api.environment.EnvironmentAxis;
import mekanism.common.util.LangUtils;

/**
 * Resolves the player-facing word for a {@code STRUCTURE}-kind axis.
 * <p>
 * Falls back to the registry path of the axis id when no translation is provided.
 */
public final class StructureAxisNames {

    private StructureAxisNames() {
    }

    public static String word(EnvironmentAxis axis) {
        // The key is checked before localizing so an untranslated axis shows its id path instead
        // of the raw key.
        return LangUtils.canLocalize(axis.displayKey()) ? LangUtils.localize(axis.displayKey()) : axis.id().func_110623_a();
    }
}
