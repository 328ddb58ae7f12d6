/*
 * Drives the example add-on's /example command in a game booted with that add-on, and checks the
 * command replies, the player's cloud data and the API's results. One game is booted in @BeforeAll
 * and shared by every test, so each test logs in its own player to keep the clouds apart. Replies
 * come back as text and are matched with contains. The event tests poll /example events, because
 * the subscribed listener receives batches on a later tick. The last test stops the server and
 * restarts it in finally, so the shared game still has one for the other tests.
 */
package mekanism.cloudworks.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import example.addon.ExampleAddon;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.api.transfer.CloudworksDepositRequest;
import mekanism.cloudworks.api.transfer.CloudworksDepositResult;
import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The example add-on's run-time calls (its /example command) on a real cloud. */
class ExampleAddonRunTimeTest {

    /**
     * Shared by all tests and booted only once, so state left behind by one test stays visible to
     * the others.
     */
    static StandInGame game;

    @BeforeAll
    static void boot() throws Exception {
        // The second list names the add-on class to load, which is what makes the /example command
        // and the cloudworks_example_addon items available.
        game = StandInGame.boot(List.of(), List.of("example.addon.ExampleAddon"));
    }

    @Test
    void querySubscribeDepositAndTransfer() throws Exception {
        game.run("login Alex", "op Alex", "/cloudworks enable Alex true", "give paper 32", "select 0");
        // The actor's UUID is the key the data manager is queried with below.
        UUID alex = game.host.actor().func_110124_au();
        String out = game.run("/example subscribe", "/example deposit 3", "/example upload 32", "/example download 10",
              "/example query receiving", "inv");
        assertTrue(out.contains("deposit ACCEPTED 3") && out.contains("upload ACCEPTED 32") && out.contains("download ACCEPTED 10"), out);
        assertTrue(out.contains("cloud enabled, 1 resources; minecraft:paper x22"), out);
        assertTrue(out.contains("slot 0: 10 x minecraft:paper"), out);
        // The accepted deposit of 3 shows up as three widget presses in the machine cache.
        assertEquals(3, CloudworksPlayerDataManager.INSTANCE.guiSource(alex).machines().findType(new ItemStack(ExampleAddon.widgetPress)).count());
        CloudworksData cloud = CloudworksPlayerDataManager.INSTANCE.loadIfExists(alex);
        assertEquals(22, cloud.receiving().amount(QIOResourceCodecs.item(new ItemStack(Items.field_151121_aF))));
        // The subscribed listener gets the upload's and the card's events in the batch of the next tick.
        game.run("give cloudworks_example_addon:overclock_card 1", "select 1", "use", "tick");
        String events = "";
        // Polls up to 50 times, 20 ms apart, which gives the next tick's batch about one second to
        // arrive.
        for (int i = 0; i < 50 && !events.contains("CARD_APPLIED"); i++, Thread.sleep(20)) {
            events = game.run("/example events");
        }
        assertTrue(events.contains("UPLOAD_COMPLETED receiving CARD_APPLIED cloudworks_example_addon:overclock_card"), events);
    }

    @Test
    void aDownloadThatDoesNotFitIsDroppedAtThePlayer() {
        game.run("login Pia", "op Pia", "/cloudworks enable Pia true", "give paper 10", "select 0", "/example upload 10");
        // Thirty-six stacks of 64 fish fill the 36 inventory slots, so the downloaded paper cannot
        // fit.
        game.run(Collections.nCopies(36, "give fish 64").toArray(new String[0]));
        // The download is still accepted. Drop then frees the selected slot so that pickup can
        // collect the dropped paper into slot 0.
        String out = game.run("/example download 10", "drop", "pickup", "inv");
        assertTrue(out.contains("download ACCEPTED 10") && out.contains("slot 0: 10 x minecraft:paper"), out);
    }

