// Stand-in for Forge 1.12.2's net.minecraftforge.client.event.ModelRegistryEvent (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.fml.common.eventhandler.Event;

/** Posted on the client when item/block models should be bound (ModelLoader calls). */
public class ModelRegistryEvent extends Event {
}
