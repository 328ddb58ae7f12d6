package mekanism.cloudworks.common.team;

import java.util.UUID;

import mekanism.cloudworks.StandInGame;

/** Where the team screens put their controls on the stand-in client, and the team registry read back. */
final class TeamPlay {

    /** Join screen (GUI 6): mode buttons, create, and the rows of the joinable list. */
    static final String OPEN_MODE = "gui click 260 130", CREATE = "gui click 260 195";
    /** Cloud screen (GUI 4): the team tab on the right edge. */
    static final String TEAM_TAB = "gui click 410 25";

    private TeamPlay() {
    }

    static String joinRow(int row) {
        return "gui click 60 " + (85 + row * 28);
    }

    /** The player logs in (if needed), takes a team terminal and right-clicks it. */
    static String[] terminal(String name) {
        return new String[]{"login " + name, "as " + name, "give team_cloudworks_terminal", "use", "tick 2"};
    }

    static UUID id(StandInGame game, String name) {
        return game.host.server().func_184103_al().func_152612_a(name).func_110124_au();
    }

    static CloudworksTeamSnapshot teamOf(StandInGame game, String name) {
        return CloudworksTeamContext.registry().snapshot(CloudworksTeamContext.owner(id(game, name)));
    }
}
