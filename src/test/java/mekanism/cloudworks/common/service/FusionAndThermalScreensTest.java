package mekanism.cloudworks.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.runtime.TestLines;
import net.minecraft.item.ItemStack;
import standin.Host;
import org.junit.jupiter.api.Test;

/**
 * The line editor's fusion settings window, node cache window and thermal screen, opened from the
 * start on Mekanism Generators' fusion controller. A placed node sits at the canvas centre, 225,124; the controller's
 * machine window has Fusion Settings at 43,303, whose field sits at 53,89 and Apply at 168,89.
 */
class FusionAndThermalScreensTest {

    static StandInGame boot() throws Exception {
        return StandInGame.boot(List.of("mekanismgenerators"), List.of(), List.of("recipe fusion_cooling water steam 1 1"));
    }

    @Test
    void fusionSettingsStoreAnEvenInjectionRate() throws Exception {
        StandInGame game = boot();
        LineEditor editor = new LineEditor(game).open("Fia", "mekanismgenerators:reactor 1 0").place(0, 0);
        game.run("gui click 225 124", "gui click 225 124", "tick 2", "gui click 100 308", "tick 2");
        String window = game.run("gui");
        assertTrue(window.contains("window GuiLineFusionSettingsWindow") && window.contains("field \"2\" at 53,89"), window);
        // an odd rate is refused (Apply stays inactive), an even one is stored and closes the window
        game.run("gui click 100 95", "gui key BACK", "gui type 7", "tick 1");
        assertTrue(game.run("gui").contains("button Apply at 168,89 79x18 (inactive)"));
        game.run("gui key BACK", "gui type 10", "tick 1", "gui click 200 95", "tick 2");
        assertFalse(game.run("gui").contains("GuiLineFusionSettingsWindow"));
        game.run("gui key ESCAPE");
        editor.save();
        assertEquals(10, editor.line().machines().get(0).fusionInjectionRate());
    }

    @Test
    void observerDoubleClickShowsTheNodeCacheAndTheThermalScreen() throws Exception {
        StandInGame game = boot();
        game.run("login Obi", "op Obi", "/cloudworks enable Obi true");
        // a running controller line (the editor's commit path), opened from its row in observer mode
        TestLines.line(game, new ItemStack(Host.item("mekanismgenerators:reactor")), null, null, null);
        game.run("give portable_cloudworks_terminal", "select 1", "use", "tick 3", "gui click 100 65", "gui click 100 65");
        new LineTerminal(game).tickUntilShown("text x1 Waiting for fuel");
        String window = game.run("gui click 225 124", "gui click 225 124", "tick 5", "gui");
        // the cache window, and in it the thermal screen reading the live node's heat (ambient 300, nothing burning)
        assertTrue(window.contains("window GuiLineNodeCacheWindow") && window.contains("text Node Cache"), window);
        assertTrue(window.contains("text Temperature: 300.00\n  text Stored heat: 300.00\n"
              + "  text Produced 0.00, consumed 0.00, lost 0.00"), window);
        assertFalse(game.run("gui key ESCAPE", "gui").contains("GuiLineNodeCacheWindow"));
    }
}
