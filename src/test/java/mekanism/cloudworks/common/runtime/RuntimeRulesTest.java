package mekanism.cloudworks.common.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static mekanism.cloudworks.common.runtime.ProductionRuntimeTest.RECIPES;
import static mekanism.cloudworks.common.runtime.ProductionRuntimeTest.until;
import static mekanism.cloudworks.common.runtime.TestLines.MANAGER;
import static mekanism.cloudworks.common.runtime.TestLines.line;
import static mekanism.cloudworks.common.runtime.TestLines.stock;
import static mekanism.cloudworks.common.runtime.TestLines.upload;
import static mekanism.cloudworks.common.runtime.TestLines.uploadEnergy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.LongSupplier;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.config.CloudworksConfig;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.runtime.CloudworksRuntimeService.Stats;
import mekanism.cloudworks.common.service.CloudworksServerTickService;
import mekanism.cloudworks.common.service.CloudworksPlayerInventorySource;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The rules the runtime applies to a line before and while running it. */
class RuntimeRulesTest {

    static Stats stats() {
        return CloudworksServerTickService.INSTANCE.stats();
    }

    /** Sets the line's "run while offline" flag through an edit session, as the line settings do, and restarts it. */
    static void runOffline(UUID owner, UUID line, boolean offline) {
        var edit = MANAGER.beginLineEdit(owner, line);
        CloudworksLineDraft draft = MANAGER.lineEditSnapshot(edit);
        draft.runWhileOwnerOffline = offline;
        MANAGER.commitLineEdit(edit, draft);
        assertTrue(MANAGER.toggleLine(owner, line, true));
    }

    /** The operator switches offline processing in config/cloudworks.cfg; the server takes it on its next start. */
    static void offlineConfig(StandInGame game, boolean enabled, String name) throws Exception {
        Path config = game.dir.toPath().resolve("config/cloudworks.cfg");
        Files.writeString(config, Files.readString(config).replaceAll("offlineProcessingEnabled=\\w+",
              "offlineProcessingEnabled=" + enabled));
        CloudworksConfig.reload();
        game.run("restart", "login " + name, "logout");
    }

    /** Asserts the amount stays the same over 250 ticks, more than one 200-tick operation. */
    static void idle(StandInGame game, LongSupplier amount) {
        long before = amount.getAsLong();
        game.run("tick 250");
        assertEquals(before, amount.getAsLong());
    }

    @Test
    void offlineOwnersLinesRunOnlyWithConfigUnlockAndLineFlag() throws Exception {
        StandInGame game = StandInGame.boot(List.of(), List.of(), RECIPES);
        game.run("login Olga", "op Olga", "/cloudworks enable Olga true");
        UUID olga = game.host.actor().func_110124_au();
        UUID line = line(game, "0", "paper");
        upload(olga, "paper", 64);
        uploadEnergy(game, 1_000_000);
        LongSupplier biofuel = () -> stock(olga, true, "biofuel");
        // Flagged line, offline processing not unlocked.
        runOffline(olga, line, true);
        game.run("logout");
        idle(game, biofuel);
        // Unlocked, line not flagged.
        game.run("login Olga", "give cloud_offline_processing_card", "use");
        runOffline(olga, line, false);
        game.run("logout");
        idle(game, biofuel);
        // Unlocked and flagged, but the server forbids offline processing.
        game.run("login Olga");
        runOffline(olga, line, true);
        offlineConfig(game, false, "Olga");
        idle(game, biofuel);
        // All three allow it: the line runs without its owner.
        offlineConfig(game, true, "Olga");
        long before = biofuel.getAsLong();
        until(game, () -> biofuel.getAsLong() > before, 300);
    }

    @Test
    void lineWithoutEnergyMakesNoProgress() throws Exception {
        StandInGame game = StandInGame.boot(List.of(), List.of(), RECIPES);
        game.run("login Nia", "op Nia", "/cloudworks enable Nia true");
        UUID nia = game.host.actor().func_110124_au();
        UUID line = line(game, "0", "paper");
        upload(nia, "paper", 10);
        idle(game, () -> stock(nia, true, "biofuel"));
        assertEquals(0, MANAGER.ownedLine(nia, line).machines().get(0).write().func_74762_e("progress"));
        uploadEnergy(game, 1_000_000);
        until(game, () -> stock(nia, true, "biofuel") == 2, 300);
    }

    @Test
    void aLineWithoutExplicitRoutingLeavesTheOwnersOtherLinesRunning() throws Exception {
        StandInGame game = StandInGame.boot(List.of(), List.of(), RECIPES);
        game.run("login Fay", "op Fay", "/cloudworks enable Fay true", "give cloud_line_expansion_card", "use");
        UUID fay = game.host.actor().func_110124_au();
        line(game, "0", "paper");
        // A second line started with a machine but never edited has no channel, so no explicit routing: it waits.
        EntityPlayerMP player = game.host.actor();
        player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(Host.item("machineblock")));
        UUID idle = MANAGER.createLine(fay).lineId();
        assertTrue(MANAGER.uploadMachines(new CloudworksPlayerInventorySource(player.field_71071_by.field_70462_a, fay, fay,
              () -> { }), idle, player.func_184614_ca(), 1, 0, 0).success());
        assertTrue(MANAGER.toggleLine(fay, idle, true));
        long failures = stats().workerFailures();
        upload(fay, "paper", 10);
        uploadEnergy(game, 1_000_000);
        until(game, () -> stock(fay, true, "biofuel") == 4, 600);
        assertEquals(failures, stats().workerFailures());
        assertFalse(game.run("/cloudworks runtime Fay").contains("phase failed"));
    }

    @Test
    void structuralChangeWhileRunningForcesColdRebuild() throws Exception {
        StandInGame game = StandInGame.boot(List.of(), List.of(), RECIPES);
        game.run("login Cara", "op Cara", "/cloudworks enable Cara true");
        UUID cara = game.host.actor().func_110124_au();
        line(game, "0", "paper");
        uploadEnergy(game, 1_000_000);
        game.run("tick 20");
        long conflicts = stats().conflicts(), captures = stats().captures();
        // The API's warehouse upload is a structural change: the running task's result is refused and the
        // runtime rebuilds from the stored state, which now holds the paper.
        upload(cara, "paper", 10);
        until(game, () -> stats().conflicts() > conflicts && stats().captures() > captures, 5);
        until(game, () -> stock(cara, true, "biofuel") == 2, 300);
    }
}
