package mekanism.cloudworks.common.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static mekanism.cloudworks.common.runtime.TestLines.MANAGER;
import static mekanism.cloudworks.common.runtime.TestLines.line;
import static mekanism.cloudworks.common.runtime.TestLines.state;
import static mekanism.cloudworks.common.runtime.TestLines.stock;
import static mekanism.cloudworks.common.runtime.TestLines.upload;
import static mekanism.cloudworks.common.runtime.TestLines.uploadEnergy;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import mekanism.cloudworks.StandInGame;
import org.junit.jupiter.api.Test;

/** The runtime runs production lines every END tick. */
public class ProductionRuntimeTest {

    static final List<String> RECIPES = List.of("recipe enrichment_chamber paper biofuel 1 2", "recipe crusher biofuel paper 1 3");

    /**
     * Ticks until the condition holds, at most BOUND ticks, and returns the ticks it took. The runtime works on its
     * own threads and its results are committed on a later server tick, so tests wait for a state, not a tick count.
     */
    static int until(StandInGame game, BooleanSupplier condition, int bound) {
        for (int ticks = 0; ; ticks++) {
            if (condition.getAsBoolean()) {
                return ticks;
            }
            if (ticks == bound) {
                throw new AssertionError("not reached in " + bound + " ticks");
            }
            game.run("tick");
        }
    }

    @Test
    void linesConsumeInputsAndStoreOutputs() throws Exception {
        StandInGame game = StandInGame.boot(List.of(), List.of(), RECIPES);
        // Alex unlocks a second line and runs an enrichment line and a crushing line; only paper is uploaded.
        game.run("login Alex", "op Alex", "/cloudworks enable Alex true", "give cloud_line_expansion_card", "use");
        UUID alex = game.host.actor().func_110124_au();
        UUID enrich = line(game, "0", "paper");
        UUID crush = line(game, "3", "biofuel");
        upload(alex, "paper", 10);
        uploadEnergy(game, 1_000_000);
        // The enrichment chamber takes 200 ticks an operation: 1 paper -> 2 biofuel, then 2 more 200 ticks later.
        until(game, () -> stock(alex, true, "biofuel") == 2, 300);
        game.run("tick 150");
        assertEquals(2, stock(alex, true, "biofuel"));
        until(game, () -> stock(alex, true, "biofuel") == 4, 100);
        assertTrue(MANAGER.loadIfExists(alex).energy() < 1_000_000);
        // The crushing line has no biofuel to take and makes nothing until some is uploaded: 1 biofuel -> 3 paper.
        assertEquals("WAITING_INPUT", state(alex, crush));
        assertEquals(0, stock(alex, true, "paper"));
        upload(alex, "biofuel", 10);
        until(game, () -> stock(alex, true, "paper") == 3, 300);
        // A stopped line stops producing; the other goes on after a restart from where it was.
        assertTrue(MANAGER.toggleLine(alex, enrich, false));
        game.run("tick 5");
        long biofuel = stock(alex, true, "biofuel");
        game.run("restart", "login Alex");
        assertFalse(MANAGER.ownedLine(alex, enrich).enabled());
        assertEquals(3, stock(alex, true, "paper"));
        until(game, () -> stock(alex, true, "paper") == 6, 300);
        assertEquals(biofuel, stock(alex, true, "biofuel"));
    }
}
