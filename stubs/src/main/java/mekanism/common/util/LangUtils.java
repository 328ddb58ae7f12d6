// Stand-in for Mekanism 1.12.2's mekanism.common.util.LangUtils (outside code, served by no registry): only what the mod calls.
package mekanism.common.util;

import net.minecraft.util.text.translation.I18n;

/** Translation through Minecraft's lang map. */
public final class LangUtils {
    private LangUtils() {
    }

    public static String localize(String key) {
        return I18n.func_74838_a(key);
    }

    public static boolean canLocalize(String key) {
        return I18n.func_94522_b(key);
    }

    public static String localizeWithFormat(String key, Object... args) {
        String pattern = localize(key);
        try {
            return String.format(pattern, args);
        } catch (RuntimeException e) {
            return pattern;
        }
    }

    public static String transOnOff(boolean b) {
        return localize("gui." + (b ? "on" : "off"));
    }

    public static String transYesNo(boolean b) {
        return localize("tooltip." + (b ? "yes" : "no"));
    }
}
