// Stand-in for Minecraft 1.12.2's net.minecraft.util.text.TextComponentBase (outside code, served by no registry): only what the mod calls.
package net.minecraft.util.text;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class TextComponentBase implements ITextComponent {
    protected List<ITextComponent> field_150264_a = new ArrayList<>();
    private Style style;

    @Override
    public ITextComponent func_150257_a(ITextComponent component) {
        component.func_150256_b().setParent(func_150256_b());
        field_150264_a.add(component);
        return this;
    }

    @Override
    public List<ITextComponent> func_150253_a() {
        return field_150264_a;
    }

    @Override
    public ITextComponent func_150258_a(String text) {
        return func_150257_a(new TextComponentString(text));
    }

    @Override
    public ITextComponent func_150255_a(Style newStyle) {
        style = newStyle;
        for (ITextComponent sibling : field_150264_a) {
            sibling.func_150256_b().setParent(style);
        }
        return this;
    }

    @Override
    public Style func_150256_b() {
        if (style == null) {
            style = new Style();
            for (ITextComponent sibling : field_150264_a) {
                sibling.func_150256_b().setParent(style);
            }
        }
        return style;
    }

    @Override
    public Iterator<ITextComponent> iterator() {
        // Collects the live component objects. Minecraft's iterator yields copies of the siblings
        // with copied styles, so edits made through this iterator reach the tree here but not
        // there.
        List<ITextComponent> all = new ArrayList<>();
        all.add(this);
        for (ITextComponent sibling : field_150264_a) {
            for (ITextComponent c : sibling) {
                all.add(c);
            }
        }
        return all.iterator();
    }

    @Override
    public final String func_150260_c() {
        StringBuilder b = new StringBuilder();
        for (ITextComponent c : this) {
            b.append(c.func_150261_e());
        }
        return b.toString();
    }

    @Override
    public final String func_150254_d() {
        StringBuilder b = new StringBuilder();
        for (ITextComponent c : this) {
            String text = c.func_150261_e();
            if (!text.isEmpty()) {
                b.append(c.func_150256_b().func_150218_j()).append(text).append(TextFormatting.RESET);
            }
        }
        return b.toString();
    }

    protected void copySiblingsAndStyle(TextComponentBase copy) {
        copy.func_150255_a(func_150256_b().func_150232_l());
        for (ITextComponent sibling : field_150264_a) {
            copy.func_150257_a(sibling.func_150259_f());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TextComponentBase)) {
            return false;
        }
        TextComponentBase other = (TextComponentBase) o;
        return field_150264_a.equals(other.field_150264_a) && func_150256_b().equals(other.func_150256_b());
    }

    @Override
    public int hashCode() {
        return 31 * func_150256_b().hashCode() + field_150264_a.hashCode();
    }

    @Override
    public String toString() {
        // Returns the plain text. Minecraft prints the component's structure instead, with its
        // style and siblings, and its string component overrides that again.
        return func_150260_c();
    }
}
