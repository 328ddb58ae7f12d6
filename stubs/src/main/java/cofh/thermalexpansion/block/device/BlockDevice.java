// Stand-in for Thermal Expansion's cofh.thermalexpansion.block.device.BlockDevice (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.block.device;

/** Only the device type table (item metadata per device) is used. */
public final class BlockDevice {

    private BlockDevice() {
    }

    public enum Type {
        WATER_GEN(0),
        NULLIFIER(1),
        HEAT_SINK(2),
        TAPPER(3),
        FISHER(4),
        FACTORIZER(10);

        private final int metadata;

        Type(int metadata) {
            this.metadata = metadata;
        }

        public int getMetadata() {
            return metadata;
        }
    }
}
