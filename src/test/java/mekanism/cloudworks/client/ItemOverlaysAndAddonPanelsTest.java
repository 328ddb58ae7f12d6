package mekanism.cloudworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import example.addon.ExampleAddon;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.transfer.CloudworksTransferRequest;
import mekanism.cloudworks.common.registries.CloudworksItems;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Item overlays in the terminal's warehouse view, and the example add-on's node panel in the line editor. */
class ItemOverlaysAndAddonPanelsTest {

    static StandInGame game;

    @BeforeAll
    static void boot() throws Exception {
        game = StandInGame.boot(List.of(), List.of("example.addon.ExampleAddon"));
    }

    private static void upload(UUID owner, ItemStack stack) throws Exception {
        assertTrue(CloudworksAPI.transfer(owner, owner, CloudworksTransferRequest.uploadResource(QIOResourceCodecs.item(stack), 1))
              .toCompletableFuture().get().accepted());
    }

    @Test
    void sneakShowsTheCardsResourceAndTheTeamTerminalGetsItsBadge() throws Exception {
        game.run("login Ola", "op Ola", "/cloudworks enable Ola true");
        UUID ola = game.host.actor().func_110124_au();
        ItemStack card = new ItemStack(CloudworksItems.InfiniteResourceCard);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("Resources", "item:minecraft:fish");
        card.func_77982_d(tag);
        upload(ola, card);
        upload(ola, new ItemStack(CloudworksItems.TeamTerminal));
        String plain = game.run("give portable_cloudworks_terminal", "use", "tick 5", "gui click 5 102", "tick 3", "gui");
        assertTrue(plain.contains("x cloudworks:cloud_infinite_resource_card at") && !plain.contains("minecraft:fish"), plain);
        assertTrue(plain.contains("overlay of cloudworks:team_cloudworks_terminal"), plain);
        String sneaking = game.run("gui hold lshift", "gui");
        assertTrue(sneaking.contains("1 x minecraft:fish at") && !sneaking.contains("cloud_infinite_resource_card at"), sneaking);
        game.run("gui hold lshift false", "gui close");
    }

    @Test
    void theAddonPanelInstallsItsUpgradeOnTheWidgetPressNode() throws Exception {
        // two of the example's overclock modules into the cloud's pool (the upgrade window's slot 3), then a widget press
        // and an overclock beacon into the machine cache (its upload slot)
        game.run("login Pia", "op Pia", "/cloudworks enable Pia true", "give portable_cloudworks_terminal",
              "give cloudworks_example_addon:widget_press", "give cloudworks_example_addon:overclock_beacon", "select 6",
              "give cloudworks_example_addon:overclock_module 2", "select 0", "use", "tick 5", "gui click 5 76", "tick 3",
              "gui click 400 25", "gui click 373 106", "gui click 150 25", "gui click 259 48", "tick 3", "gui close", "use", "tick 5",
              "gui click 5 25", "tick 2");
        for (int slot = 0; slot < 2; slot++) {
            game.run("gui click 400 25", "gui click " + (283 + slot * 18) + " 106", "gui click 115 169", "tick 2", "gui click 170 170", "tick 5");
        }
        UUID pia = game.host.actor().func_110124_au();
        // a new line: the press from the palette, moved right; the beacon from the Support page draws the example's area
        String placed = game.run("gui close", "use", "tick 3", "gui click 320 40", "tick 5", "gui click 10 140", "tick 2",
              "gui click 310 88", "tick 1", "gui click 350 200", "tick 1", "gui key ESCAPE", "tick 1", "gui drag 200 100 360 100", "tick 1",
              "gui click 100 200", "tick 1", "gui click 10 140", "tick 1", "gui click 280 116", "tick 1", "gui click 310 88", "tick 1",
              "gui click 350 200", "tick 1", "gui key ESCAPE", "tick 1", "gui");
        assertTrue(placed.contains("text Overclock Beacon") && placed.contains("quads 4 vertices #3300FF00"), placed);
        // double-click the press: the add-on's panel replaces the machine window (and requests the catalog)
        String panel = game.run("gui click 340 124", "gui click 340 124", "tick 2", "gui");
        assertTrue(panel.contains("window GuiWindow at 40,40 120x44") && panel.contains("button Overclock at 50,56"), panel);
        // the panel's button installs one overclock module (of the two in the pool) on the node; saved, the line backs it
        game.run("gui click 100 65", "tick 1", "gui key ESCAPE", "tick 1", "gui click 320 10", "tick 5");
        var line = CloudworksPlayerDataManager.INSTANCE.lines(pia).get(0);
        assertEquals(1L, line.machines().get(0).customUpgrades().count(ExampleAddon.OVERCLOCK));
        assertEquals(1L, CloudworksPlayerDataManager.INSTANCE.loadIfExists(pia).customUpgradePool().count(ExampleAddon.OVERCLOCK));
    }
}
