// Stand-in for Mekanism 1.12.2's mekanism.common.event.ItemGUIRenderEvent (outside code, served by no registry): only what the mod calls.
package mekanism.common.event;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

/** Posted around drawing an item in a screen; a Pre listener may cancel the normal drawing. */
public class ItemGUIRenderEvent extends Event {
    private final ItemStack stack;
    private final int xPosition;
    private final int yPosition;

    public ItemGUIRenderEvent(ItemStack stack, int xPosition, int yPosition) {
        this.stack = stack;
        this.xPosition = xPosition;
        this.yPosition = yPosition;
    }

    public ItemStack getStack() {
        return stack;
    }

    public int getxPosition() {
        return xPosition;
    }

    public int getyPosition() {
        return yPosition;
    }

    @Cancelable
    public static class Pre extends ItemGUIRenderEvent {
        public Pre(ItemStack stack, int xPosition, int yPosition) {
            super(stack, xPosition, yPosition);
        }

        @Override
        public boolean isCancelable() {
            return true;
        }
    }

    public static class Post extends ItemGUIRenderEvent {
        public Post(ItemStack stack, int xPosition, int yPosition) {
            super(stack, xPosition, yPosition);
        }
    }
}
