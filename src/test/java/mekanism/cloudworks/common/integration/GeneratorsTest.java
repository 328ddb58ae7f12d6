package mekanism.cloudworks.common.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.runtime.TestLines;
import mekanism.generators.common.block.states.BlockStateGenerator;
import org.junit.jupiter.api.Test;

/** Mekanism Generators' generators and fusion controller become cloud machines when the mod is loaded. */
class GeneratorsTest {

    static StandInGame boot() throws Exception {
        return StandInGame.boot(List.of("mekanismgenerators"), List.of(), List.of("recipe fusion_cooling water steam 1 1"));
    }

    @Test
    void generatorsJoinTheCatalogueAndTheCloud() throws Exception {
        StandInGame game = boot();
        String catalogue = Integrations.catalogue();
        assertTrue(catalogue.contains("mekanismgenerators:generator@6 [] generator"), catalogue);
        assertTrue(catalogue.contains("mekanismgenerators:generator@1 [] generator"), catalogue);
        assertTrue(catalogue.contains("mekanismgenerators:reactor@0 [cloudworks:fusion_dry, cloudworks:fusion_water]"), catalogue);
        assertEquals(1, Integrations.deposit(game, "Alex", BlockStateGenerator.GeneratorType.WIND_GENERATOR.getStack()));
        // A wind generator in a line fills the line's energy: 60 J/t at the lowest simulated height (no height module).
        UUID alex = game.host.actor().func_110124_au();
        UUID line = TestLines.line(game, BlockStateGenerator.GeneratorType.WIND_GENERATOR.getStack(), null, null, null);
        assertEquals(6000.0, Integrations.generated(game, alex, line, 100));
        assertEquals("GENERATING", TestLines.state(alex, line));
    }

    @Test
    void solarOutputFollowsTheDayClock() throws Exception {
        StandInGame game = boot();
        game.run("login Sol", "op Sol", "/cloudworks enable Sol true", "time 1000");
        UUID sol = game.host.actor().func_110124_au();
        UUID line = TestLines.line(game, BlockStateGenerator.GeneratorType.SOLAR_GENERATOR.getStack(), null, null, null);
        // By day the full 50 J/t; from dusk (overworld time 13800) to dawn nothing, and the node waits for sunlight.
        assertEquals(5000.0, Integrations.generated(game, sol, line, 100));
        game.run("time 15000");
        assertEquals(0.0, Integrations.generated(game, sol, line, 100));
        assertEquals("WAITING_SUNLIGHT", TestLines.state(sol, line));
    }
}
