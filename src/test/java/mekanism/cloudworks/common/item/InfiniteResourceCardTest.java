package mekanism.cloudworks.common.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.cloudworks.StandInGame;
import org.junit.jupiter.api.Test;

/** The Infinite Resource Card (a preset from the creative list) adds its resource once. */
class InfiniteResourceCardTest {

    @Test
    void thePresetCardAddsItsResourceOnceAndAnEmptyCardIsRefused() throws Exception {
        StandInGame game = StandInGame.boot();
        String out = game.run("login Jo", "creative cloud_infinite_resource_card 1", "use");
        assertTrue(out.contains("[chat Jo] Cloudworks is not enabled for you."), out);
        out = game.run("op Jo", "/cloudworks enable Jo true", "use", "creative cloud_infinite_resource_card 1", "use",
              "select 1", "creative cloud_infinite_resource_card 0", "use", "inv");
        assertTrue(out.contains("SUCCESS\n[chat Jo] Infinite resource added."), out);
        assertTrue(out.contains("FAIL\n[chat Jo] This infinite resource is already at that level."), out);
        assertTrue(out.contains("FAIL\n[chat Jo] This card's data is corrupt."), out);
        assertTrue(out.contains("slot 0: 1 x cloudworks:cloud_infinite_resource_card {Resources:\"fluid:water\"}"), out);
        // the store keeps it across a restart: the same card is still a duplicate
        out = game.run("restart", "login Jo", "select 0", "use");
        assertTrue(out.contains("This infinite resource is already at that level."), out);
    }
}
