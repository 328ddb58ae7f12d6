// Stand-in for Forge 1.12.2's net.minecraftforge.common.MinecraftForge (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.common;

import net.minecraftforge.fml.common.eventhandler.EventBus;

public final class MinecraftForge {
    /** The one event bus: game, registry, tick, player and FML events all go through it. */
    public static final EventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {
    }
}
