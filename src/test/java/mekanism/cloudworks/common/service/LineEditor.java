package mekanism.cloudworks.common.service;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.data.ProductionLineData;

/**
 * The line editor as a player reaches it: machines uploaded into the cache (the cache window), a new line (it opens in edit
 * mode), nodes placed from the palette. An empty line's first node sits at the canvas centre: its card spans 159..291
 * by 84..?, the first input port at 159,131 and the first output port at 291,131 (ports 12 apart).
 */
final class LineEditor {

    private final StandInGame game;
    final LineTerminal terminal;

    LineEditor(StandInGame game) {
        this.game = game;
        this.terminal = new LineTerminal(game);
    }

    /**
     * NAME logs in, puts each "ITEM COUNT META" of MACHINES into the cache (hotbar slots 1, 2, ...) and creates a line;
     * the editor is open in edit mode.
     */
    LineEditor open(String name, String... machines) {
        game.run("login " + name, "op " + name, "/cloudworks enable " + name + " true", "give portable_cloudworks_terminal");
        for (String machine : machines) {
            game.run("give " + machine);
        }
        game.run("use", "tick 5", "gui click 5 25", "tick 2");
        for (int slot = 0; slot < machines.length; slot++) {
            game.run("gui click 400 25", "gui click " + (283 + slot * 18) + " 106", "gui click 115 169", "tick 2",
                  "gui click 170 170", "tick 5");
        }
        game.run("gui close", "use", "tick 3", "gui click 320 40");
        terminal.tickUntilShown("button Save");
        return this;
    }

    /** Opens the palette on PAGE (0 machines, 1 channels, 2 special, 3 support), places its SLOT-th entry, closes it. */
    LineEditor place(int page, int slot) {
        game.run("gui click 10 140", "tick 1", "gui click 280 " + (32 + page * 28), "tick 1",
              "gui click " + (310 + slot * 18) + " 88", "tick 1", "gui click 350 200", "tick 1", "gui key ESCAPE", "tick 1");
        return this;
    }

    /** Save (COMMIT), then ticks until the screen is back in observer mode. */
    String save() {
        game.run("gui click 320 10");
        return terminal.tickUntilShown("button [Edit line]");
    }

    /** The edit icon (BEGIN), then ticks until the session is open. */
    String edit() {
        terminal.tickUntilShown("button [Edit line] at 404,5 18x18\n");
        game.run("gui click 410 10");
        return terminal.tickUntilShown("button Save");
    }

    ProductionLineData line() {
        return terminal.lines().get(0);
    }
}
