// Stand-in for Minecraft 1.12.2's net.minecraft.command.SyntaxErrorException (outside code, served by no registry): only what the mod calls.
package net.minecraft.command;

public class SyntaxErrorException extends CommandException {
    public SyntaxErrorException() {
        this("commands.generic.snytax");
    }

    public SyntaxErrorException(String message, Object... objects) {
        super(message, objects);
    }
}
