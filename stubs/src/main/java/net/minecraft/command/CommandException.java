// Stand-in for Minecraft 1.12.2's net.minecraft.command.CommandException (outside code, served by no registry): only what the mod calls.
package net.minecraft.command;

/** A command failure: a translation key and its arguments. */
public class CommandException extends Exception {
    private final Object[] errorObjects;

    public CommandException(String message, Object... objects) {
        super(message);
        this.errorObjects = objects;
    }

    /** getErrorObjects */
    public Object[] func_74844_a() {
        return errorObjects;
    }
}
