package mekanism.cloudworks.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import org.junit.jupiter.api.Test;

/** J44: a Notice from the server becomes a drawn toast. J75: an ingredient dragged from JEI onto a resource grid is added there. */
class ToastAndJeiTest {

    @Test
    void aNoticeFromTheServerShowsAToast() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Tess");
        CloudworksNetwork.CHANNEL.sendTo(new CloudworksNetwork.Notice(1, game.host.actor().func_110124_au(), "Tess", "Blue"), game.host.actor());
        game.run("tick 2");
        FontRenderer.DRAWN.clear();
        Minecraft.func_71410_x().func_193033_an().drawToasts(System.currentTimeMillis());
        List<String> drawn = new ArrayList<>(FontRenderer.DRAWN);
        assertTrue(drawn.stream().anyMatch(text -> text.contains("Blue")), drawn.toString());
    }

    @Test
    void paperDraggedFromJeiOntoAPortsFilterGridBecomesAFilter() throws Exception {
        StandInGame game = StandInGame.boot();
        // the filter window behind an input port's QIO filter tab (see PortScreensTest); its grid starts at 120,75
        String window = game.run("login Ugo", "op Ugo", "/cloudworks enable Ugo true", "give cloud_input", "place 0 64 0", "tick 2",
              "give qio_download_upgrade", "sneak true", "click 0 64 0", "sneak false", "click 0 64 0", "tick 2", "gui click 110 133",
              "tick 3", "jei drag paper 150 80", "tick 3", "gui");
        assertTrue(window.contains("item 1 x minecraft:paper at 121,76"), window);
    }
}
