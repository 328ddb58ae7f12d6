// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.event.FMLInitializationEvent (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common.event;

public class FMLInitializationEvent extends FMLStateEvent {
    public FMLInitializationEvent() {
    }
}
