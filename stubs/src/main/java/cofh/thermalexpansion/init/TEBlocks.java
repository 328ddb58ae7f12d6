// Stand-in for Thermal Expansion's cofh.thermalexpansion.init.TEBlocks (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.init;

import net.minecraft.block.Block;

/** Thermal Expansion's blocks; whoever registers them (the host) stores them here. */
public final class TEBlocks {

    public static Block blockMachine;
    public static Block blockDevice;
    public static Block blockDynamo;
    public static Block blockCell;

    private TEBlocks() {
    }
}
