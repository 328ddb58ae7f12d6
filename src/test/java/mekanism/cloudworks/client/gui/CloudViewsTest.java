package mekanism.cloudworks.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork.Operation;
import mekanism.cloudworks.common.runtime.TestLines;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import standin.Host;

/**
 * The warehouses, recycle bin and status tabs of the terminal (tabs at x 5, y 102/128/154). The bin is filled
 * as a player fills it: a line's machine node takes paper from the receiving warehouse, then its cache is cleared.
 * Warehouses window at 46,22 (first stacks drawn at 55 / 162 / 269, y 49); recycle window at 91,22 (mode 99,137, confirm 216,137).
 */
class CloudViewsTest {

    static final CloudworksPlayerDataManager MANAGER = CloudworksPlayerDataManager.INSTANCE;

    static StandInGame boot() throws Exception {
        return StandInGame.boot(List.of(), List.of(), List.of("recipe enrichment_chamber paper biofuel 1 2"));
    }

    /** Uploads paper for the line's node to take, then clears the node's cache from the open terminal. */
    static void clearedCache(StandInGame game, UUID owner, UUID line, long paper) throws Exception {
        TestLines.upload(owner, "paper", paper);
        game.run("tick 20");
        ((ContainerCloudworks) Minecraft.func_71410_x().field_71439_g.field_71070_bA).sendNodeAction(Operation.CLEAR_NODE_CACHE,
              line, MANAGER.ownedLine(owner, line).machines().get(0).nodeId());
        game.run("tick 5");
    }

    @Test
    void theSideTabsShowTheCloudsWarehousesBinAndStatus() throws Exception {
        StandInGame game = boot();
        game.run("login Kit", "op Kit", "/cloudworks enable Kit true");
        UUID kit = game.host.actor().func_110124_au();
        UUID line = TestLines.line(game, "0", "paper");
        game.run("select 1", "give cloud_work_rate_upgrade_card", "use", "give portable_cloudworks_terminal", "use", "tick 5");
        String out = game.run("gui click 5 154", "tick 3", "gui");
        assertTrue(out.contains("Work rate: 2") && out.contains("Lines (total / unlocked / maximum): 1 / 1 / 64"), out);
        // an empty bin offers neither moving nor clearing (the screen opened again: side windows overlap)
        out = game.run("gui close", "use", "tick 5", "gui click 5 128", "tick 3", "gui");
        assertTrue(out.contains("button Move to Transfer at 99,137 113x18 (inactive)") && out.contains("button Confirm at 216,137 113x18 (inactive)"), out);

        // The node's ten paper go into the bin; Confirm moves them to the transfer warehouse
        clearedCache(game, kit, line, 10);
        out = game.run("gui");
        assertTrue(out.contains("item 1 x minecraft:paper at 100,43") && out.contains("text 10") && out.contains("button Confirm at 216,137 113x18\n"), out);
        game.run("gui click 220 145", "tick 5");
        assertEquals(10, MANAGER.loadIfExists(kit).transfer().amount(QIOResourceCodecs.item(Host.item("paper"))));
        assertTrue(game.run("gui").contains("button Confirm at 216,137 113x18 (inactive)"));
        // next the sending warehouse (the mode button cycles transfer -> sending -> clear)
        clearedCache(game, kit, line, 7);
        game.run("gui click 105 145", "gui click 220 145", "tick 5");
        assertEquals(7, MANAGER.loadIfExists(kit).sending().amount(QIOResourceCodecs.item(Host.item("paper"))));
        // clearing takes a second click
        clearedCache(game, kit, line, 3);
        out = game.run("gui click 105 145", "gui click 220 145", "tick 5", "gui");
        assertTrue(out.contains("button Click again to confirm at 216,137") && out.contains("item 1 x minecraft:paper at 100,43"), out);
        out = game.run("gui click 220 145", "tick 5", "gui");
        assertTrue(!out.contains("minecraft:paper") && MANAGER.guiSource(kit).recycle().typeCount() == 0, out);

        // Receiving (an API upload nothing takes), transfer and sending, read-only
        TestLines.upload(kit, "biofuel", 5);
        out = game.run("gui click 5 102", "tick 3", "gui");
        assertTrue(out.contains("item 1 x mekanism:biofuel at 55,49") && out.contains("item 1 x minecraft:paper at 162,49")
              && out.contains("item 1 x minecraft:paper at 269,49") && out.contains("text 5\n  text 10\n  text 7\n"), out);
        // clicking a shown stack takes nothing out
        game.run("gui click 165 52", "gui click 165 52 1", "tick 3");
        assertEquals(10, MANAGER.loadIfExists(kit).transfer().amount(QIOResourceCodecs.item(Host.item("paper"))));
        assertTrue(!game.run("inv").contains("paper"));
    }
}
