// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.ModContainer (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common;

/** A loaded mod as the stand-in loader knows it. */
public interface ModContainer {
    String getModId();

    String getName();

    String getVersion();

    Object getMod();
}
