package mekanism.cloudworks.client.gui.line;

import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.api.module.ModuleArea;
import mekanism.cloudworks.common.service.CloudworksNodeEnvironment;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetypes;
import org.junit.jupiter.api.Test;

/**
 * A nether heat source placed on the canvas draws its module's area (fill, then border) through
 * CloudworksAreaRenderer, until it is switched off; the host prints each Tessellator batch as a "quads" line with its
 * vertex count and colour.
 */
class AreaOverlayTest {

    @Test
    void aPlacedNetherHeatSourceDrawsItsAreaOnTheCanvas() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Uma", "op Uma", "/cloudworks enable Uma true");
        // what the nether environment card does: the cloud may then hold one nether heat source
        assertTrue(CloudworksPlayerDataManager.INSTANCE.unlockNetherEnvironment(game.host.actor().func_110124_au()));
        ModuleArea area = CloudworksNodeEnvironment.environmentModule(CloudworksSpecialNodeArchetypes.NETHER_HEAT_SOURCE.toString()).area();
        String fill = String.format("vertices #%08X", area.fillArgb());
        String border = String.format("vertices #%08X", area.borderArgb());
        // a new line, the palette's special page (280,88): the source is its one entry
        String empty = game.run("give portable_cloudworks_terminal", "use", "tick 5", "gui click 320 40", "tick 5", "gui click 10 140",
              "tick 2", "gui click 280 88", "tick 1", "gui");
        assertTrue(empty.contains("item 1 x cloudworks:cloud_dimension_card at 304,83") && !empty.contains(fill), empty);
        String placed = game.run("gui click 310 88", "tick 1", "gui click 350 200", "tick 1", "gui key ESCAPE", "tick 1", "gui");
        assertTrue(placed.contains("text Nether Heat Source") && placed.contains("quads 4 " + fill) && placed.contains(border), placed);
        // its window's Toggle Node switches the source off: an inactive source draws no area
        String off = game.run("gui click 225 124", "gui click 225 124", "tick 2", "gui click 100 135", "tick 1", "gui key ESCAPE", "tick 1", "gui");
        assertTrue(off.contains("text Nether Heat Source") && !off.contains(fill) && !off.contains(border), off);
    }
}
