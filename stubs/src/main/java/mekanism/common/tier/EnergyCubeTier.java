// Stand-in for Mekanism 1.12.2's mekanism.common.tier.EnergyCubeTier (outside code, served by no registry): only what the mod calls.
package mekanism.common.tier;

public enum EnergyCubeTier implements ITier {
    BASIC(BaseTier.BASIC, 2_000_000, 800),
    ADVANCED(BaseTier.ADVANCED, 8_000_000, 3_200),
    ELITE(BaseTier.ELITE, 32_000_000, 12_800),
    ULTIMATE(BaseTier.ULTIMATE, 128_000_000, 51_200),
    CREATIVE(BaseTier.CREATIVE, Double.MAX_VALUE, Double.MAX_VALUE);

    private final BaseTier baseTier;
    private final double maxEnergy;
    private final double output;

    EnergyCubeTier(BaseTier baseTier, double maxEnergy, double output) {
        this.baseTier = baseTier;
        this.maxEnergy = maxEnergy;
        this.output = output;
    }

    @Override
    public BaseTier getBaseTier() {
        return baseTier;
    }

    public double getBaseMaxEnergy() {
        return maxEnergy;
    }

    /**
     * Returns the fixed base capacity, so no config setting can change it in this stub. In
     * Mekanism, this method reads the configured capacity for the tier.
     */
    public double getMaxEnergy() {
        return maxEnergy;
    }

    public double getBaseOutput() {
        return output;
    }
}
