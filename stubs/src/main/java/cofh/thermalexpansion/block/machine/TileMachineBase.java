// Stand-in for Thermal Expansion's cofh.thermalexpansion.block.machine.TileMachineBase (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.block.machine;

/** Only the per-level tables are used: power in percent of the base rate, and augment slots. */
public abstract class TileMachineBase {

    public static int[] POWER_SCALING = {100, 150, 200, 250, 300};
    public static byte[] NUM_AUGMENTS = {0, 1, 2, 3, 4};
}
