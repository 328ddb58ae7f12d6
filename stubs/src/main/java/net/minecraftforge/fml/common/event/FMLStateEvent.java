// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.event.FMLStateEvent (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common.event;

import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.relauncher.Side;

public class FMLStateEvent extends FMLEvent {
    public Side getSide() {
        return FMLCommonHandler.instance().getSide();
    }
}
