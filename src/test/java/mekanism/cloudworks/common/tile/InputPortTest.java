/*
 * Drives a booted game through text commands to check the cloud input port. Paper, water and
 * hydrogen pushed into it upload to the owner's receiving warehouse on an interval. The port
 * pauses when a type has no room under a lowered per-type cap, and resumes once a download through
 * the transfer API frees room. A second test shows that items pushed in the tick a port is placed,
 * before its first tick, still arrive. Both tests read the warehouse back through the player data
 * manager.
 */
package mekanism.cloudworks.common.tile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.transfer.CloudworksTransferRequest;
import mekanism.cloudworks.common.data.CloudworksInventory;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.common.MekanismFluids;
import net.minecraft.init.Items;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fluids.FluidRegistry;
import org.junit.jupiter.api.Test;

class InputPortTest {

    /**
     * Reads the owner's receiving warehouse from the data manager. The result of loadIfExists is
     * used at once, so the owner must already have a record when this is called.
     */
    private static CloudworksInventory receiving(UUID owner) {
        return CloudworksPlayerDataManager.INSTANCE.loadIfExists(owner).receiving();
    }

    @Test
    void inputPortUploadsEachIntervalPausesWithoutRoomAndResumes() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Alex", "op Alex", "/cloudworks enable Alex true");
        // The operator lowers the per-type warehouse cap in the config screen; it applies from the next server start.
        Path config = game.dir.toPath().resolve("config/cloudworks.cfg");
        // Lowers the per-type item cap from 1000000 to 50 by plain text replacement, so the saved
        // config must contain the setting with exactly that value. The restart that follows is
        // what makes it take effect.
        Files.writeString(config, Files.readString(config).replace("warehouseItemTypeCap=1000000", "warehouseItemTypeCap=50"));
        game.run("config changed", "restart", "login Alex", "give cloud_input", "place 0 64 0", "tick");
        // One push per kind, each from a different face: 80 paper, 1000 water and 500 hydrogen.
        String pushed = game.run("push 0 64 0 north paper 80", "push 0 64 0 west fluid:water 1000", "push 0 64 0 up gas:hydrogen 500");
        // Splitting on "pushed" followed by a nonzero digit gives one more piece than there are
        // matches. Subtracting one counts the pushes that moved something, so 3 means every kind
        // was accepted.
        assertEquals(3, pushed.split("pushed [1-9]").length - 1, pushed);

        game.run("tick 150");
        UUID alex = game.host.actor().func_110124_au();
        QIOResourceDescriptor paper = QIOResourceCodecs.item(Items.field_151121_aF);
        // At 150 ticks nothing has moved yet; by 200 ticks the first upload has run.
        assertEquals(0, receiving(alex).amount(paper), "nothing moves before the interval");
        game.run("tick 50");
        // Only 50 of the 80 paper fit under the lowered cap.
        assertEquals(50, receiving(alex).amount(paper));
        assertEquals(1000, receiving(alex).amount(QIOResourceCodecs.fluid(FluidRegistry.WATER)));
        assertEquals(500, receiving(alex).amount(QIOResourceCodecs.gas(MekanismFluids.Hydrogen)));

        TileEntityCloudInput port = (TileEntityCloudInput) game.host.actor().field_70170_p.func_175625_s(new BlockPos(0, 64, 0));
        game.run("tick 400");
        assertTrue(port.isUploadPaused(), "a type without room pauses the port");
        // 80 pushed minus 50 uploaded leaves 30 in slot 0.
        assertEquals(30, port.getInventorySlots(null).get(0).getCount());
        String gui = game.run("click 0 64 0", "gui");
        assertTrue(gui.contains("screen GuiCloudInputPort") && gui.contains("text Cloud Input"), gui);

        // Downloading 20 paper leaves 30 of the 50 allowed, which frees room for 20 more.
        assertTrue(CloudworksAPI.transfer(alex, alex, CloudworksTransferRequest.downloadResource(paper, 20, CloudworksTransferRequest.Warehouse.RECEIVING))
              .toCompletableFuture().get(5, TimeUnit.SECONDS).accepted());
        game.run("tick");
        // The test expects the pause to clear within a single tick of the warehouse change.
        assertFalse(port.isUploadPaused(), "room in the warehouse resumes the port");
        game.run("tick 200");
        // 30 plus 20 uploaded brings paper back to the cap of 50, and the port keeps 30 - 20 = 10.
        assertEquals(50, receiving(alex).amount(paper));
        assertEquals(10, port.getInventorySlots(null).get(0).getCount());
    }

    @Test
    void itemsPushedBeforeANewPortsFirstTickAreKept() throws Exception {
        StandInGame game = StandInGame.boot();
        // No tick follows the place, so the push below reaches the port before its first tick.
        game.run("login Bea", "op Bea", "/cloudworks enable Bea true", "give cloud_input", "place 2 64 0");
        // A pipe pushes the tick the port is placed, before the port has mounted its record.
        assertTrue(game.run("push 2 64 0 north paper 12").contains("pushed 12"));
        game.run("tick 200");
        UUID bea = game.host.actor().func_110124_au();
        assertEquals(12, receiving(bea).amount(QIOResourceCodecs.item(Items.field_151121_aF)));
    }
}
