// Stand-in for Mekanism's mekanism.client.MekanismKeyHandler (outside code, served by no registry): only what the mod calls.
package mekanism.client;

import org.lwjgl.input.Keyboard;

/** Key helpers: the sneak key is left shift, read from the keyboard state. */
public final class MekanismKeyHandler {

    public static int sneakKey = Keyboard.KEY_LSHIFT;

    private MekanismKeyHandler() {
    }

    public static boolean getIsKeyPressed(int keyCode) {
        return Keyboard.isKeyDown(keyCode);
    }
}
