// Stand-in for Mekanism 1.12.2's mekanism.common.tier.GasTankTier (outside code, served by no registry): only what the mod calls.
package mekanism.common.tier;

public enum GasTankTier implements ITier {
    BASIC(BaseTier.BASIC, 64_000, 256),
    ADVANCED(BaseTier.ADVANCED, 128_000, 512),
    ELITE(BaseTier.ELITE, 256_000, 1_024),
    ULTIMATE(BaseTier.ULTIMATE, 512_000, 2_048),
    CREATIVE(BaseTier.CREATIVE, Integer.MAX_VALUE, Integer.MAX_VALUE / 2);

    private final BaseTier baseTier;
    private final int storage;
    private final int output;

    GasTankTier(BaseTier baseTier, int storage, int output) {
        this.baseTier = baseTier;
        this.storage = storage;
        this.output = output;
    }

    @Override
    public BaseTier getBaseTier() {
        return baseTier;
    }

    public int getBaseStorage() {
        return storage;
    }

    /**
     * Returns the fixed base storage, so no config setting can change it in this stub. In
     * Mekanism, this method reads the configured storage for the tier.
     */
    public int getStorage() {
        return storage;
    }

    public int getBaseOutput() {
        return output;
    }
}
