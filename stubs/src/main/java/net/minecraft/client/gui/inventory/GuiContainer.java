// Stand-in for Minecraft 1.12.2's net.minecraft.client.gui.inventory.GuiContainer (outside code, served by no
// registry): only what the mod calls. Centers a xSize x ySize panel, finds the slot under the mouse, sends slot
// clicks through the client's PlayerControllerMP.windowClick, closes on ESC or the inventory key and tells the
// container when it closes.
package net.minecraft.client.gui.inventory;

import java.io.IOException;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.inventory.ClickType;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;

import org.lwjgl.input.Keyboard;

public abstract class GuiContainer extends GuiScreen {

    /** xSize */
    protected int field_146999_f = 176;
    /** ySize */
    protected int field_147000_g = 166;
    /** inventorySlots */
    public Container field_147002_h;
    /** guiLeft */
    protected int field_147003_i;
    /** guiTop */
    protected int field_147009_r;
    /** hoveredSlot */
    protected Slot field_147006_u;

    public GuiContainer(Container inventorySlots) {
        this.field_147002_h = inventorySlots;
        this.field_146291_p = true;
    }

    /** initGui: makes this container the player's open one and centers the panel. */
    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        if (field_146297_k != null && field_146297_k.field_71439_g != null) {
            field_146297_k.field_71439_g.field_71070_bA = field_147002_h;
        }
        field_147003_i = (field_146294_l - field_146999_f) / 2;
        field_147009_r = (field_146295_m - field_147000_g) / 2;
    }

    /** drawScreen: background layer, buttons, hovered slot, foreground layer. */
    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146976_a(partialTicks, mouseX, mouseY);
        super.func_73863_a(mouseX, mouseY, partialTicks);
        field_147006_u = func_146975_c(mouseX, mouseY);
        func_146979_b(mouseX, mouseY);
    }

    /** drawGuiContainerForegroundLayer */
    protected void func_146979_b(int mouseX, int mouseY) {
    }

    /** drawGuiContainerBackgroundLayer */
    protected abstract void func_146976_a(float partialTicks, int mouseX, int mouseY);

    /** renderHoveredToolTip */
    protected void func_191948_b(int mouseX, int mouseY) {
        if (field_147006_u != null && field_147006_u.func_75216_d()) {
            func_146285_a(field_147006_u.func_75211_c(), mouseX, mouseY);
        }
    }

    /** getSlotAtPosition */
    private Slot func_146975_c(int x, int y) {
        if (field_147002_h == null) {
            return null;
        }
        for (Slot slot : field_147002_h.field_75151_b) {
            if (func_146981_a(slot, x, y) && slot.func_111238_b()) {
                return slot;
            }
        }
        return null;
    }

    /** isMouseOverSlot */
    private boolean func_146981_a(Slot slot, int mouseX, int mouseY) {
        return func_146978_c(slot.field_75223_e, slot.field_75221_f, 16, 16, mouseX, mouseY);
    }

    /** isPointInRegion: the rectangle is relative to the panel's top-left corner. */
    protected boolean func_146978_c(int rectX, int rectY, int rectWidth, int rectHeight, int pointX, int pointY) {
        int x = pointX - field_147003_i;
        int y = pointY - field_147009_r;
        return x >= rectX - 1 && x < rectX + rectWidth + 1 && y >= rectY - 1 && y < rectY + rectHeight + 1;
    }

    /** hasClickedOutside */
    protected boolean func_193983_c(int mouseX, int mouseY, int guiLeft, int guiTop) {
        return mouseX < guiLeft || mouseY < guiTop || mouseX >= guiLeft + field_146999_f || mouseY >= guiTop + field_147000_g;
    }

    /** mouseClicked: buttons first, then a click on a slot (shift = quick move) or outside the panel (throw). */
    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        super.func_73864_a(mouseX, mouseY, mouseButton);
        if (field_147002_h == null || mouseButton > 1) {
            return;
        }
        Slot slot = func_146975_c(mouseX, mouseY);
        boolean outside = slot == null && func_193983_c(mouseX, mouseY, field_147003_i, field_147009_r);
        if (slot != null) {
            ClickType type = func_146272_n() ? ClickType.QUICK_MOVE : ClickType.PICKUP;
            func_184098_a(slot, slot.field_75222_d, mouseButton, type);
        } else if (outside) {
            func_184098_a(null, -999, mouseButton, ClickType.PICKUP);
        }
    }

    /** handleMouseClick: forwards the click to the player controller. */
    protected void func_184098_a(Slot slot, int slotId, int mouseButton, ClickType type) {
        if (slot != null) {
            slotId = slot.field_75222_d;
        }
        field_146297_k.field_71442_b.func_187098_a(field_147002_h.field_75152_c, slotId, mouseButton, type, field_146297_k.field_71439_g);
    }

    /** keyTyped: ESC or the inventory key closes the screen. */
    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE || keyCode == field_146297_k.field_71474_y.field_151445_Q.func_151463_i()) {
            if (field_146297_k.field_71439_g != null) {
                field_146297_k.field_71439_g.func_71053_j();
            } else {
                field_146297_k.func_147108_a(null);
            }
        }
    }

    /** onGuiClosed: the container learns that the player closed it. */
    @Override
    public void func_146281_b() {
        if (field_146297_k != null && field_146297_k.field_71439_g != null && field_147002_h != null) {
            field_147002_h.func_75134_a(field_146297_k.field_71439_g);
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    public Slot getSlotUnderMouse() {
        return field_147006_u;
    }

    public int getGuiLeft() {
        return field_147003_i;
    }

    public int getGuiTop() {
        return field_147009_r;
    }

    public int getXSize() {
        return field_146999_f;
    }

    public int getYSize() {
        return field_147000_g;
    }
}
