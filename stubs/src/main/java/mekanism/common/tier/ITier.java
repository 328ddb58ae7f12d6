// Stand-in for Mekanism 1.12.2's mekanism.common.tier.ITier (outside code, served by no registry): only what the mod calls.
package mekanism.common.tier;

public interface ITier {
    BaseTier getBaseTier();
}
