package mekanism.cloudworks.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.common.item.prefab.ItemCloudworksCard;
import mekanism.cloudworks.common.registries.CloudworksItems;
import mekanism.cloudworks.common.tile.TileEntityCloudInput;
import mekanism.common.Mekanism;
import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.registry.GameRegistry;
import org.junit.jupiter.api.Test;

/** Boot and freeze, and the blocks, items and models, through the start's boot. */
class CloudworksBootTest {

    @Test
    void bootLoadsConfigAndFreezesRegistries() throws Exception {
        StandInGame game = StandInGame.boot();
        File config = new File(game.dir, "config");
        assertTrue(new File(config, "cloudworks.cfg").isFile());
        assertTrue(new File(config, "cloudworks-infinite-resource-cards.cfg").isFile());
        // Cloudworks must be the last entry of Mekanism.modulesLoaded, so no module was added
        // after it.
        assertSame(Cloudworks.instance, Mekanism.modulesLoaded.get(Mekanism.modulesLoaded.size() - 1));
        assertEquals(TileEntityCloudInput.class, GameRegistry.getTileEntityClass(new ResourceLocation("cloudworks", "cloud_input")));
        // Boot freezes the API, so any registration from here on is refused with
        // IllegalStateException.
        assertFalse(CloudworksAPI.registrationOpen());
        assertFalse(CloudworksAPI.machineInfos().isEmpty());
        assertThrows(IllegalStateException.class, () -> CloudworksAPI.registerMachineModule(MachineModuleType.speed()));
    }

    @Test
    void blocksAndItemsAreRegisteredUnderTheModId() throws Exception {
        StandInGame.boot();
        long items = 0;
        // Walks every registered item and counts only those whose registry name gives "cloudworks"
        // from func_110624_b; other mods' items are ignored.
        for (Item item : Item.field_150901_e) {
            if ("cloudworks".equals(item.getRegistryName().func_110624_b())) {
                items++;
            }
        }
        long blocks = 0;
        for (Block block : Block.field_149771_c) {
            if ("cloudworks".equals(block.getRegistryName().func_110624_b())) {
                blocks++;
            }
        }
        // Exact counts, so adding or removing any Cloudworks item or block means updating these
        // numbers.
        assertEquals(21 + 6, items);
        assertEquals(6, blocks);
        assertTrue(CloudworksItems.WorkRateUpgradeCard instanceof ItemCloudworksCard);
        assertEquals("item.cloud_activation_card", CloudworksItems.ActivationCard.func_77658_a());
    }
}
