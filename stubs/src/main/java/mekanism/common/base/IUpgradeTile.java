// Stand-in for Mekanism 1.12.2's mekanism.common.base.IUpgradeTile (outside code, served by no registry): only what the mod calls.
package mekanism.common.base;

import mekanism.common.Upgrade;
import mekanism.common.tile.component.TileComponentUpgrade;

public interface IUpgradeTile {
    TileComponentUpgrade getComponent();

    void recalculateUpgradables(Upgrade upgrade);
}
