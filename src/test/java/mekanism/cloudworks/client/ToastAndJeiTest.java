package mekanism.cloudworks.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.client.integration.CloudworksResourceJEIPlugin;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mezz.jei.StandInJei;
import mezz.jei.api.recipe.VanillaTypes;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J44: a Notice from the server becomes a drawn toast. J75: the JEI plugin feeds JEI's ingredients into the picker's catalogue. */
class ToastAndJeiTest {

    @Test
    void aNoticeFromTheServerShowsAToast() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Tess");
        CloudworksNetwork.CHANNEL.sendTo(new CloudworksNetwork.Notice(1, game.host.actor().func_110124_au(), "Tess", "Blue"), game.host.actor());
        game.run("tick 2");
        FontRenderer.DRAWN.clear();
        Minecraft.func_71410_x().func_193033_an().drawToasts(System.currentTimeMillis());
        List<String> drawn = new ArrayList<>(FontRenderer.DRAWN);
        assertTrue(drawn.stream().anyMatch(text -> text.contains("Blue")), drawn.toString());
    }

    @Test
    void jeiIngredientsReachTheResourcePicker() throws Exception {
        StandInGame game = StandInGame.boot();
        assertTrue(StandInJei.getPlugins().stream().anyMatch(plugin -> plugin instanceof CloudworksResourceJEIPlugin));
        StandInJei.INGREDIENTS.addIngredientsAtRuntime(VanillaTypes.ITEM, List.of(new ItemStack(Items.field_151121_aF).func_151001_c("Jei Sheet")));
        // the picker behind an input port's QIO filter tab (see PortScreensTest)
        game.run("login Ugo", "op Ugo", "/cloudworks enable Ugo true", "give cloud_input", "place 0 64 0", "tick 2");
        ((mekanism.cloudworks.common.tile.prefab.TileEntityCloudworksPort) game.host.actor().field_70170_p
              .func_175625_s(new net.minecraft.util.math.BlockPos(0, 64, 0))).getComponent()
              .addUpgrade(mekanism.cloudworks.common.upgrade.CloudworksPortUpgrades.QIO_DOWNLOAD);
        String picker = game.run("click 0 64 0", "tick 2", "gui click 110 133", "tick 3", "gui click 130 160", "tick 40",
              "gui click 200 85", "gui type jei sheet", "tick 2", "gui");
        assertTrue(picker.contains("text All: 1") && picker.contains("item 1 x minecraft:paper at 160,107"), picker);
    }
}
