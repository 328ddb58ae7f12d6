/*
 * Boots with Thermal Expansion loaded and one scripted pulverizer recipe, then checks that its
 * machine, dynamo and device blocks are in the catalogue. It then deposits a pulverizer and runs
 * one in a line, which turns uploaded paper into fish while cloud energy falls.
 */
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

/** Thermal Expansion's machines, dynamos and devices become cloud machines when the mod is loaded. */
class ThermalExpansionTest {

    @Test
    void thermalMachinesJoinTheCatalogueAndTheCloud() throws Exception {
        // The extra start line defines the pulverizer recipe from paper to fish that the line
        // below runs.
        StandInGame game = StandInGame.boot(List.of("thermalexpansion"), List.of(), List.of("recipe te:pulverizer paper fish"));
        String catalogue = Integrations.catalogue();
        // The metadata 1 machine with Level 3 NBT is listed with the cloudworks:te_pulverizer id
        // in its brackets.
        assertTrue(catalogue.contains("thermalexpansion:machine@1{Level:3b} [cloudworks:te_pulverizer]"), catalogue);
        assertTrue(catalogue.contains("thermalexpansion:dynamo@0"), catalogue);
        assertTrue(catalogue.contains("thermalexpansion:device@0"), catalogue);
        assertEquals(1, Integrations.deposit(game, "Alex", new ItemStack(Host.item("thermalexpansion:machine"), 1, 1)));
        // A pulverizer in a line grinds the paper into fish on cloud energy, one every 200 ticks.
        UUID alex = game.host.actor().func_110124_au();
        TestLines.line(game, new ItemStack(Host.item("thermalexpansion:machine"), 1, 1), "paper", "item_input", "primary_output");
        TestLines.upload(alex, "paper", 10);
        TestLines.uploadEnergy(game, 1_000_000);
        // 450 ticks hold two full 200-tick operations but not a third, so exactly 2 fish reach the
        // stock.
        game.run("tick 450");
        assertEquals(2, TestLines.stock(alex, true, "fish"));
        assertTrue(TestLines.MANAGER.loadIfExists(alex).energy() < 1_000_000);
    }
}
