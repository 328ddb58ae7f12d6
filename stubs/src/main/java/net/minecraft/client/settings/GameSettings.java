// Stand-in for Minecraft 1.12.2's net.minecraft.client.settings.GameSettings (outside code, served by no registry):
// only what the mod calls. Plain fields with the vanilla default keys; nothing is saved.
package net.minecraft.client.settings;

import org.lwjgl.input.Keyboard;

public class GameSettings {

    /** guiScale (0 = auto) */
    public int field_74335_Z;
    /** advancedItemTooltips */
    public boolean field_82882_x;
    /** hideGUI */
    public boolean field_74319_N;
    /** thirdPersonView */
    public int field_74320_O;
    /** showDebugInfo */
    public boolean field_74330_P;
    /** language */
    public String field_74363_ab = "en_us";

    /** keyBindForward */
    public KeyBinding field_74351_w = new KeyBinding("key.forward", Keyboard.KEY_W, "key.categories.movement");
    /** keyBindLeft */
    public KeyBinding field_74370_x = new KeyBinding("key.left", Keyboard.KEY_A, "key.categories.movement");
    /** keyBindBack */
    public KeyBinding field_74368_y = new KeyBinding("key.back", Keyboard.KEY_S, "key.categories.movement");
    /** keyBindRight */
    public KeyBinding field_74366_z = new KeyBinding("key.right", Keyboard.KEY_D, "key.categories.movement");
    /** keyBindJump */
    public KeyBinding field_74314_A = new KeyBinding("key.jump", Keyboard.KEY_SPACE, "key.categories.movement");
    /** keyBindSneak */
    public KeyBinding field_74311_E = new KeyBinding("key.sneak", Keyboard.KEY_LSHIFT, "key.categories.movement");
    /** keyBindSprint */
    public KeyBinding field_151444_V = new KeyBinding("key.sprint", Keyboard.KEY_LCONTROL, "key.categories.movement");
    /** keyBindInventory */
    public KeyBinding field_151445_Q = new KeyBinding("key.inventory", Keyboard.KEY_E, "key.categories.inventory");
    /** keyBindDrop */
    public KeyBinding field_74316_C = new KeyBinding("key.drop", Keyboard.KEY_Q, "key.categories.inventory");
    /** keyBindUseItem */
    public KeyBinding field_74313_G = new KeyBinding("key.use", -99, "key.categories.gameplay");
    /** keyBindAttack */
    public KeyBinding field_74312_F = new KeyBinding("key.attack", -100, "key.categories.gameplay");
    /** keyBindPickBlock */
    public KeyBinding field_74322_I = new KeyBinding("key.pickItem", -98, "key.categories.gameplay");
    /** keyBindChat */
    public KeyBinding field_74310_D = new KeyBinding("key.chat", Keyboard.KEY_T, "key.categories.multiplayer");
}
