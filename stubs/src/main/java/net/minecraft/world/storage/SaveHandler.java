// Stand-in for Minecraft 1.12.2's net.minecraft.world.storage.SaveHandler (outside code, served by no registry): only what the mod calls.
package net.minecraft.world.storage;

import java.io.File;

/** A world folder. */
public class SaveHandler implements ISaveHandler {
    private final File worldDirectory;

    public SaveHandler(File worldDirectory) {
        this.worldDirectory = worldDirectory;
        worldDirectory.mkdirs();
    }

    @Override
    public File func_75765_b() {
        return worldDirectory;
    }
}
