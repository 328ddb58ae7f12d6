// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.eventhandler.EventPriority (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common.eventhandler;

/** Listeners run from HIGHEST to LOWEST. */
public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
