// Stand-in for Minecraft 1.12.2's net.minecraft.client.gui.toasts.IToast (outside code, served by no registry): only
// what the mod calls.
package net.minecraft.client.gui.toasts;

public interface IToast {

    /** NO_TOKEN */
    Object field_193655_a = new Object();

    /** draw: draws the toast delta ms after it was first shown and says whether it stays. */
    IToast.Visibility func_193653_a(GuiToast toastGui, long delta);

    /** getType */
    default Object func_193652_b() {
        return field_193655_a;
    }

    enum Visibility {
        SHOW,
        HIDE
    }
}
