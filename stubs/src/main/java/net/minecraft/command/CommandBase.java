// Stand-in for Minecraft 1.12.2's net.minecraft.command.CommandBase (outside code, served by no registry): only what the mod calls.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;

/** Base of commands: permission by op level and the argument helpers. */
public abstract class CommandBase implements ICommand {

    /** getRequiredPermissionLevel */
    public int func_82362_a() {
        return 4;
    }

    @Override
    public List<String> func_71514_a() {
        return Collections.emptyList();
    }

    @Override
    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        return sender.func_70003_b(func_82362_a(), func_71517_b());
    }

    @Override
    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, @Nullable BlockPos targetPos) {
        return Collections.emptyList();
    }

    @Override
    public boolean func_82358_a(String[] args, int index) {
        return false;
    }

    @Override
    public int compareTo(ICommand other) {
        return func_71517_b().compareTo(other.func_71517_b());
    }

    /** parseInt */
    public static int func_175755_a(String input) throws NumberInvalidException {
        try {
            return Integer.parseInt(input);
        } catch (NumberFormatException e) {
            throw new NumberInvalidException("commands.generic.num.invalid", input);
        }
    }

    /** parseInt with a minimum */
    public static int func_180528_a(String input, int min) throws NumberInvalidException {
        return func_175764_a(input, min, Integer.MAX_VALUE);
    }

    /** parseInt within bounds */
    public static int func_175764_a(String input, int min, int max) throws NumberInvalidException {
        int value = func_175755_a(input);
        if (value < min) {
            throw new NumberInvalidException("commands.generic.num.tooSmall", value, min);
        }
        if (value > max) {
            throw new NumberInvalidException("commands.generic.num.tooBig", value, max);
        }
        return value;
    }

    /** parseLong */
    public static long func_175766_b(String input) throws NumberInvalidException {
        try {
            return Long.parseLong(input);
        } catch (NumberFormatException e) {
            throw new NumberInvalidException("commands.generic.num.invalid", input);
        }
    }

    /** parseDouble */
    public static double func_175765_c(String input) throws NumberInvalidException {
        try {
            double value = Double.parseDouble(input);
            if (!Double.isFinite(value)) {
                throw new NumberInvalidException("commands.generic.num.invalid", input);
            }
            return value;
        } catch (NumberFormatException e) {
            throw new NumberInvalidException("commands.generic.num.invalid", input);
        }
    }

    /** parseBoolean: "true"/"1" or "false"/"0". */
    public static boolean func_180527_d(String input) throws CommandException {
        if ("true".equals(input) || "1".equals(input)) {
            return true;
        }
        if ("false".equals(input) || "0".equals(input)) {
            return false;
        }
        throw new CommandException("commands.generic.boolean.invalid", input);
    }

    /** getCommandSenderAsPlayer */
    public static EntityPlayerMP func_71521_c(ICommandSender sender) throws PlayerNotFoundException {
        if (sender instanceof EntityPlayerMP) {
            return (EntityPlayerMP) sender;
        }
        throw new PlayerNotFoundException("commands.generic.player.unspecified");
    }

    /** getPlayer: @p/@s (the sender), a name (any case) or a UUID of an online player. */
    public static EntityPlayerMP func_184888_a(MinecraftServer server, ICommandSender sender, String target) throws PlayerNotFoundException, CommandException {
        // Only @p and @s sent by a player resolve here, to that player. Minecraft resolves
        // selectors through its entity selector, but in this stub @p from a non-player sender, and
        // selectors such as @a or @r, fall through to the name and UUID lookups and end in
        // commands.generic.player.notFound.
        if (("@p".equals(target) || "@s".equals(target)) && sender instanceof EntityPlayerMP) {
            return (EntityPlayerMP) sender;
        }
        EntityPlayerMP player = server.func_184103_al().func_152612_a(target);
        if (player == null) {
            try {
                player = server.func_184103_al().func_177451_a(UUID.fromString(target));
            } catch (IllegalArgumentException ignored) {
                // not a UUID
            }
        }
        if (player == null) {
            throw new PlayerNotFoundException("commands.generic.player.notFound", target);
        }
        return player;
    }

    /** getEntity: a player by name/UUID. */
    public static Entity func_184885_b(MinecraftServer server, ICommandSender sender, String target) throws CommandException {
        // Only online players are found here. Minecraft's getEntity also finds non-player entities
        // by UUID or selector, so in this stub a mob's UUID throws PlayerNotFoundException.
        return func_184888_a(server, sender, target);
    }

    /** buildString: the arguments from an index, joined by spaces. */
    public static String func_180529_a(String[] args, int start) {
        StringBuilder b = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (i > start) {
                b.append(' ');
            }
            b.append(args[i]);
        }
        return b.toString();
    }

    /** doesStringStartWith (case-insensitive) */
    public static boolean func_71523_a(String original, String region) {
        return region.regionMatches(true, 0, original, 0, original.length());
    }

    /** getListOfStringsMatchingLastWord */
    public static List<String> func_71530_a(String[] args, String... options) {
        return func_175762_a(args, Arrays.asList(options));
    }

    /** getListOfStringsMatchingLastWord over any objects (ResourceLocations match by path too). */
    public static List<String> func_175762_a(String[] args, Collection<?> options) {
        String last = args.length == 0 ? "" : args[args.length - 1];
        List<String> result = new ArrayList<>();
        for (Object option : options) {
            String s = option instanceof ResourceLocation ? option.toString() : String.valueOf(option);
            if (func_71523_a(last, s)) {
                result.add(s);
            }
        }
        if (result.isEmpty()) {
            for (Object option : options) {
                if (option instanceof ResourceLocation && func_71523_a(last, ((ResourceLocation) option).func_110623_a())) {
                    result.add(option.toString());
                }
            }
        }
        return result;
    }

}
