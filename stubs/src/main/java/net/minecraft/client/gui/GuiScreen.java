// Stand-in for Minecraft 1.12.2's net.minecraft.client.gui.GuiScreen (outside code, served by no registry): only what
// the mod calls. Holds size and buttons, dispatches mouse and key input (from the stand-in LWJGL Mouse/Keyboard
// state) to the overridable handlers, ESC closes the screen, and the clipboard is a static string.
package net.minecraft.client.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderItem;
import net.minecraft.item.ItemStack;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public abstract class GuiScreen extends Gui {

    private static String clipboard = "";

    /** mc */
    public Minecraft field_146297_k;
    /** width */
    public int field_146294_l;
    /** height */
    public int field_146295_m;
    /** buttonList */
    protected List<GuiButton> field_146292_n = new ArrayList<>();
    /** allowUserInput */
    public boolean field_146291_p;
    /** fontRenderer */
    protected FontRenderer field_146289_q;
    /** itemRender */
    protected RenderItem field_146296_j;
    /** selectedButton */
    protected GuiButton field_146290_a;

    private int eventButton = -1;
    private long lastMouseEvent;

    /** drawScreen: draws the buttons (their labels are recorded). */
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        for (GuiButton button : new ArrayList<>(field_146292_n)) {
            button.func_191745_a(field_146297_k, mouseX, mouseY, partialTicks);
        }
    }

    /** keyTyped: ESC closes the screen. */
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(null);
        }
    }

    /** mouseClicked: a left click on a button calls actionPerformed. */
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        if (mouseButton == 0) {
            for (GuiButton button : new ArrayList<>(field_146292_n)) {
                if (button.func_146116_c(field_146297_k, mouseX, mouseY)) {
                    field_146290_a = button;
                    button.func_146113_a(field_146297_k.func_147118_V());
                    func_146284_a(button);
                    return;
                }
            }
        }
    }

    /** mouseReleased */
    protected void func_146286_b(int mouseX, int mouseY, int state) {
        if (field_146290_a != null && state == 0) {
            field_146290_a.func_146118_a(mouseX, mouseY);
            field_146290_a = null;
        }
    }

    /** mouseClickMove */
    protected void func_146273_a(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick) {
    }

    /** actionPerformed */
    protected void func_146284_a(GuiButton button) throws IOException {
    }

    /** setWorldAndResolution: stores the client and size, clears the buttons and calls initGui. */
    public void func_146280_a(Minecraft mc, int width, int height) {
        this.field_146297_k = mc;
        this.field_146289_q = mc.field_71466_p;
        this.field_146296_j = mc.func_175599_af();
        this.field_146294_l = width;
        this.field_146295_m = height;
        this.field_146292_n.clear();
        func_73866_w_();
    }

    /** setGuiSize */
    public void func_183500_a(int width, int height) {
        this.field_146294_l = width;
        this.field_146295_m = height;
    }

    /** initGui */
    public void func_73866_w_() {
    }

    /** handleInput: drains the queued mouse events, then the key events. */
    public void func_146269_k() throws IOException {
        while (Mouse.next()) {
            func_146274_d();
        }
        while (Keyboard.next()) {
            func_146282_l();
        }
    }

    /** handleMouseInput: converts the current mouse event to screen units and dispatches it. */
    public void func_146274_d() throws IOException {
        int x = Mouse.getEventX() * field_146294_l / Math.max(1, field_146297_k.field_71443_c);
        int y = field_146295_m - Mouse.getEventY() * field_146295_m / Math.max(1, field_146297_k.field_71440_d) - 1;
        int button = Mouse.getEventButton();
        if (Mouse.getEventButtonState()) {
            eventButton = button;
            lastMouseEvent = Minecraft.func_71386_F();
            func_73864_a(x, y, button);
        } else if (button != -1) {
            eventButton = -1;
            func_146286_b(x, y, button);
        } else if (eventButton != -1 && lastMouseEvent > 0L) {
            func_146273_a(x, y, eventButton, Minecraft.func_71386_F() - lastMouseEvent);
        }
    }

    /** handleKeyboardInput: a pressed key (or a typed character) goes to keyTyped. */
    public void func_146282_l() throws IOException {
        char character = Keyboard.getEventCharacter();
        if (Keyboard.getEventKey() == 0 && character >= ' ' || Keyboard.getEventKeyState()) {
            func_73869_a(character, Keyboard.getEventKey());
        }
    }

    /** updateScreen */
    public void func_73876_c() {
    }

    /** onGuiClosed */
    public void func_146281_b() {
    }

    /** drawDefaultBackground */
    public void func_146276_q_() {
    }

    /** drawWorldBackground */
    public void func_146270_b(int tint) {
    }

    /** doesGuiPauseGame */
    public boolean func_73868_f() {
        return true;
    }

    /** renderToolTip: draws the stack's display name. */
    protected void func_146285_a(ItemStack stack, int x, int y) {
        List<String> lines = new ArrayList<>();
        lines.add(stack.func_82833_r());
        func_146283_a(lines, x, y);
    }

    /** drawHoveringText */
    public void func_146283_a(List<String> textLines, int x, int y) {
        FontRenderer font = field_146289_q != null ? field_146289_q : field_146297_k.field_71466_p;
        int lineY = y;
        for (String line : textLines) {
            font.func_175063_a(line, x, lineY, -1);
            lineY += 10;
        }
    }

    /** drawHoveringText */
    protected void func_146279_a(String text, int x, int y) {
        List<String> lines = new ArrayList<>();
        lines.add(text);
        func_146283_a(lines, x, y);
    }

    /** getClipboardString */
    public static synchronized String func_146277_j() {
        return clipboard;
    }

    /** setClipboardString */
    public static synchronized void func_146275_d(String text) {
        clipboard = text == null ? "" : text;
    }

    /** isCtrlKeyDown */
    public static boolean func_146271_m() {
        return Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL);
    }

    /** isShiftKeyDown */
    public static boolean func_146272_n() {
        return Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
    }

    /** isAltKeyDown */
    public static boolean func_175283_s() {
        return Keyboard.isKeyDown(Keyboard.KEY_LMENU) || Keyboard.isKeyDown(Keyboard.KEY_RMENU);
    }

    /** isKeyComboCtrlA */
    public static boolean func_175278_g(int keyId) {
        return keyId == Keyboard.KEY_A && func_146271_m() && !func_146272_n() && !func_175283_s();
    }

    /** isKeyComboCtrlC */
    public static boolean func_175280_f(int keyId) {
        return keyId == Keyboard.KEY_C && func_146271_m() && !func_146272_n() && !func_175283_s();
    }

    /** isKeyComboCtrlV */
    public static boolean func_175279_e(int keyId) {
        return keyId == Keyboard.KEY_V && func_146271_m() && !func_146272_n() && !func_175283_s();
    }

    /** isKeyComboCtrlX */
    public static boolean func_175277_d(int keyId) {
        return keyId == Keyboard.KEY_X && func_146271_m() && !func_146272_n() && !func_175283_s();
    }

    /** Stand-in only: the buttons of this screen, for the host to print. */
    public List<GuiButton> getButtons() {
        return field_146292_n;
    }
}
