package mekanism.cloudworks.common.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.runtime.TestLines;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Multiblock Machine's large machines (and, with Generators, its large generators) become cloud machines. */
class MultiblockMachineTest {

    @Test
    void largeMachinesJoinTheCatalogueAndTheCloud() throws Exception {
        StandInGame game = StandInGame.boot(List.of("mekanismmultiblockmachine", "mekanismgenerators"), List.of(),
              List.of("recipe fusion_cooling water steam 1 1"));
        String catalogue = Integrations.catalogue();
        assertTrue(catalogue.contains("mekanismmultiblockmachine:large_chemical_infuser@0"), catalogue);
        assertTrue(catalogue.contains("mekanismmultiblockmachine:large_wind_generator@0 [] generator"), catalogue);
        assertTrue(Integrations.modules().contains("cloudworks:mek_thread"), Integrations.modules().toString());
        assertEquals(1, Integrations.deposit(game, "Alex", new ItemStack(Host.item("mekanismmultiblockmachine:large_chemical_washer"))));
        // The large wind generator in a line: 32 processes, its rotor 46 blocks up puts it at height 46 of 24..255,
        // so 600 + (46 - 24) / 231 * (4800 - 600) = 1000 J/t each.
        UUID alex = game.host.actor().func_110124_au();
        UUID line = TestLines.line(game, new ItemStack(Host.item("mekanismmultiblockmachine:large_wind_generator")), null, null, null);
        assertEquals(32 * 1000 * 100, Integrations.generated(game, alex, line, 100), 1e-6);
    }
}
