/*
 * Registers a Thermal Expansion heat sink as a Cloudworks area auxiliary node whose module
 * shortens recipe time in exchange for consuming coolant fluid. register builds the heat sink
 * item, creates a custom module type limited to auxiliary nodes with a ranged area, registers it,
 * then registers the node type that accepts TE machines and dynamos and exposes one fluid channel
 * port. The module's constructor snapshots TE coolant data into a map keyed by fluid descriptor.
 * onPreWork looks up the machine's cost resource in that map and returns either a neutral result
 * or a duration multiplier plus a per-tick fluid cost.
 */
package mekanism.cloudworks.common.integration.te;

import cofh.thermalexpansion.block.device.BlockDevice;
import cofh.thermalexpansion.init.TEBlocks;
import cofh.thermalexpansion.util.managers.device.CoolantManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.module.ICustomMachineModule;
import mekanism.cloudworks.api.module.IMachineModule;
import mekanism.cloudworks.api.module.MachineModuleSource;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.module.ModuleArea;
import mekanism.cloudworks.api.node.CloudworksAuxiliaryNodeType;
import mekanism.cloudworks.api.node.CloudworksPortDefinition;
import mekanism.cloudworks.api.work.PreWorkContext;
import mekanism.cloudworks.api.work.WorkContribution;
import mekanism.common.config.MekanismConfig;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
 * Thermal Expansion integration path:
 *
 * <p>Adds a Heat Sink area auxiliary node. Its module is generic Cloudworks data: consuming a
 * Thermal Expansion coolant fluid over QIO speeds up recipe progress.
 */
public final class CloudworksTeAuxiliaries {

    public static final ResourceLocation HEAT_SINK_ID = new ResourceLocation("thermalexpansion", "heat_sink");
    /**
     * Shared by the module area and the node type so both cover the same range.
     */
    private static final int RANGE = 13 * 12;
    /**
     * Read and written only inside the synchronized register, and set only after both
     * registrations have run.
     */
    private static boolean registered;

    private CloudworksTeAuxiliaries() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        Item device = Item.func_150898_a(TEBlocks.blockDevice);
        // The heat sink is chosen from the TE device block's item by its metadata.
        ItemStack heatSink = new ItemStack(device, 1, BlockDevice.Type.HEAT_SINK.getMetadata());
        MachineModuleType<HeatSinkModule> module = MachineModuleType.custom(HEAT_SINK_ID, 1,
                        "auxiliary.cloudworks.thermalexpansion.heat_sink",
                        new HeatSinkModule(MekanismConfig.current().general.FROM_RF.val()))
                .allowedSources(MachineModuleSource.AUXILIARY_NODE)
                .withArea(new ModuleArea(RANGE, 0.5, ModuleArea.MergeMode.INDEPENDENT, 0x303E1B50, 0xFFCF70FF));
        CloudworksAPI.registerMachineModule(module);
        CloudworksAPI.registerAuxiliaryNodeType(CloudworksAuxiliaryNodeType.area(HEAT_SINK_ID,
                "auxiliary.cloudworks.thermalexpansion.heat_sink", heatSink, RANGE, 6,
                CloudworksTeAuxiliaries::accepts, module, Collections.singletonList(
                        CloudworksPortDefinition.channel(QIOResourceCodecs.FLUID_STACK_ID.toString(), false, true, false))));
        registered = true;
    }

    /**
     * Null and empty stacks are rejected; otherwise the item is compared against the machine and
     * dynamo blocks with no check on metadata.
     */
    private static boolean accepts(ItemStack stack) {
        if (stack == null || stack.func_190926_b()) {
            return false;
        }
        Item machine = Item.func_150898_a(TEBlocks.blockMachine);
        Item dynamo = Item.func_150898_a(TEBlocks.blockDynamo);
        return stack.func_77973_b() == machine || stack.func_77973_b() == dynamo;
    }

    static final class HeatSinkModule implements ICustomMachineModule<HeatSinkModule> {

        // Per coolant: {coolant factor as a fraction, RF per 100 mB (at least 1)}
        private final Map<QIOResourceDescriptor, double[]> coolants;
        /**
         * Joules per RF, checked to be finite and positive so the cost division stays
         * well-defined.
         */
        private final double rfToJoules;

        HeatSinkModule(double rfToJoules) {
            if (!Double.isFinite(rfToJoules) || rfToJoules <= 0) {
                throw new IllegalArgumentException("Invalid RF conversion");
            }
            this.rfToJoules = rfToJoules;
            Map<QIOResourceDescriptor, double[]> values = new LinkedHashMap<>();
            // Fluids that the registry does not know are skipped, and the LinkedHashMap keeps the
            // manager's order. The factor becomes a fraction, and the RF value is clamped to at
            // least 1 so the cost never divides by zero.
            for (String name : CoolantManager.getCoolantFluids()) {
                Fluid fluid = FluidRegistry.getFluid(name);
                if (fluid == null) {
                    continue;
                }
                values.put(QIOResourceCodecs.fluid(new FluidStack(fluid, 1)),
                        new double[] {CoolantManager.getCoolantFactor(fluid) / 100.0,
                                Math.max(1, CoolantManager.getCoolantRF100mB(fluid))});
            }
            coolants = Collections.unmodifiableMap(values);
        }

        @Override
        public WorkContribution onPreWork(IMachineModule<HeatSinkModule> module, PreWorkContext context) {
            // Any cost resource that is not a known coolant gets a neutral contribution.
            double[] coolant = coolants.get(context.costResource());
            if (coolant == null) {
                return WorkContribution.neutral();
            }
            double chance = coolant[0];
            // Example: factor 50 gives chance 0.5, with 100 J base per tick, 2.5 J per RF and 1000
            // RF per 100 mB. The cost is 0.5·5·100/2.5·100/1000 = 10 per base tick, and the
            // duration multiplier is 1/1.5 ≈ 0.67.
            double cost = chance * 5.0 * context.baseEnergyPerTick() / rfToJoules * 100.0 / coolant[1];
            return WorkContribution.builder()
                    .durationMultiplier(1.0 / (1.0 + chance))
                    .cost(new WorkContribution.ResourceCost(context.costResource(), cost,
                            WorkContribution.ResourceCost.Unit.PER_BASE_MACHINE_TICK))
                    .build();
        }
    }
}
