// Stand-in for Minecraft 1.12.2's net.minecraft.world.MinecraftException (outside code, served by no registry): only what the mod calls.
package net.minecraft.world;

public class MinecraftException extends Exception {
    public MinecraftException(String message) {
        super(message);
    }
}