    @Test
    void aLineCreatedThroughTheTerminalReachesSubscribers() throws Exception {
        game.run("login Lea", "op Lea", "/cloudworks enable Lea true", "/example subscribe", "give portable_cloudworks_terminal",
              "use", "tick", "gui click 320 40", "tick 5");
        String events = "";
        for (int i = 0; i < 50 && !events.contains("LINE_CREATED"); i++, Thread.sleep(20)) {
            events = game.run("/example events");
        }
        assertTrue(events.contains("LINE_CREATED Production Line 1"), events);
    }

    @Test
    void infuseDescriptorAndTheAddonFamilyCap() {
        game.run("login Ina", "op Ina", "/cloudworks enable Ina true");
        // Given 4000 accepted, the 8000 is refused (total 12000) and the 6000 is accepted (total
        // 10000), so the family cap is at least 10000 and below 12000.
        String out = game.run("/example infuse 4000", "/example infuse 8000", "/example infuse 6000");
        assertTrue(out.contains("infuse ACCEPTED 4000") && out.contains("infuse CAPACITY 0 cloudworks.error.capacity")
              && out.contains("infuse ACCEPTED 6000"), out);
        // The trailing space makes the match the codec ID itself rather than a longer ID that
        // begins with it.
        assertTrue(game.run("/example query receiving").contains(CloudworksInfuseResourceCodec.ID + " ") , "infuse shown in the warehouse");
    }

    @Test
    void actorsWithoutAccessAreRefused() {
        // Stranger is not op and acts on Owner's cloud, which Stranger has no access to.
        game.run("login Owner", "op Owner", "/cloudworks enable Owner true", "login Stranger", "as Stranger");
        String out = game.run("/example deposit 1 Owner", "/example query receiving Owner", "/example subscribe Owner",
              "/example upload 1 Owner");
        // A refused deposit comes back as a DENIED status, while a refused query or subscription
        // surfaces as a SecurityException.
        assertTrue(out.contains("deposit DENIED 0 cloudworks.error.permission"), out);
        assertTrue(out.contains("refused: SecurityException CloudWorks query denied"), out);
        assertTrue(out.contains("refused: SecurityException CloudWorks event subscription denied"), out);
        // A cloud that does not exist, or is switched off, takes no deposit.
        assertTrue(game.run("/example deposit 1").contains("deposit DISABLED 0 cloudworks.error.disabled"));
        // Owner switches the cloud off, so even the owner's own deposit is refused.
        out = game.run("as Owner", "/cloudworks enable Owner false", "/example deposit 1");
        assertTrue(out.contains("deposit DISABLED 0 cloudworks.error.disabled"), out);
    }

    @Test
    void runTimeCallsWithoutAServer() throws Exception {
        game.host.stopServer();
        try {
            UUID owner = UUID.randomUUID();
            // Without a server the query future fails, and its cause is an IllegalStateException.
            ExecutionException failure = assertThrows(ExecutionException.class, () -> CloudworksAPI.query(owner, owner,
                  new CloudworksQuery(CloudworksQuery.Scope.LINES, null, null, 0, 1)).toCompletableFuture().get());
            assertTrue(failure.getCause() instanceof IllegalStateException);
            // A deposit does not fail; it completes with the UNAVAILABLE status instead.
            CloudworksDepositResult deposit = CloudworksAPI.deposit(owner, owner, CloudworksDepositRequest.upgradeType(ExampleAddon.OVERCLOCK, 1))
                  .toCompletableFuture().get();
            assertEquals(CloudworksDepositResult.Status.UNAVAILABLE, deposit.status());
            // A subscription throws at once rather than returning a future.
            assertThrows(IllegalStateException.class, () -> CloudworksAPI.subscribe(owner, owner, batch -> { }));
            // A page size above MAX_PAGE is rejected in the constructor, whether or not a server
            // is running.
            assertThrows(IllegalArgumentException.class, () -> new CloudworksQuery(CloudworksQuery.Scope.RECEIVING, null, null, 0, CloudworksQuery.MAX_PAGE + 1));
        } finally {
            // The restart is needed because the game is shared and the tests after this one need a
            // server.
            game.host.startServer();
        }
    }
}
