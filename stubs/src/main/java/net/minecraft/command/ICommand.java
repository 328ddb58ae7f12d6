// Stand-in for Minecraft 1.12.2's net.minecraft.command.ICommand (outside code, served by no registry): only what the mod calls.
package net.minecraft.command;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

public interface ICommand extends Comparable<ICommand> {
    /** getName */
    String func_71517_b();

    /** getUsage */
    String func_71518_a(ICommandSender sender);

    /** getAliases */
    List<String> func_71514_a();

    /** execute */
    void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException;

    /** checkPermission */
    boolean func_184882_a(MinecraftServer server, ICommandSender sender);

    /** getTabCompletions */
    List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, @Nullable BlockPos targetPos);

    /** isUsernameIndex */
    boolean func_82358_a(String[] args, int index);
}
