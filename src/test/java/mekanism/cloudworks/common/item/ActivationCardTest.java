/*
 * Boots a test game in which one player is given two activation cards and uses them twice. It
 * checks the chat replies and the card left over. It then checks that the stored record is
 * enabled, both before and after a restart.
 */
package mekanism.cloudworks.common.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import org.junit.jupiter.api.Test;

/** The Cloud Activation Card enables its user once. */
class ActivationCardTest {

    @Test
    void theCardEnablesThePlayerOnceAndIsUsedOnlyThen() throws Exception {
        StandInGame game = StandInGame.boot();
        // Only the first use may consume a card. The second use is refused because the player is
        // already enabled.
        String out = game.run("login Ann", "give cloud_activation_card 2", "use", "use", "inv");
        assertTrue(out.contains("> use\nSUCCESS\n[chat Ann] Cloudworks activated."), out);
        assertTrue(out.contains("FAIL\n[chat Ann] Cloudworks is already activated."), out);
        // One card left in slot 0 means 2 given minus 1 successful use, so the refused use kept
        // its card.
        assertTrue(out.contains("slot 0: 1 x cloudworks:cloud_activation_card"), out);
        assertTrue(CloudworksPlayerDataManager.INSTANCE.loadIfExists(game.host.actor().func_110124_au()).enabled());
        // the record survives a restart
        game.run("restart", "login Ann");
        // The record is read again after a restart and a new login, so the enabled flag has to be
        // the one that was saved.
        assertTrue(CloudworksPlayerDataManager.INSTANCE.loadIfExists(game.host.actor().func_110124_au()).enabled());
    }
}
