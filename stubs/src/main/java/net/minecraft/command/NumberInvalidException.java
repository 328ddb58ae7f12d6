// Stand-in for Minecraft 1.12.2's net.minecraft.command.NumberInvalidException (outside code, served by no registry): only what the mod calls.
package net.minecraft.command;

public class NumberInvalidException extends CommandException {
    public NumberInvalidException(String message, Object... replacements) {
        super(message, replacements);
    }
}
