// Stand-in for CraftTweaker's crafttweaker.mc1120.player.MCPlayer (outside code, served by no registry): the IPlayer wrapper.
package crafttweaker.mc1120.player;

import java.util.Objects;

import crafttweaker.api.player.IPlayer;

import net.minecraft.entity.player.EntityPlayer;

public final class MCPlayer implements IPlayer {

    private final EntityPlayer player;

    public MCPlayer(EntityPlayer player) {
        this.player = Objects.requireNonNull(player, "player");
    }

    @Override
    public EntityPlayer getInternal() {
        return player;
    }
}
