// Stand-in for Minecraft 1.12.2's net.minecraft.util.ITickable (outside code, served by no registry): only what the mod calls.
package net.minecraft.util;

public interface ITickable {
    /** update: called once per world tick by the host. */
    void func_73660_a();
}
