// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.event.FMLEvent (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common.event;

/** Base of the lifecycle events the host hands to @Mod.EventHandler methods. */
public class FMLEvent {
    public String description() {
        return getClass().getSimpleName();
    }
}
