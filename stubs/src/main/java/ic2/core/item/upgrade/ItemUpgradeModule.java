// Stand-in for IndustrialCraft 2's ic2.core.item.upgrade.ItemUpgradeModule (outside code, served by no registry): only what the mod uses (the upgrade variants).
package ic2.core.item.upgrade;

import ic2.core.block.state.IIdProvider;

public class ItemUpgradeModule {

    /** Variants of the ic2:upgrade item (ids are the stand-in item's metadata). */
    public enum UpgradeType implements IIdProvider {
        overclocker(0),
        energy_storage(1);

        private final int id;

        UpgradeType(int id) {
            this.id = id;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public int getId() {
            return id;
        }
    }
}
