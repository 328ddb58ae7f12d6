// Stand-in for Minecraft 1.12.2's net.minecraft.client.gui.GuiButton (outside code, served by no registry): only
// what the mod calls. Holds its bounds, id, label and flags; mousePressed is a real hit test; drawing records the
// label through the FontRenderer.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SoundHandler;

public class GuiButton extends Gui {

    /** width */
    public int field_146120_f;
    /** height */
    public int field_146121_g;
    /** x */
    public int field_146128_h;
    /** y */
    public int field_146129_i;
    /** displayString */
    public String field_146126_j;
    /** id */
    public int field_146127_k;
    /** enabled */
    public boolean field_146124_l;
    /** visible */
    public boolean field_146125_m;
    /** hovered */
    protected boolean field_146123_n;

    public GuiButton(int buttonId, int x, int y, String buttonText) {
        this(buttonId, x, y, 200, 20, buttonText);
    }

    public GuiButton(int buttonId, int x, int y, int widthIn, int heightIn, String buttonText) {
        this.field_146124_l = true;
        this.field_146125_m = true;
        this.field_146127_k = buttonId;
        this.field_146128_h = x;
        this.field_146129_i = y;
        this.field_146120_f = widthIn;
        this.field_146121_g = heightIn;
        this.field_146126_j = buttonText;
    }

    private boolean inside(int mouseX, int mouseY) {
        return mouseX >= field_146128_h && mouseY >= field_146129_i && mouseX < field_146128_h + field_146120_f
              && mouseY < field_146129_i + field_146121_g;
    }

    /** getHoverState: 0 disabled, 1 normal, 2 hovered */
    protected int func_146114_a(boolean mouseOver) {
        if (!field_146124_l) {
            return 0;
        }
        return mouseOver ? 2 : 1;
    }

    /** drawButton */
    public void func_191745_a(Minecraft mc, int mouseX, int mouseY, float partialTicks) {
        if (field_146125_m) {
            field_146123_n = inside(mouseX, mouseY);
            func_146119_b(mc, mouseX, mouseY);
            if (field_146126_j != null && !field_146126_j.isEmpty()) {
                func_73732_a(mc.field_71466_p, field_146126_j, field_146128_h + field_146120_f / 2,
                      field_146129_i + (field_146121_g - 8) / 2, field_146124_l ? 0xE0E0E0 : 0xA0A0A0);
            }
        }
    }

    /** mouseDragged */
    protected void func_146119_b(Minecraft mc, int mouseX, int mouseY) {
    }

    /** mouseReleased */
    public void func_146118_a(int mouseX, int mouseY) {
    }

    /** mousePressed: true when enabled, visible and the point is inside the button. */
    public boolean func_146116_c(Minecraft mc, int mouseX, int mouseY) {
        return field_146124_l && field_146125_m && inside(mouseX, mouseY);
    }

    /** isMouseOver */
    public boolean func_146115_a() {
        return field_146123_n;
    }

    /** drawButtonForegroundLayer */
    public void func_146111_b(int mouseX, int mouseY) {
    }

    /** playPressSound */
    public void func_146113_a(SoundHandler soundHandler) {
    }

    /** getButtonWidth */
    public int func_146117_b() {
        return field_146120_f;
    }

    /** setWidth */
    public void func_175211_a(int width) {
        this.field_146120_f = width;
    }
}
