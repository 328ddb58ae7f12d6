/*
 * Builds the display order for supported upgrades: native Speed and Energy first, then custom
 * types. A custom type is kept only if it has a non-empty item, its id is not a native module id,
 * and its id has not appeared before, so it keeps its first position. `rows` works out how many
 * rows that list needs when the first row holds a different number of entries from later rows.
 */
package mekanism.cloudworks.client.gui.element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.common.Upgrade;

/** Display order for supported upgrades: Speed and Energy first, then each distinct custom type with an item. */
public final class CloudworksSupportedUpgradeView {

    private CloudworksSupportedUpgradeView() {
    }

    /**
     * In lists built by `entries`, exactly one of the two fields is set: `nativeUpgrade` for Speed
     * and Energy, `custom` for the rest.
     */
    public static final class Entry {

        public final Upgrade nativeUpgrade;
        public final CustomUpgradeInfo custom;

        private Entry(Upgrade nativeUpgrade, CustomUpgradeInfo custom) {
            this.nativeUpgrade = nativeUpgrade;
            this.custom = custom;
        }
    }

    public static List<Entry> entries(Collection<CustomUpgradeInfo> customTypes) {
        List<Entry> entries = new ArrayList<>();
        entries.add(new Entry(Upgrade.SPEED, null));
        entries.add(new Entry(Upgrade.ENERGY, null));
        Set<String> seen = new HashSet<>();
        for (CustomUpgradeInfo type : customTypes) {
            // Custom types whose id matches the native Speed or Energy module id are skipped,
            // since those already have native entries. `seen.add` also drops repeat ids.
            if (!type.item.func_190926_b() && !type.id.equals(MachineModuleType.SPEED_ID.toString()) &&
                !type.id.equals(MachineModuleType.ENERGY_ID.toString()) && seen.add(type.id)) {
                entries.add(new Entry(null, type));
            }
        }
        return Collections.unmodifiableList(entries);
    }

    /** Row count for the given entries when the first row holds firstRowRoom and later rows hold rowRoom. */
    public static int rows(int count, int firstRowRoom, int rowRoom) {
        if (count < 0 || firstRowRoom < 1 || rowRoom < 1) {
            throw new IllegalArgumentException("Invalid supported upgrade layout");
        }
        // A count of 0 still gives 1 row. Example: count 10, first row 4, later rows 3 gives 2 +
        // (10 - 4 - 1) / 3 = 3 rows, filled as 4, 3 and 3.
        return count <= firstRowRoom ? 1 : 2 + (count - firstRowRoom - 1) / rowRoom;
    }
}
