/*
 * Creates the six Cloudworks blocks once as static instances and registers them in two passes.
 * registerBlocks names and registers each block, and registerItemBlocks wraps those same instances
 * in item blocks under matching names. The item blocks are built from the current field values. If
 * a field were reassigned between the two calls, its item would wrap a block that was never
 * registered.
 */
package mekanism.cloudworks.common.registries;

import mekanism.cloudworks.common.Cloudworks;
import mekanism.cloudworks.common.block.BlockCloudInput;
import mekanism.cloudworks.common.block.BlockCloudOutput;
import mekanism.cloudworks.common.block.BlockCloudTeamInput;
import mekanism.cloudworks.common.block.BlockCloudTeamOutput;
import mekanism.cloudworks.common.block.BlockCloudworksDashboard;
import mekanism.cloudworks.common.block.BlockCloudworksTeamRecovery;
import mekanism.cloudworks.common.item.itemBlock.ItemBlockCloudInput;
import mekanism.cloudworks.common.item.itemBlock.ItemBlockCloudOutput;
import mekanism.cloudworks.common.item.itemBlock.ItemBlockCloudworksDashboard;
import mekanism.cloudworks.common.item.itemBlock.ItemBlockCloudworksPort;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.registry.GameRegistry;
import net.minecraftforge.registries.IForgeRegistry;

@GameRegistry.ObjectHolder("cloudworks")
public class CloudworksBlocks {
  public static Block Dashboard = new BlockCloudworksDashboard();
  public static Block CloudInput = new BlockCloudInput();
  public static Block CloudOutput = new BlockCloudOutput();
  public static Block TeamCloudInput = new BlockCloudTeamInput();
  public static Block TeamCloudOutput = new BlockCloudTeamOutput();
  public static Block TeamRecovery = new BlockCloudworksTeamRecovery();

  public static void registerBlocks(final IForgeRegistry<Block> registry) {
    registry.register(init(Dashboard, "cloudworks_dashboard"));
    registry.register(init(CloudInput, "cloud_input"));
    registry.register(init(CloudOutput, "cloud_output"));
    registry.register(init(TeamCloudInput, "team_cloud_input"));
    registry.register(init(TeamCloudOutput, "team_cloud_output"));
    registry.register(init(TeamRecovery, "team_cloudworks_recovery"));
  }

  /**
   * Each name here matches the one its block received in registerBlocks. The team input and output
   * reuse the ItemBlockCloudInput and ItemBlockCloudOutput classes, and the recovery block uses
   * ItemBlockCloudworksPort.
   */
  public static void registerItemBlocks(final IForgeRegistry<Item> registry) {
    registry.register(CloudworksItems.init(
        new ItemBlockCloudworksDashboard(Dashboard), "cloudworks_dashboard"));
    registry.register(CloudworksItems.init(
        new ItemBlockCloudInput(CloudInput), "cloud_input"));
    registry.register(CloudworksItems.init(new ItemBlockCloudOutput(CloudOutput), "cloud_output"));
    registry.register(CloudworksItems.init(
        new ItemBlockCloudInput(TeamCloudInput), "team_cloud_input"));
    registry.register(CloudworksItems.init(new ItemBlockCloudOutput(TeamCloudOutput), "team_cloud_output"));
    registry.register(CloudworksItems.init(
        new ItemBlockCloudworksPort(TeamRecovery), "team_cloudworks_recovery"));
  }

  /**
   * Passes Cloudworks.tabCloudworks to func_149647_a and the name to func_149663_c, then sets the
   * registry name to cloudworks:name, so "cloud_input" becomes cloudworks:cloud_input. The block
   * returned by the chain is what gets registered.
   */
  public static Block init(Block block, String name) {
    return block.func_149647_a(Cloudworks.tabCloudworks).func_149663_c(name)
        .setRegistryName(new ResourceLocation("cloudworks", name));
  }
}
