// Stand-in for Minecraft 1.12.2's net.minecraft.nbt.NBTException (outside code, served by no registry): only what the mod calls.
package net.minecraft.nbt;

public class NBTException extends Exception {
    public NBTException(String message, String input, int position) {
        super(message + " at: " + input.substring(0, Math.min(position, input.length())) + "<--[HERE]");
    }

    public NBTException(String message) {
        super(message);
    }
}
