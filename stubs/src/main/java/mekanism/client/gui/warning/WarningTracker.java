// Stand-in for Mekanism's mekanism.client.gui.warning.WarningTracker (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.warning;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Collects warning conditions of elements and tells which of them hold now. */
public class WarningTracker {

    private final Map<WarningType, List<BooleanSupplier>> warnings = new EnumMap<>(WarningType.class);

    public BooleanSupplier trackWarning(WarningType type, BooleanSupplier condition) {
        warnings.computeIfAbsent(type, t -> new ArrayList<>()).add(condition);
        return condition;
    }

    public void clearTrackedWarnings() {
        warnings.clear();
    }

    public boolean hasWarning() {
        return !activeWarnings().isEmpty();
    }

    public List<WarningType> activeWarnings() {
        List<WarningType> active = new ArrayList<>();
        warnings.forEach((type, conditions) -> {
            if (conditions.stream().anyMatch(BooleanSupplier::getAsBoolean)) {
                active.add(type);
            }
        });
        return active;
    }

    public enum WarningType {
        NOT_ENOUGH_ENERGY("gui.mekanism.warning.not_enough_energy"),
        NO_SPACE_IN_OUTPUT("gui.mekanism.warning.no_space_in_output"),
        NO_MATCHING_RECIPE("gui.mekanism.warning.no_matching_recipe");

        private final String translationKey;

        WarningType(String translationKey) {
            this.translationKey = translationKey;
        }

        public String getTranslationKey() {
            return translationKey;
        }
    }
}
