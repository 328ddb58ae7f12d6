// Stand-in for MekCEu More Machine 1.12.2's mekceumoremachine.common.config.MoreMachineConfig (outside code, served by no registry): only what the mod calls.
package mekceumoremachine.common.config;

import mekanism.common.config.BaseConfig;
import mekanism.common.config.options.DoubleOption;
import mekanism.common.config.options.IntOption;

public class MoreMachineConfig {
    private static final MoreMachineConfig LOCAL = new MoreMachineConfig();

    public final MachineConfig config = new MachineConfig();

    public static MoreMachineConfig current() {
        return LOCAL;
    }

    public static class MachineConfig extends BaseConfig {
        public final DoubleOption VoidMineralGeneratorEnergyUsage = new DoubleOption(this, "VoidMineralGeneratorEnergyUsage", 10000D, "");
        public final DoubleOption VoidMineralGeneratorEnergyStorge = new DoubleOption(this, "VoidMineralGeneratorEnergyStorge", 1000000D, "");
        public final IntOption VoidMineralGeneratorTick = new IntOption(this, "VoidMineralGeneratorTick", 200, "");
        public final DoubleOption ReplicatorItemStackEnergyUsage = new DoubleOption(this, "ReplicatorItemStackEnergyUsage", 100000D, "");
        public final DoubleOption ReplicatorItemStackEnergyStorge = new DoubleOption(this, "ReplicatorItemStackEnergyStorge", 10000000D, "");
        public final DoubleOption ReplicatorGasesEnergyUsage = new DoubleOption(this, "ReplicatorGasesEnergyUsage", 100000D, "");
        public final DoubleOption ReplicatorGasesEnergyStorge = new DoubleOption(this, "ReplicatorGasesEnergyStorge", 10000000D, "");
        public final DoubleOption ReplicatorFluidStackEnergyUsage = new DoubleOption(this, "ReplicatorFluidStackEnergyUsage", 100000D, "");
        public final DoubleOption ReplicatorFluidStackEnergyStorge = new DoubleOption(this, "ReplicatorFluidStackEnergyStorge", 10000000D, "");

        @Override
        public String getCategory() {
            return "moremachine";
        }
    }
}
