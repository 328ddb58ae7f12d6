// Stand-in for Minecraft 1.12.2's net.minecraft.command.WrongUsageException (outside code, served by no registry): only what the mod calls.
package net.minecraft.command;

/** The usage text (a key) is shown as "Usage: ...". */
public class WrongUsageException extends SyntaxErrorException {
    public WrongUsageException(String message, Object... replacements) {
        super(message, replacements);
    }
}
