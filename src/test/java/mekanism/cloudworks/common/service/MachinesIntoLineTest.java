/*
 * Drives the terminal's upload operations end to end through LineTerminal, which sends each Action
 * as the client would and returns the status the screen shows. Each test boots a fresh game, opens
 * the terminal for a new player and creates an empty line with CREATE, whose id the later
 * operations target. Results are read back through the player data manager and the player's
 * inventory. The three cases are accepted uploads, refused uploads that leave the items in place,
 * and an upload acknowledged after its items are gone, which is collected as a debt at the next
 * login.
 */
package mekanism.cloudworks.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.network.CloudworksNetwork.Operation;
import org.junit.jupiter.api.Test;

/** Machines from the player's inventory into a line (ADD_NODE, ADD_INVENTORY, MERGE_MACHINE). */
class MachinesIntoLineTest {

    @Test
    void heldAndInventoryMachinesBecomeNodes() throws Exception {
        StandInGame game = StandInGame.boot();
        LineTerminal terminal = new LineTerminal(game).open("Cid");
        // CREATE needs no line or node, and the new line is the player's only one, so
        // lines().get(0) finds it here and below.
        assertEquals("cloudworks.editor.saved", terminal.act(Operation.CREATE, null, null, ""));
        UUID line = terminal.lines().get(0).lineId();
        // Hotbar slots 1, 2 and 3 get stacks of 3, 2 and 5 machines; these counts are checked
        // below.
        game.run("select 1", "give machineblock 3 0", "select 2", "give machineblock 2 0", "select 3", "give machineblock 5 0");

        // ADD_NODE uploads the whole held stack as one node.
        game.run("select 1");
        assertEquals("cloudworks.editor.saved", terminal.act(Operation.ADD_NODE, line, null, ""));
        assertEquals(1, terminal.lines().get(0).machines().size());
        MachineNodeData node = terminal.lines().get(0).machines().get(0);
        // All 3 machines of the held slot-1 stack end up in a single node.
        assertEquals(3L, node.machineCount());
        // ADD_INVENTORY places slot 2's stack at (40, 60) as a second node.
        assertEquals("cloudworks.editor.saved", terminal.act(Operation.ADD_INVENTORY, line, null, "2,40,60"));
        assertEquals(2, terminal.lines().get(0).machines().size());
        MachineNodeData placed = terminal.lines().get(0).machines().get(1);
        // The second node takes slot 2's full stack of 2.
        assertEquals(2L, placed.machineCount());
        assertEquals(40, placed.x());
        // MERGE_MACHINE adds slot 3's five machines to the first node.
        assertEquals("cloudworks.editor.saved", terminal.act(Operation.MERGE_MACHINE, line, node.nodeId(), "3"));
        // 3 from the held stack plus 5 from slot 3 gives 8 in the first node.
        assertEquals(8L, terminal.lines().get(0).machines().get(0).machineCount());
        String inventory = game.run("inv");
        // None of the three uploaded stacks is left in the inventory.
        assertFalse(inventory.contains("machineblock"), inventory);
        assertTrue(game.run("gui").contains("2 nodes"));
    }

    @Test
    void refusedUploadsKeepTheItems() throws Exception {
        StandInGame game = StandInGame.boot();
        LineTerminal terminal = new LineTerminal(game).open("Dot");
        assertEquals("cloudworks.editor.saved", terminal.act(Operation.CREATE, null, null, ""));
        UUID line = terminal.lines().get(0).lineId();
        game.run("select 1", "give paper 4");
        // Paper is not a registered machine, so the upload is refused by name.
        assertEquals("cloudworks.error.machine_unregistered", terminal.act(Operation.ADD_INVENTORY, line, null, "1,0,0"));
        // Slot 5 was given nothing and gets the generic editor error.
        assertEquals("cloudworks.error.editor", terminal.act(Operation.ADD_INVENTORY, line, null, "5,0,0"));
        // A random line id matches no line of the player.
        assertEquals("cloudworks.error.not_found", terminal.act(Operation.ADD_NODE, UUID.randomUUID(), null, ""));
        assertTrue(terminal.lines().get(0).machines().isEmpty());
        // After all three refusals the paper is still in slot 1 with its full count of 4.
        assertTrue(game.run("inv").contains("slot 1: 4 x minecraft:paper"));
    }

    @Test
    void machinesGoneBeforeTheAcknowledgementBecomeADebtCollectedAtLogin() throws Exception {
        StandInGame game = StandInGame.boot();
        LineTerminal terminal = new LineTerminal(game).open("Eve");
        assertEquals("cloudworks.editor.saved", terminal.act(Operation.CREATE, null, null, ""));
        UUID line = terminal.lines().get(0).lineId();
        game.run("select 1", "give machineblock 4 0");
        String status;
        // While the owner is locked its line write cannot become durable, so the upload stays unacknowledged;
        // the player throws the machines on the ground in the meantime.
        synchronized (CloudworksPlayerDataManager.INSTANCE.ownerLock(terminal.owner())) {
            status = terminal.act(Operation.ADD_NODE, line, null, "");
            assertTrue(game.run("inv").contains("4 x mekanism:machineblock"), "items stay until the acknowledgement");
            game.run("drop");
        }
        // The status is checked only after the lock is released; the line still records all four
        // machines.
        assertEquals("cloudworks.editor.saved", status);
        assertEquals(4L, terminal.lines().get(0).machines().get(0).machineCount());
        // The ticks let the acknowledgement run once the lock is free, and pickup brings the
        // dropped machines back.
        game.run("tick 20", "pickup");
        assertTrue(game.run("inv").contains("4 x mekanism:machineblock"), "the acknowledgement found nothing to take");
        // Back with the machines: the debt is collected at the next login, once.
        game.run("logout", "login Eve");
        // The four machines owed are taken at this login.
        assertFalse(game.run("inv").contains("machineblock"));
        game.run("give machineblock 2 0", "logout", "login Eve");
        // A second login leaves the two new machines alone, so the debt was taken only once.
        assertTrue(game.run("inv").contains("2 x mekanism:machineblock"));
    }
}
