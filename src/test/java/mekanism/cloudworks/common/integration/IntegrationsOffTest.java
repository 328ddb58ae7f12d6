package mekanism.cloudworks.common.integration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.cloudworks.StandInGame;
import org.junit.jupiter.api.Test;

/** Without the optional mods only Mekanism's own machines are in the catalogue, and the mod boots. */
class IntegrationsOffTest {

    @Test
    void onlyMekanismMachinesWithoutTheOptionalMods() throws Exception {
        StandInGame game = StandInGame.boot();
        String catalogue = Integrations.catalogue();
        assertTrue(catalogue.contains("mekanism:machineblock@0"), catalogue);
        // The catalogue is one entry per line, so splitting on newlines checks each entry on its
        // own.
        for (String line : catalogue.split("\n")) {
            assertTrue(line.startsWith("mekanism:"), line);
        }
        assertFalse(Integrations.modules().contains("cloudworks:mek_thread"), Integrations.modules().toString());
        assertTrue(game.run("login Alex", "op Alex", "/cloudworks enable Alex true").contains("Cloudworks enabled for Alex."));
    }
}
