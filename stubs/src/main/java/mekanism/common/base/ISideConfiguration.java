// Stand-in for Mekanism 1.12.2's mekanism.common.base.ISideConfiguration (outside code, served by no registry): only what the mod calls.
package mekanism.common.base;

import mekanism.common.tile.component.TileComponentConfig;
import mekanism.common.tile.component.TileComponentEjector;

import net.minecraft.util.EnumFacing;

public interface ISideConfiguration {
    TileComponentConfig getConfig();

    EnumFacing getOrientation();

    TileComponentEjector getEjector();
}
