// Stand-in for Minecraft 1.12.2's net.minecraft.command.CommandHandler (outside code, served by no registry): only what the mod calls.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.util.text.TextFormatting;

/**
 * Runs typed commands: finds the command by name or alias, checks permission, executes it, and
 * reports failures to the sender in red (usage errors as "commands.generic.usage").
 */
public class CommandHandler implements ICommandManager {
    private final Map<String, ICommand> commandMap = new LinkedHashMap<>();
    private final MinecraftServer server;

    public CommandHandler(MinecraftServer server) {
        this.server = server;
    }

    /** registerCommand */
    public ICommand func_71560_a(ICommand command) {
        commandMap.put(command.func_71517_b(), command);
        for (String alias : command.func_71514_a()) {
            commandMap.putIfAbsent(alias, command);
        }
        return command;
    }

    @Override
    public Map<String, ICommand> func_71555_a() {
        return commandMap;
    }

    @Override
    public int func_71556_a(ICommandSender sender, String rawCommand) {
        String line = rawCommand.trim();
        if (line.startsWith("/")) {
            line = line.substring(1);
        }
        String[] parts = line.split(" ");
        String name = parts[0];
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        ICommand command = commandMap.get(name.toLowerCase(Locale.ROOT));
        if (command == null) {
            command = commandMap.get(name);
        }
        if (command == null) {
            fail(sender, "commands.generic.notFound");
            return 0;
        }
        if (!command.func_184882_a(server, sender)) {
            fail(sender, "commands.generic.permission");
            return 0;
        }
        try {
            // This runs the command once, with the raw arguments, and returns 1. Unlike Minecraft
            // with Forge, this stub posts no CommandEvent first and does not expand selector
            // arguments into one run per matched entity, so the result is never above 1.
            command.func_184881_a(server, sender, args);
            return 1;
        } catch (WrongUsageException e) {
            TextComponentTranslation usage = new TextComponentTranslation(e.getMessage(), e.func_74844_a());
            TextComponentTranslation message = new TextComponentTranslation("commands.generic.usage", usage);
            message.func_150256_b().func_150238_a(TextFormatting.RED);
            sender.func_145747_a(message);
        } catch (CommandException e) {
            fail(sender, e.getMessage(), e.func_74844_a());
        } catch (RuntimeException e) {
            fail(sender, "commands.generic.exception");
            e.printStackTrace();
        }
        return 0;
    }

    private static void fail(ICommandSender sender, String key, Object... args) {
        TextComponentTranslation message = new TextComponentTranslation(key, args);
        message.func_150256_b().func_150238_a(TextFormatting.RED);
        sender.func_145747_a(message);
    }

    @Override
    public List<String> func_180524_a(ICommandSender sender, String input, @Nullable BlockPos pos) {
        String line = input.startsWith("/") ? input.substring(1) : input;
        String[] parts = line.split(" ", -1);
        if (parts.length == 1) {
            List<String> names = new ArrayList<>();
            for (Map.Entry<String, ICommand> e : commandMap.entrySet()) {
                if (CommandBase.func_71523_a(parts[0], e.getKey()) && e.getValue().func_184882_a(server, sender)) {
                    names.add(e.getKey());
                }
            }
            return names;
        }
        ICommand command = commandMap.get(parts[0]);
        if (command == null || !command.func_184882_a(server, sender)) {
            return Collections.emptyList();
        }
        return command.func_184883_a(server, sender, Arrays.copyOfRange(parts, 1, parts.length), pos);
    }
}
