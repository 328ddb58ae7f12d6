// Stand-in for Mekanism 1.12.2's mekanism.common.MekanismBlocks (outside code, served by no registry): only what the mod calls.
package mekanism.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.common.block.BlockMekanismStandIn;
import mekanism.common.block.BlockQIODashboard;

import net.minecraft.block.Block;

/** Mekanism's blocks that the add-on names, as plain blocks under Mekanism's registry names. */
public final class MekanismBlocks {
    private static final List<Block> ALL = new ArrayList<>();

    /**
     * Each field is a BlockMekanismStandIn (the dashboard a BlockQIODashboard) under Mekanism's
     * registry name, not Mekanism's own block classes with their variants.
     */
    public static final Block BasicBlock = add(new BlockMekanismStandIn(Mekanism.MODID, "basicblock"));
    public static final Block BasicBlock2 = add(new BlockMekanismStandIn(Mekanism.MODID, "basicblock2"));
    public static final Block MachineBlock = add(new BlockMekanismStandIn(Mekanism.MODID, "machineblock"));
    public static final Block MachineBlock2 = add(new BlockMekanismStandIn(Mekanism.MODID, "machineblock2"));
    public static final Block MachineBlock3 = add(new BlockMekanismStandIn(Mekanism.MODID, "machineblock3"));
    public static final Block MachineBlock4 = add(new BlockMekanismStandIn(Mekanism.MODID, "machineblock4"));
    public static final Block EnergyCube = add(new BlockMekanismStandIn(Mekanism.MODID, "energycube"));
    public static final Block GasTank = add(new BlockMekanismStandIn(Mekanism.MODID, "gastank"));
    public static final Block QIO_IMPORTER = add(new BlockMekanismStandIn(Mekanism.MODID, "qio_importer"));
    public static final Block QIO_EXPORTER = add(new BlockMekanismStandIn(Mekanism.MODID, "qio_exporter"));
    public static final Block QIO_DASHBOARD = add(new BlockQIODashboard().setRegistryName(Mekanism.MODID, "qio_dashboard"));

    private MekanismBlocks() {
    }

    private static Block add(Block block) {
        ALL.add(block);
        return block;
    }

    public static List<Block> all() {
        return Collections.unmodifiableList(ALL);
    }
}
