package mekanism.cloudworks.common.service;

import java.util.List;
import java.util.UUID;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.network.CloudworksNetwork.Operation;
import net.minecraft.client.Minecraft;

/** The terminal as the client holds it: opens it for a fresh enabled player and sends its Action messages. */
final class LineTerminal {

    private final StandInGame game;

    LineTerminal(StandInGame game) {
        this.game = game;
    }

    /** Logs NAME in, enables the cloud and opens the portable terminal. */
    LineTerminal open(String name) {
        game.run("login " + name, "op " + name, "/cloudworks enable " + name + " true", "give portable_cloudworks_terminal", "use", "tick 2");
        return this;
    }

    UUID owner() {
        return game.host.actor().func_110124_au();
    }

    List<ProductionLineData> lines() {
        return CloudworksPlayerDataManager.INSTANCE.lines(owner());
    }

    ContainerCloudworks client() {
        return (ContainerCloudworks) Minecraft.func_71410_x().field_71439_g.field_71070_bA;
    }

    /** Ticks until the open screen shows TEXT (at most 40 ticks); answers what it showed last. */
    String tickUntilShown(String text) {
        String shown = game.run("gui");
        for (int tick = 0; tick < 40 && !shown.contains(text); tick++) {
            shown = game.run("tick 1", "gui");
        }
        return shown;
    }

    /** Sends one Action through the mod's channel as the client would, lets it run, and answers the status it got. */
    String act(Operation operation, UUID line, UUID node, String name) {
        return act(operation, line, node, name, client().revision());
    }

    String act(Operation operation, UUID line, UUID node, String name, long revision) {
        ContainerCloudworks container = client();
        CloudworksNetwork.CHANNEL.sendToServer(new CloudworksNetwork.Action(container.field_75152_c, container.session(),
              container.nextSequence(), revision, operation, line, node, name, container.offset()));
        // The status lives until the next periodic refresh, so it is read on the first answer, as the screen does.
        long seen = container.viewVersion();
        for (int tick = 0; tick < 20; tick++) {
            game.run("tick 1");
            if (container.viewVersion() != seen && !container.status().isEmpty()) {
                return container.status();
            }
        }
        return container.status();
    }
}
