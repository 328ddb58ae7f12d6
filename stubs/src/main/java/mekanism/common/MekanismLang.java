// Stand-in for Mekanism 1.12.2's mekanism.common.MekanismLang (outside code, served by no registry): only what the mod calls.
package mekanism.common;

import mekanism.api.EnumColor;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.translation.I18n;

/** Translation keys of Mekanism texts, translated through the lang map. */
public enum MekanismLang {
    UPGRADE_NOT_SUPPORTED("upgrade.mekanism.not_supported"),
    UPGRADE_UNINSTALL("upgrade.mekanism.uninstall"),
    UPGRADE_UNINSTALL_TOOLTIP("upgrade.mekanism.uninstall.tooltip"),
    QIO_STORED_COUNT("gui.mekanism.qio.stored_count");

    private final String key;

    MekanismLang(String key) {
        this.key = key;
    }

    public String getTranslationKey() {
        return key;
    }

    /** The translated text with its arguments filled in. */
    public String localize(Object... args) {
        String pattern = I18n.func_74838_a(key);
        if (args.length == 0) {
            return pattern;
        }
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            plain[i] = args[i] instanceof ITextComponent c ? c.func_150254_d() : args[i];
        }
        try {
            return String.format(pattern, plain);
        } catch (RuntimeException e) {
            return pattern;
        }
    }

    public ITextComponent translate(Object... args) {
        return new TextComponentString(localize(args));
    }

    /** Colours the text with the first colour; every further colour applies to the argument at the same position. */
    public ITextComponent translateColored(EnumColor color, Object... args) {
        java.util.List<Object> values = new java.util.ArrayList<>();
        EnumColor pending = null;
        for (Object arg : args) {
            if (arg instanceof EnumColor c) {
                pending = c;
                continue;
            }
            values.add(pending == null ? arg : pending + String.valueOf(arg instanceof ITextComponent t ? t.func_150254_d() : arg));
            pending = null;
        }
        return new TextComponentString(color + localize(values.toArray()));
    }
}
