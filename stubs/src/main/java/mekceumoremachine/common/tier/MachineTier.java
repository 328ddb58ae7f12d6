// Stand-in for MekCEu More Machine 1.12.2's mekceumoremachine.common.tier.MachineTier (outside code, served by no registry): only what the mod calls.
package mekceumoremachine.common.tier;

import mekanism.common.tier.BaseTier;

/** The tiers of MoreMachine's machines and how many processes each runs. */
public enum MachineTier {
    BASIC(BaseTier.BASIC, 2),
    ADVANCED(BaseTier.ADVANCED, 4),
    ELITE(BaseTier.ELITE, 6),
    ULTIMATE(BaseTier.ULTIMATE, 8);

    public final int processes;
    private final BaseTier baseTier;

    MachineTier(BaseTier baseTier, int processes) {
        this.baseTier = baseTier;
        this.processes = processes;
    }

    public BaseTier getBaseTier() {
        return baseTier;
    }
}
