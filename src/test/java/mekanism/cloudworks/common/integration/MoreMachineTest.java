package mekanism.cloudworks.common.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.runtime.TestLines;
import mekanism.common.base.ITierItem;
import mekanism.common.tier.BaseTier;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

/** MoreMachine's tiered machines become cloud machines, one per tier; the thread module comes with it. */
class MoreMachineTest {

    static ItemStack tiered(String id, BaseTier tier) {
        ItemStack stack = new ItemStack(Host.item(id));
        ((ITierItem) stack.func_77973_b()).setBaseTier(stack, tier);
        return stack;
    }

    @Test
    void tieredMachinesJoinTheCatalogueAndTheCloud() throws Exception {
        // Generators loaded too: MoreMachine's tiered generators come only with it.
        StandInGame game = StandInGame.boot(List.of("mekceumoremachine", "mekanismgenerators"), List.of(),
              List.of("recipe fusion_cooling water steam 1 1"));
        String catalogue = Integrations.catalogue();
        assertTrue(catalogue.contains("mekceumoremachine:tier_chemical_infuser@0{tier:0}"), catalogue);
        assertTrue(catalogue.contains("mekceumoremachine:tier_chemical_infuser@0{tier:3}"), catalogue);
        assertTrue(catalogue.contains("mekceumoremachine:tier_solar_generator@0{tier:2} [] generator"), catalogue);
        // Without Multiblock Machine the thread module is registered by this integration.
        assertTrue(Integrations.modules().contains("cloudworks:mek_thread"), Integrations.modules().toString());
        assertEquals(1, Integrations.deposit(game, "Alex", tiered("mekceumoremachine:tier_chemical_infuser", BaseTier.ELITE)));
        // A tiered solar generator in a line makes 50 J/t per process: 2 for basic, 6 for elite.
        UUID alex = game.host.actor().func_110124_au();
        UUID basic = TestLines.line(game, tiered("mekceumoremachine:tier_solar_generator", BaseTier.BASIC), null, null, null);
        game.run("login Bob", "op Bob", "/cloudworks enable Bob true");
        UUID bob = game.host.actor().func_110124_au();
        UUID elite = TestLines.line(game, tiered("mekceumoremachine:tier_solar_generator", BaseTier.ELITE), null, null, null);
        game.run("tick 1");
        double basicBefore = TestLines.MANAGER.ownedLine(alex, basic).energy();
        assertEquals(30000.0, Integrations.generated(game, bob, elite, 100));
        // the basic one over the same 101 ticks (its window starts one tick earlier)
        assertEquals(100.0 * 101, TestLines.MANAGER.ownedLine(alex, basic).energy() - basicBefore);
    }
}
