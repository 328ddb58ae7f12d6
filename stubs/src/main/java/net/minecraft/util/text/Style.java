// Stand-in for Minecraft 1.12.2's net.minecraft.util.text.Style (outside code, served by no registry): only what the mod calls.
package net.minecraft.util.text;

import java.util.Objects;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.util.text.event.HoverEvent;

/** Colour, decorations and events of a component; unset values come from the parent style. */
public class Style {
    private Style parent;
    private TextFormatting color;
    private Boolean bold;
    private Boolean italic;
    private Boolean underlined;
    private Boolean strikethrough;
    private Boolean obfuscated;
    private ClickEvent clickEvent;
    private HoverEvent hoverEvent;
    private String insertion;

    void setParent(Style style) {
        // A style passed as its own parent is ignored here; Minecraft's setter stores the argument
        // without this check.
        if (style != this) {
            parent = style;
        }
    }

    /** setParentStyle */
    public Style func_150221_a(Style style) {
        setParent(style);
        return this;
    }

    public TextFormatting func_150215_a() {
        return color != null ? color : parent != null ? parent.func_150215_a() : null;
    }

    public boolean func_150223_b() {
        return bold != null ? bold : parent != null && parent.func_150223_b();
    }

    public boolean func_150242_c() {
        return italic != null ? italic : parent != null && parent.func_150242_c();
    }

    public boolean func_150236_d() {
        return strikethrough != null ? strikethrough : parent != null && parent.func_150236_d();
    }

    public boolean func_150234_e() {
        return underlined != null ? underlined : parent != null && parent.func_150234_e();
    }

    public boolean func_150233_f() {
        return obfuscated != null ? obfuscated : parent != null && parent.func_150233_f();
    }

    /** getClickEvent */
    public ClickEvent func_150235_h() {
        return clickEvent != null ? clickEvent : parent != null ? parent.func_150235_h() : null;
    }

    /** getHoverEvent */
    public HoverEvent func_150210_i() {
        return hoverEvent != null ? hoverEvent : parent != null ? parent.func_150210_i() : null;
    }

    public String func_179986_j() {
        return insertion != null ? insertion : parent != null ? parent.func_179986_j() : null;
    }

    /** setColor */
    public Style func_150238_a(TextFormatting value) {
        color = value;
        return this;
    }

    public Style func_150227_a(Boolean value) {
        bold = value;
        return this;
    }

    public Style func_150217_b(Boolean value) {
        italic = value;
        return this;
    }

    public Style func_150225_c(Boolean value) {
        strikethrough = value;
        return this;
    }

    public Style func_150228_d(Boolean value) {
        underlined = value;
        return this;
    }

    public Style func_150237_e(Boolean value) {
        obfuscated = value;
        return this;
    }

    /** setClickEvent */
    public Style func_150241_a(ClickEvent event) {
        clickEvent = event;
        return this;
    }

    /** setHoverEvent */
    public Style func_150209_a(HoverEvent event) {
        hoverEvent = event;
        return this;
    }

    public Style func_179989_a(String value) {
        insertion = value;
        return this;
    }

    /** isEmpty */
    public boolean func_150229_g() {
        // Checks the inherited values and counts an explicit false as unset, whereas Minecraft's
        // isEmpty looks only at this style's own fields and counts any set field, false included.
        // So a style whose values all come from its parent is not empty here but is empty there.
        return func_150215_a() == null && !func_150223_b() && !func_150242_c() && !func_150236_d() && !func_150234_e()
            && !func_150233_f() && func_150235_h() == null && func_150210_i() == null && func_179986_j() == null;
    }

    /** getFormattingCode */
    public String func_150218_j() {
        if (func_150229_g()) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        if (func_150215_a() != null) {
            b.append(func_150215_a());
        }
        if (func_150223_b()) {
            b.append(TextFormatting.BOLD);
        }
        if (func_150242_c()) {
            b.append(TextFormatting.ITALIC);
        }
        if (func_150234_e()) {
            b.append(TextFormatting.UNDERLINE);
        }
        if (func_150233_f()) {
            b.append(TextFormatting.OBFUSCATED);
        }
        if (func_150236_d()) {
            b.append(TextFormatting.STRIKETHROUGH);
        }
        return b.toString();
    }

    /** createShallowCopy */
    public Style func_150232_l() {
        Style copy = new Style();
        copy.parent = parent;
        copy.color = color;
        copy.bold = bold;
        copy.italic = italic;
        copy.underlined = underlined;
        copy.strikethrough = strikethrough;
        copy.obfuscated = obfuscated;
        copy.clickEvent = clickEvent;
        copy.hoverEvent = hoverEvent;
        copy.insertion = insertion;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Style)) {
            return false;
        }
        Style s = (Style) o;
        return func_150223_b() == s.func_150223_b() && func_150215_a() == s.func_150215_a() && func_150242_c() == s.func_150242_c()
            && func_150233_f() == s.func_150233_f() && func_150236_d() == s.func_150236_d() && func_150234_e() == s.func_150234_e()
            && Objects.equals(func_150235_h(), s.func_150235_h()) && Objects.equals(func_150210_i(), s.func_150210_i())
            && Objects.equals(func_179986_j(), s.func_179986_j());
    }

    @Override
    public int hashCode() {
        return Objects.hash(func_150215_a(), func_150223_b(), func_150242_c(), func_150234_e(), func_150236_d(), func_150233_f(), func_150235_h(), func_150210_i(), func_179986_j());
    }
}
