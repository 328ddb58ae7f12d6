/*
 * Lets a player view, leave or join a Cloudworks team through a command that needs no elevated
 * permission level. The sender must be a player. The team owner is read once when the command
 * runs, and a leave or join is handed to CloudworksTeamManager.submit as a deferred change. The
 * change aborts if the owner has since moved. A status callback then closes any open Cloudworks
 * container that is no longer valid and shows the status key to the same player object. When
 * submit refuses the work, the command reports that the manager is busy.
 */
package mekanism.cloudworks.common.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.team.CloudworksTeamContext;
import mekanism.cloudworks.common.team.CloudworksTeamManager;
import mekanism.cloudworks.common.team.CloudworksTeamSnapshot;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentTranslation;

public final class CommandCloudworksTeam extends CommandBase {

    @Override
    public String func_71517_b() {
        return "cloudworks-team";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "commands.cloudworks.team.usage";
    }

    @Override
    public int func_82362_a() {
        return 0;
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, @Nullable BlockPos target) {
        return args.length == 1 ? func_175762_a(args, Arrays.asList("info", "leave", "join")) : Collections.emptyList();
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        EntityPlayerMP player = func_71521_c(sender);
        // With no arguments the operation defaults to "info". Matching is case-sensitive, unlike
        // the main command.
        String operation = args.length == 0 ? "info" : args[0];
        UUID actor = player.func_110124_au();
        // The owner is captured now so the deferred change can detect a team switch made between
        // issuing and running.
        UUID current = CloudworksTeamContext.owner(actor);
        String actorName = player.func_70005_c_();
        if ("info".equals(operation)) {
            CloudworksTeamSnapshot snapshot = CloudworksTeamContext.snapshot(current);
            player.func_145747_a(new TextComponentTranslation("commands.cloudworks.team.info", snapshot.name(),
                  snapshot.id() == null ? "-" : snapshot.id().toString()));
            return;
        }
        if (!"leave".equals(operation) && !"join".equals(operation)) {
            throw new WrongUsageException(func_71518_a(sender));
        }
        UUID requested;
        // Join needs exactly a UUID argument, and leave ignores any extra arguments. A wrong count
        // and a malformed UUID both raise IllegalArgumentException, and both become the usage
        // error.
        try {
            if ("join".equals(operation) && args.length != 2) {
                throw new IllegalArgumentException();
            }
            requested = "join".equals(operation) ? UUID.fromString(args[1]) : null;
        } catch (IllegalArgumentException e) {
            throw new WrongUsageException(func_71518_a(sender));
        }
        if (!CloudworksTeamManager.submit(() -> {
            // Reject the change if the player's team moved since the command was issued
            if (!Objects.equals(current, CloudworksTeamContext.owner(actor))) {
                throw new IllegalArgumentException("cloudworks.team.error.changed");
            }
            if ("join".equals(operation)) {
                CloudworksTeamContext.registry().requestJoin(actor, actorName, requested);
            } else {
                CloudworksTeamContext.registry().leave(actor);
            }
        }, status -> {
            // The callback does nothing when the player list no longer maps actor to this exact
            // player object, for example after a relog.
            if (server.func_184103_al().func_177451_a(actor) != player) {
                return;
            }
            Container container = player.field_71070_bA;
            // A team change can end access to an open Cloudworks container, so it is closed when
            // its validity check fails for the player.
            if (container instanceof ContainerCloudworks cloudworks && !cloudworks.func_75145_c(player)) {
                player.func_71053_j();
            }
            player.func_145747_a(new TextComponentTranslation(status));
        })) {
            throw new CommandException("cloudworks.error.busy");
        }
    }
}
