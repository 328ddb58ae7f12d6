// Stand-in for MekCEu More Machine 1.12.2's mekceumoremachine.common.block.states.BlockStateTierOrganicFarm (outside code, served by no registry): only what the mod calls.
package mekceumoremachine.common.block.states;

import java.util.ArrayList;
import java.util.List;

import mekceumoremachine.common.registries.MEKCeuMoreMachineBlocks;
import mekceumoremachine.common.tier.MachineTier;

import net.minecraft.item.ItemStack;

public final class BlockStateTierOrganicFarm {
    private BlockStateTierOrganicFarm() {
    }

    /** One tier of the machine: metadata and tier. */
    public enum MachineType {
        BASIC(MachineTier.BASIC),
        ADVANCED(MachineTier.ADVANCED),
        ELITE(MachineTier.ELITE),
        ULTIMATE(MachineTier.ULTIMATE);

        public final MachineTier tier;

        MachineType(MachineTier tier) {
            this.tier = tier;
        }

        public static List<MachineType> getValidMachines() {
            List<MachineType> list = new ArrayList<>();
            for (MachineType type : values()) {
                list.add(type);
            }
            return list;
        }

        public ItemStack getStack() {
            return new ItemStack(MEKCeuMoreMachineBlocks.TierOrganicFarm, 1, ordinal());
        }
    }
}
