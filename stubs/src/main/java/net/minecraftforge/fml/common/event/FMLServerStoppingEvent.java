// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.event.FMLServerStoppingEvent (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common.event;

public class FMLServerStoppingEvent extends FMLStateEvent {
    public FMLServerStoppingEvent() {
    }
}
