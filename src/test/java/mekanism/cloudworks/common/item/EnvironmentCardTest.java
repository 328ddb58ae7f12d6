/*
 * Drives biome, weather and structure cards through one player's session. A blank card binds to
 * what is present where the player stands, and using a bound card adds one level of that source.
 * Two weather cards bound in the rain raise Rain to level 2 in the stored effects.
 */
package mekanism.cloudworks.common.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.api.environment.WeatherAxes;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import org.junit.jupiter.api.Test;

/** A blank environment card binds to what is where the player stands; a bound card adds one source level. */
class EnvironmentCardTest {

    @Test
    void blankCardsBindWhereThePlayerStandsAndBoundCardsAddALevel() throws Exception {
        StandInGame game = StandInGame.boot();
        // The order matters here. The first weather and structure uses come before rain starts and
        // before the village is placed, so both must fail.
        String out = game.run("login Ida", "op Ida", "/cloudworks enable Ida true",
              "give cloud_biome_card", "use", "inv", "use",
              "select 1", "give cloud_weather_card", "use",
              "weather rain", "use", "use", "give cloud_weather_card", "use", "use",
              "select 2", "give cloud_structure_card", "use", "structure Village -10 0 -10 10 100 10", "use", "use");
        assertTrue(out.contains("Card bound to Plains.") && out.contains("{Axis:\"cloudworks:plains\"}")
              && out.contains("Environment source added: Plains (level 1)."), out);
        // no rain and no structure at first: nothing to bind, the card stays blank
        assertTrue(out.contains("> use\nFAIL\n[chat Ida] Could not read the environment here.\n> weather rain"), out);
        // The second rain card raises the level to 2 instead of being refused as a duplicate.
        assertTrue(out.contains("Environment source added: Rain (level 2).") && out.contains("Environment source added: Village (level 1)."), out);
        assertEquals(2, CloudworksPlayerDataManager.INSTANCE.loadIfExists(game.host.actor().func_110124_au())
              .cloudEffects().level(WeatherAxes.RAIN.effectId()));
        // Each bound card is used up when it adds its source, so no card remains in the inventory.
        assertTrue(!game.run("inv").contains("card"));
    }
}
