package mekanism.cloudworks.common.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.machine.CloudworksMachineInfo;
import mekanism.cloudworks.common.recipe.CloudworksAsyncRecipeAdmission;
import mekanism.cloudworks.common.recipe.CloudworksFrozenRecipeView;
import mekanism.cloudworks.common.registry.CloudworksMachineAdapters;
import mekanism.cloudworks.common.runtime.TestLines;
import mekanism.common.config.MekanismConfig;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

/** IndustrialCraft 2's machines and generators become cloud machines when ic2 is loaded. */
class Ic2Test {

    static StandInGame boot() throws Exception {
        return StandInGame.boot(List.of("ic2"), List.of(), List.of("recipe ic2:macerator paper biofuel 1 2",
              "recipe ic2:compressor paper biofuel 0 1", "recipe ic2:compressor fish paper 1 0", "recipe ic2:compressor biofuel paper",
              "fuel paper 1600", "fuel fish 3"));
    }

    static ItemStack te(int meta) {
        return new ItemStack(Host.item("ic2:te"), 1, meta);
    }

    /** The recipes the machine's adapters froze, as the runtime admits them. */
    static List<CloudworksFrozenRecipeView.Entry> recipes(ItemStack machine) {
        return CloudworksMachineAdapters.getAll(machine).stream()
              .flatMap(adapter -> CloudworksAsyncRecipeAdmission.capture(adapter).orElseThrow().entries().stream()).toList();
    }

    @Test
    void ic2MachinesJoinTheCatalogueAndTheCloud() throws Exception {
        StandInGame game = boot();
        String catalogue = Integrations.catalogue();
        assertTrue(catalogue.contains("ic2:te@47 [cloudworks:ic2_macerator]"), catalogue);
        assertTrue(catalogue.contains("ic2:te@55 [cloudworks:ic2_metalformer_cutting, cloudworks:ic2_metalformer_extruding, cloudworks:ic2_metalformer_rolling]"), catalogue);
        assertTrue(catalogue.contains("ic2:te@3 [cloudworks:ic2_generator]"), catalogue);
        ItemStack macerator = te(47);
        CloudworksMachineInfo info = CloudworksAPI.machineInfo(macerator);
        // IC2 macerator: 300 ticks, 2 EU/t converted with Mekanism's EU factor.
        assertEquals(300, info.profile().totalTicks());
        assertTrue(CloudworksAPI.isInfiniteEnergyItem(te(86)));
        assertFalse(CloudworksAPI.isInfiniteEnergyItem(macerator));
        assertTrue(Integrations.modules().contains("ic2:overclocker"), Integrations.modules().toString());
        assertEquals(1, Integrations.deposit(game, "Alex", macerator));
        // A macerator in a line: 1 paper -> 2 biofuel every 300 ticks.
        UUID alex = game.host.actor().func_110124_au();
        TestLines.line(game, macerator, "paper", "item_input", "item_output");
        TestLines.upload(alex, "paper", 10);
        TestLines.uploadEnergy(game, 1_000_000);
        game.run("tick 650");
        assertEquals(4, TestLines.stock(alex, true, "biofuel"));
    }

    @Test
    void adaptersSkipWhatTheyCannotRepresentAndGeneratorsBurnByFuelValue() throws Exception {
        StandInGame game = boot();
        // Compressor: the recipe without an input and the one without an output are skipped; the third is kept.
        var compressor = recipes(te(43));
        assertEquals(1, compressor.size());
        assertTrue(compressor.get(0).inputMatcher(0).test(QIOResourceCodecs.item(Host.item("biofuel"))));
        // Generator: one recipe per fuel item, fuel value / 4 units of 10 EU; fish (value 3) gives no unit and no recipe.
        var fuels = recipes(te(3));
        assertEquals(1, fuels.size());
        assertTrue(fuels.get(0).inputMatcher(0).test(QIOResourceCodecs.item(Host.item("paper"))));
        // A generator in a line burns the paper it is fed: 1600 / 4 * 10 EU = 4000 EU a sheet.
        game.run("login Gen", "op Gen", "/cloudworks enable Gen true");
        UUID gen = game.host.actor().func_110124_au();
        UUID line = TestLines.line(game, te(3), "paper", "item_input", null);
        TestLines.upload(gen, "paper", 2);
        game.run("tick 100");
        // The line holds one generator's buffer (4000 EU); what it cannot hold goes on into the cloud's storage.
        assertEquals(4000 * MekanismConfig.current().general.FROM_IC2.val(), TestLines.MANAGER.ownedLine(gen, line).energy());
        assertEquals(4000 * MekanismConfig.current().general.FROM_IC2.val(), TestLines.MANAGER.loadIfExists(gen).energy());
        assertEquals(0, TestLines.stock(gen, false, "paper"));
    }
}
