// Stand-in for Mekanism 1.12.2's mekanism.common.tier.FactoryTier (outside code, served by no registry): only what the mod calls.
package mekanism.common.tier;

public enum FactoryTier implements ITier {
    BASIC(BaseTier.BASIC, 3),
    ADVANCED(BaseTier.ADVANCED, 5),
    ELITE(BaseTier.ELITE, 7),
    ULTIMATE(BaseTier.ULTIMATE, 9);

    public final int processes;
    private final BaseTier baseTier;

    FactoryTier(BaseTier baseTier, int processes) {
        this.baseTier = baseTier;
        this.processes = processes;
    }

    @Override
    public BaseTier getBaseTier() {
        return baseTier;
    }
}
