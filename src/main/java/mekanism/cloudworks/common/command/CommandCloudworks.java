/*
 * Provides the Cloudworks server commands for administrators. register adds this command and the
 * team command when the server starts. Execution dispatches on the first argument, matched
 * case-insensitively. "runtime" reports the shared stats from CloudworksServerTickService, plus
 * one player's phase and tick debt when a name is given. "enable" and "offlineunlock" need a
 * player and a boolean, and write per-player state through CloudworksPlayerDataManager. Failures
 * reach the sender as translated CommandException keys, built by CloudworksMessages.errorKey.
 */
package mekanism.cloudworks.common.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import mekanism.cloudworks.api.CloudworksEnabled;
import mekanism.cloudworks.common.capability.CloudworksCapabilities;
import mekanism.cloudworks.common.runtime.CloudworksRuntimeService;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.cloudworks.common.service.CloudworksServerTickService;
import mekanism.cloudworks.common.util.CloudworksMessages;
import mekanism.common.Mekanism;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;

public final class CommandCloudworks extends CommandBase {

    /**
     * First-argument words offered for completion; execution matches the same words in lower case.
     */
    private static final List<String> SUBCOMMANDS = Collections.unmodifiableList(Arrays.asList("enable",
          "offlineunlock", "runtime"));

    /**
     * Both commands are registered together, so the team command is reachable only when this
     * registration runs.
     */
    public static void register(FMLServerStartingEvent event) {
        event.registerServerCommand(new CommandCloudworks());
        event.registerServerCommand(new CommandCloudworksTeam());
    }

    /**
     * Callers check args[0] before calling this, so reading it here is within bounds. The count in
     * the message is required - 1, the number of arguments after the subcommand: for "enable" with
     * required 3, it reports 2.
     */
    private static void require(String[] args, int required) throws CommandException {
        if (args.length < required) {
            throw new WrongUsageException("commands.cloudworks.requires_args", args[0], required - 1);
        }
    }

    @Override
    public String func_71517_b() {
        return "cloudworks";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "commands.cloudworks.usage";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, @Nullable BlockPos target) {
        // With one argument, completions come from SUBCOMMANDS. With two, they come from the
        // server's name list for the player argument.
        if (args.length == 1) {
            return func_175762_a(args, SUBCOMMANDS);
        }
        if (args.length == 2) {
            return func_71530_a(args, server.func_71213_z());
        }
        // Only enable and offlineunlock take a third boolean argument, so "runtime" gets no
        // true/false suggestions.
        if (args.length == 3 && !"runtime".equalsIgnoreCase(args[0])) {
            return func_71530_a(args, "true", "false");
        }
        return Collections.emptyList();
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        if (args.length == 0) {
            throw new WrongUsageException(func_71518_a(sender));
        }
        // Locale.ROOT keeps the lowercase match independent of the server's default locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "runtime":
                CloudworksServerTickService service = CloudworksServerTickService.INSTANCE;
                CloudworksRuntimeService.Stats stats = service.stats();
                sender.func_145747_a(new TextComponentTranslation("commands.cloudworks.runtime_stats", stats.pending(),
                      stats.tickDebt(), stats.simulatedTicks(), stats.commits(), stats.conflicts(),
                      stats.workerFailures(), stats.persistenceWaits(), stats.projectedLines(), stats.projectedNodes()));
                // The player argument is optional for runtime. The phase enum name is lowercased
                // into a translation key, and the tick debt is looked up by the player's UUID.
                if (args.length > 1) {
                    EntityPlayerMP target = func_184888_a(server, sender, args[1]);
                    sender.func_145747_a(new TextComponentTranslation("commands.cloudworks.runtime_player",
                          target.func_70005_c_(), new TextComponentTranslation("commands.cloudworks.runtime_phase."
                                + service.virtualPhase(target.func_110124_au()).name().toLowerCase(Locale.ROOT)),
                          service.runtimeTickDebt(target.func_110124_au())));
                }
                break;
            case "enable":
                require(args, 3);
                // The boolean is parsed before the player lookup, so a bad boolean fails even when
                // the name is valid.
                boolean enable = func_180527_d(args[2]);
                EntityPlayerMP target = func_184888_a(server, sender, args[1]);
                CloudworksEnabled enabled = target.getCapability(CloudworksCapabilities.ENABLED, null);
                if (enabled == null) {
                    throw new CommandException("commands.cloudworks.capability_unavailable");
                }
                // The order depends on direction. Enabling sets the capability before the data
                // manager records it. Disabling records first and clears the capability only if
                // that call returns, so a failed disable leaves the capability enabled.
                try {
                    if (enable) {
                        enabled.setEnabled(true);
                    }
                    CloudworksPlayerDataManager.INSTANCE.setCloudEnabled(target.func_110124_au(), enable);
                    if (!enable) {
                        enabled.setEnabled(false);
                    }
                } catch (RuntimeException e) {
                    Mekanism.logger.warn("Could not update Cloudworks state for {}", target.func_70005_c_(), e);
                    throw new CommandException("commands.cloudworks.state_update_failed",
                          new TextComponentTranslation(CloudworksMessages.errorKey(e)));
                }
                sender.func_145747_a(new TextComponentTranslation(enable
                  ? "commands.cloudworks.enabled" : "commands.cloudworks.disabled", target.func_70005_c_()));
                break;
            case "offlineunlock":
                require(args, 3);
                // target was declared in the enable case, and a switch body is one scope, so it is
                // reassigned here.
                target = func_184888_a(server, sender, args[1]);
                try {
                    CloudworksPlayerDataManager.INSTANCE.setOfflineProcessingUnlocked(target.func_110124_au(),
                          func_180527_d(args[2]));
                } catch (IllegalStateException e) {
                    throw new CommandException(CloudworksMessages.errorKey(e));
                }
                sender.func_145747_a(new TextComponentTranslation("commands.cloudworks.offlineunlock_updated",
                      target.func_70005_c_()));
                break;
            default:
                throw new WrongUsageException(func_71518_a(sender));
        }
    }
}
