// Stand-in for Minecraft 1.12.2's net.minecraft.world.storage.ISaveHandler (outside code, served by no registry): only what the mod calls.
package net.minecraft.world.storage;

import java.io.File;

public interface ISaveHandler {
    /** getWorldDirectory */
    File func_75765_b();
}
