// Stand-in for Thermal Expansion's cofh.thermalexpansion.block.dynamo.TileDynamoBase (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.block.dynamo;

/** The mod reads these two private per-level tables by reflection. */
public abstract class TileDynamoBase {

    private static byte[] numAugments = {0, 1, 2, 3, 4};
    private static int[] POWER_SCALING = {100, 150, 200, 250, 300};
}
