// Stand-in for Minecraft 1.12.2's net.minecraft.client.settings.KeyBinding (outside code, served by no registry):
// only what the mod calls. Holds description, category and key code; pressed state and press counts are set through
// the static key hooks (setKeyBindState/onTick) the stand-in host calls.
package net.minecraft.client.settings;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.input.Keyboard;

public class KeyBinding implements Comparable<KeyBinding> {

    private static final List<KeyBinding> ALL = new ArrayList<>();

    private final String description;
    private final String category;
    private final int defaultKey;
    private int keyCode;
    private boolean pressed;
    private int pressTime;

    public KeyBinding(String description, int keyCode, String category) {
        this.description = description;
        this.keyCode = keyCode;
        this.defaultKey = keyCode;
        this.category = category;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    private static List<KeyBinding> bound(int keyCode) {
        List<KeyBinding> result = new ArrayList<>();
        synchronized (ALL) {
            for (KeyBinding binding : ALL) {
                if (binding.keyCode == keyCode && keyCode != 0) {
                    result.add(binding);
                }
            }
        }
        return result;
    }

    /** onTick: one press of every binding on that key. */
    public static void func_74507_a(int keyCode) {
        for (KeyBinding binding : bound(keyCode)) {
            binding.pressTime++;
        }
    }

    /** setKeyBindState */
    public static void func_74510_a(int keyCode, boolean pressed) {
        for (KeyBinding binding : bound(keyCode)) {
            binding.pressed = pressed;
        }
    }

    /** unPressAllKeys */
    public static void func_74506_a() {
        synchronized (ALL) {
            for (KeyBinding binding : ALL) {
                binding.pressed = false;
                binding.pressTime = 0;
            }
        }
    }

    /** resetKeyBindingArrayAndHash */
    public static void func_74508_b() {
    }

    /** isKeyDown: pressed through the key hooks or held on the stand-in Keyboard. */
    public boolean func_151470_d() {
        return pressed || keyCode > 0 && Keyboard.isKeyDown(keyCode);
    }

    /** isPressed: consumes one press. */
    public boolean func_151468_f() {
        if (pressTime == 0) {
            return false;
        }
        pressTime--;
        return true;
    }

    /** getKeyCode */
    public int func_151463_i() {
        return keyCode;
    }

    /** setKeyCode */
    public void func_151462_b(int code) {
        this.keyCode = code;
    }

    /** getKeyCodeDefault */
    public int func_151469_h() {
        return defaultKey;
    }

    /** getKeyDescription */
    public String func_151464_g() {
        return description;
    }

    /** getKeyCategory */
    public String func_151466_e() {
        return category;
    }

    public boolean isActiveAndMatches(int code) {
        return code != 0 && code == keyCode;
    }

    public String getDisplayName() {
        String name = Keyboard.getKeyName(keyCode);
        return name == null ? "NONE" : name;
    }

    @Override
    public int compareTo(KeyBinding other) {
        int byCategory = category.compareTo(other.category);
        return byCategory != 0 ? byCategory : description.compareTo(other.description);
    }
}
