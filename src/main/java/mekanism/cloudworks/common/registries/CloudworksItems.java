/*
 * Declares every Cloudworks item as a static final instance and registers them in a fixed order
 * through registerItems. Each item goes through init, which passes Cloudworks.tabCloudworks and
 * the name through chained calls and sets a cloudworks registry name. Six effect cards take the
 * registerEffectCard path, which first checks that they are ItemCloudworksCard instances.
 * SpeedModule and EnergyModule are plain Item instances. The two QIO upgrades share one class and
 * differ only by their CloudworksPortUpgrades constant. CloudworksBlocks reuses init for its item
 * blocks.
 */
package mekanism.cloudworks.common.registries;

import mekanism.cloudworks.common.Cloudworks;
import mekanism.cloudworks.common.item.ItemBiomeCard;
import mekanism.cloudworks.common.item.ItemCloudActivationCard;
import mekanism.cloudworks.common.item.ItemCloudworksQIOUpgrade;
import mekanism.cloudworks.common.item.ItemCloudworksTeamTerminal;
import mekanism.cloudworks.common.item.ItemCloudworksTerminal;
import mekanism.cloudworks.common.item.ItemDimensionCard;
import mekanism.cloudworks.common.item.ItemHeightSimulationCard;
import mekanism.cloudworks.common.item.ItemInfiniteResourceCard;
import mekanism.cloudworks.common.item.ItemLavaHeatSimulationCard;
import mekanism.cloudworks.common.item.ItemLineCapacityCard;
import mekanism.cloudworks.common.item.ItemLineExpansionCard;
import mekanism.cloudworks.common.item.ItemNodeExpansionCard;
import mekanism.cloudworks.common.item.ItemOfflineProcessingCard;
import mekanism.cloudworks.common.item.ItemOutputMultiplierCard;
import mekanism.cloudworks.common.item.ItemStructureCard;
import mekanism.cloudworks.common.item.ItemWarehouseCapacityCard;
import mekanism.cloudworks.common.item.ItemWeatherCard;
import mekanism.cloudworks.common.item.ItemWorkRateUpgradeCard;
import mekanism.cloudworks.common.item.prefab.ItemCloudworksCard;
import mekanism.cloudworks.common.upgrade.CloudworksPortUpgrades;

import net.minecraft.item.Item;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.registry.GameRegistry;
import net.minecraftforge.registries.IForgeRegistry;

@GameRegistry.ObjectHolder("cloudworks")
public class CloudworksItems {
  public static final Item PortableTerminal = new ItemCloudworksTerminal();
  public static final Item TeamTerminal = new ItemCloudworksTeamTerminal();
  public static final Item ActivationCard = new ItemCloudActivationCard();
  public static final Item OfflineProcessingCard = new ItemOfflineProcessingCard();
  public static final Item WorkRateUpgradeCard = new ItemWorkRateUpgradeCard();
  public static final Item OutputMultiplierCard = new ItemOutputMultiplierCard();
  public static final Item LineExpansionCard = new ItemLineExpansionCard();
  public static final Item NodeExpansionCard = new ItemNodeExpansionCard();
  public static final Item HeightSimulationCard = new ItemHeightSimulationCard();
  public static final Item LavaHeatSimulationCard = new ItemLavaHeatSimulationCard();
  public static final Item BiomeCard = new ItemBiomeCard();
  public static final Item DimensionCard = new ItemDimensionCard();
  public static final Item StructureCard = new ItemStructureCard();
  public static final Item WeatherCard = new ItemWeatherCard();
  public static final Item WarehouseCapacityCard = new ItemWarehouseCapacityCard();
  public static final Item LineCapacityCard = new ItemLineCapacityCard();
  public static final Item InfiniteResourceCard = new ItemInfiniteResourceCard();
  /**
   * Both QIO upgrades use the same class; the CloudworksPortUpgrades constant passed in is what
   * tells download from upload.
   */
  public static final Item QIODownloadUpgrade =
      new ItemCloudworksQIOUpgrade(CloudworksPortUpgrades.QIO_DOWNLOAD);
  public static final Item QIOUploadUpgrade =
      new ItemCloudworksQIOUpgrade(CloudworksPortUpgrades.QIO_UPLOAD);
  /**
   * Plain Item instances that receive only the tab, name and registry name that init applies.
   */
  public static final Item SpeedModule = new Item();
  public static final Item EnergyModule = new Item();

  /**
   * Registration stops at the first failure. If an effect card is not an ItemCloudworksCard,
   * registerEffectCard throws before registering it, and every item after it in this list is left
   * unregistered.
   */
  public static void registerItems(final IForgeRegistry<Item> registry) {
    registry.register(init(PortableTerminal, "portable_cloudworks_terminal"));
    registry.register(init(TeamTerminal, "team_cloudworks_terminal"));
    registry.register(init(ActivationCard, "cloud_activation_card"));
    // Six cards go through registerEffectCard: offline processing, work rate, output multiplier,
    // line expansion, node expansion and warehouse capacity. The biome, dimension, structure,
    // weather, height, lava heat, line capacity and infinite resource cards are registered
    // directly, without that type check.
    registerEffectCard(registry, OfflineProcessingCard, "cloud_offline_processing_card");
    registerEffectCard(registry, WorkRateUpgradeCard, "cloud_work_rate_upgrade_card");
    registerEffectCard(registry, OutputMultiplierCard, "cloud_output_multiplier_card");
    registerEffectCard(registry, LineExpansionCard, "cloud_line_expansion_card");
    registerEffectCard(registry, NodeExpansionCard, "cloud_node_expansion_card");
    registry.register(init(BiomeCard, "cloud_biome_card"));
    registry.register(init(DimensionCard, "cloud_dimension_card"));
    registry.register(init(StructureCard, "cloud_structure_card"));
    registry.register(init(WeatherCard, "cloud_weather_card"));
    registerEffectCard(registry, WarehouseCapacityCard, "cloud_warehouse_capacity_card");
    registry.register(init(HeightSimulationCard, "cloud_height_simulation_card"));
    registry.register(init(LavaHeatSimulationCard, "cloud_lava_heat_simulation_card"));
    registry.register(init(LineCapacityCard, "cloud_line_capacity_card"));
    registry.register(init(InfiniteResourceCard, "cloud_infinite_resource_card"));
    registry.register(init(QIODownloadUpgrade, "qio_download_upgrade"));
    registry.register(init(QIOUploadUpgrade, "qio_upload_upgrade"));
    registry.register(init(SpeedModule, "speed_module"));
    registry.register(init(EnergyModule, "energy_module"));
  }

  /**
   * Passes Cloudworks.tabCloudworks to func_77637_a and the name to func_77655_b, then sets the
   * registry name to cloudworks:name, so "speed_module" becomes cloudworks:speed_module. The item
   * returned by the chain is what gets registered.
   */
  public static Item init(Item item, String name) {
    return item.func_77637_a(Cloudworks.tabCloudworks).func_77655_b(name)
        .setRegistryName(new ResourceLocation("cloudworks", name));
  }

  /**
   * Guards the effect card list by type: a card that is not an ItemCloudworksCard throws
   * IllegalArgumentException. Replacing one of those fields with another Item class therefore
   * fails during registerItems.
   */
  private static void registerEffectCard(final IForgeRegistry<Item> registry,
      final Item card, final String name) {
    if (!(card instanceof ItemCloudworksCard)) {
      throw new IllegalArgumentException("Effect card must use the shared CloudworksCard implementation");
    }
    registry.register(init(card, name));
  }
}
