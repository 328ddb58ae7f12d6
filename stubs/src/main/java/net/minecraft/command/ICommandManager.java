// Stand-in for Minecraft 1.12.2's net.minecraft.command.ICommandManager (outside code, served by no registry): only what the mod calls.
package net.minecraft.command;

import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.util.math.BlockPos;

public interface ICommandManager {
    /** executeCommand: 1 when it ran, 0 otherwise. */
    int func_71556_a(ICommandSender sender, String rawCommand);

    /** getTabCompletions */
    List<String> func_180524_a(ICommandSender sender, String input, @Nullable BlockPos pos);

    /** getCommands */
    Map<String, ICommand> func_71555_a();
}
