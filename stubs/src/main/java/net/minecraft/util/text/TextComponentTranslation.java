// Stand-in for Minecraft 1.12.2's net.minecraft.util.text.TextComponentTranslation (outside code, served by no registry): only what the mod calls.
package net.minecraft.util.text;

import java.util.Arrays;
import net.minecraft.util.text.translation.I18n;

/**
 * A key and its arguments, translated through the language map when its text is read. Arguments
 * that are components contribute their own (translated) text.
 */
public class TextComponentTranslation extends TextComponentBase {
    private final String key;
    private final Object[] formatArgs;

    public TextComponentTranslation(String key, Object... args) {
        this.key = key;
        this.formatArgs = args;
        for (Object arg : args) {
            if (arg instanceof ITextComponent) {
                ((ITextComponent) arg).func_150256_b().setParent(func_150256_b());
            }
        }
    }

    /** getKey */
    public String func_150268_i() {
        return key;
    }

    /** getFormatArgs */
    public Object[] func_150271_j() {
        return formatArgs;
    }

    @Override
    public String func_150261_e() {
        Object[] args = new Object[formatArgs.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = formatArgs[i];
            args[i] = arg instanceof ITextComponent ? ((ITextComponent) arg).func_150260_c() : arg == null ? "null" : arg;
        }
        return I18n.func_74837_a(key, args);
    }

    @Override
    public TextComponentTranslation func_150259_f() {
        Object[] args = new Object[formatArgs.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = formatArgs[i] instanceof ITextComponent ? ((ITextComponent) formatArgs[i]).func_150259_f() : formatArgs[i];
        }
        TextComponentTranslation copy = new TextComponentTranslation(key, args);
        copySiblingsAndStyle(copy);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextComponentTranslation && key.equals(((TextComponentTranslation) o).key)
            && Arrays.equals(formatArgs, ((TextComponentTranslation) o).formatArgs) && super.equals(o);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * super.hashCode() + key.hashCode()) + Arrays.hashCode(formatArgs);
    }
}
