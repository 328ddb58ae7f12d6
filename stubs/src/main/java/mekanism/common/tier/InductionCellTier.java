// Stand-in for Mekanism 1.12.2's mekanism.common.tier.InductionCellTier (outside code, served by no registry): only what the mod calls.
package mekanism.common.tier;

public enum InductionCellTier implements ITier {
    BASIC(BaseTier.BASIC, 1E9),
    ADVANCED(BaseTier.ADVANCED, 8E9),
    ELITE(BaseTier.ELITE, 64E9),
    ULTIMATE(BaseTier.ULTIMATE, 512E9);

    private final BaseTier baseTier;
    private final double maxEnergy;

    InductionCellTier(BaseTier baseTier, double maxEnergy) {
        this.baseTier = baseTier;
        this.maxEnergy = maxEnergy;
    }

    @Override
    public BaseTier getBaseTier() {
        return baseTier;
    }

    public double getBaseMaxEnergy() {
        return maxEnergy;
    }

    public double getMaxEnergy() {
        return maxEnergy;
    }
}
