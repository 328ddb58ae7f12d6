/*
 * Places an input port, fits it with a QIO download upgrade and opens its GUI. It then works the
 * items window, the frequency tab and the filter tab, checking both the screen text and the port's
 * live state.
 */
package mekanism.cloudworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.tile.prefab.TileEntityCloudworksPort;
import net.minecraft.util.math.BlockPos;
import org.junit.jupiter.api.Test;

/**
 * GUI 1 with a QIO upgrade: the frequency tab (99,99) sets a frequency by name, the filter tab (99,127) adds a
 * filter through the resource picker; the item summary slot (235,63) opens the port items window.
 */
class PortScreensTest {

    @Test
    void inputPortQioTabsSetTheFrequencyAndAFilter() throws Exception {
        StandInGame game = StandInGame.boot();
        // The sneaking click on the port fits the held upgrade, and the plain click opens the GUI.
        game.run("login Alex", "op Alex", "/cloudworks enable Alex true", "give cloud_input", "place 0 64 0", "tick 2",
              "give qio_download_upgrade", "sneak true", "click 0 64 0", "sneak false", "click 0 64 0", "tick 2");
        // The port is read once from the world, and the assertions below see its state as the GUI
        // changes it.
        TileEntityCloudworksPort port = (TileEntityCloudworksPort) game.host.actor().field_70170_p.func_175625_s(new BlockPos(0, 64, 0));
        assertTrue(game.run("gui click 240 68", "tick 2", "gui").contains("window GuiPortItemsWindow"));

        String frequency = game.run("gui key ESCAPE", "gui click 110 105", "tick 2", "gui click 150 155", "gui type store",
              "gui click 250 155", "tick 3", "gui");
        assertTrue(frequency.contains("window GuiQIOFrequencySelectWindow") && frequency.contains("text Frequency: store"), frequency);
        // The typed name reaches the tile itself, not just the window text.
        assertEquals("store", port.getQIOFrequency().getName());

        String picker = game.run("gui key ESCAPE", "gui click 110 133", "tick 3", "gui click 130 160", "tick 5",
              "gui click 200 85", "gui type fish", "tick 2", "gui");
        assertTrue(picker.contains("window GuiCloudPortQIOFilterWindow") && picker.contains("item 1 x minecraft:fish at 160,107"), picker);
        game.run("gui click 165 112", "tick 3");
        // Clicking the single search hit adds exactly one filter.
        assertEquals(1, port.getQIOFilters().size());
        assertTrue(port.getQIOFilters().get(0).getPayload().toString().contains("minecraft:fish"));
    }
}
