// Stand-in for Minecraft 1.12.2's net.minecraft.util.text.TextComponentString (outside code, served by no registry): only what the mod calls.
package net.minecraft.util.text;

public class TextComponentString extends TextComponentBase {
    private final String text;

    public TextComponentString(String text) {
        this.text = text;
    }

    /** getText */
    public String func_150265_g() {
        return text;
    }

    @Override
    public String func_150261_e() {
        return text;
    }

    @Override
    public TextComponentString func_150259_f() {
        TextComponentString copy = new TextComponentString(text);
        copySiblingsAndStyle(copy);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextComponentString && text.equals(((TextComponentString) o).text) && super.equals(o);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + text.hashCode();
    }
}
