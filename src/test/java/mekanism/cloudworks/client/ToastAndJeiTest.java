package mekanism.cloudworks.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.client.integration.CloudworksResourceJEIPlugin;
import mezz.jei.StandInJei;
import mezz.jei.api.recipe.VanillaTypes;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J44: a dissolved team's member is shown the toast. J75: the JEI plugin feeds JEI's ingredients into the picker's catalogue. */
class ToastAndJeiTest {

    @Test
    void aMemberSeesTheDissolvedTeamToastWhenTheClientPlaysThem() throws Exception {
        StandInGame game = StandInGame.boot();
        // Tess founds an open team at the team terminal, Uma joins it, Tess dissolves it in the team window (two clicks)
        game.run("login Tess", "give team_cloudworks_terminal", "use", "tick 2", "gui click 260 130", "gui click 260 195", "tick 2",
              "gui close", "login Uma", "give team_cloudworks_terminal", "use", "tick 2", "gui click 60 85", "tick 2", "gui close");
        game.run("as Tess", "use", "tick 2", "gui click 410 25", "tick 2", "gui click 120 60", "tick 2", "gui click 150 150", "tick 1",
              "gui click 150 150", "tick 2");
        String seen = game.run("as Uma", "tick 1");
        assertTrue(seen.contains("toast Cloud Team | Team Tess's Cloudworks was dissolved by Tess."), seen);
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
