/*
 * Control window for a line with start/stop buttons, an optional offline on/off row and an
 * optional line capacity card button. All state comes from suppliers and all actions go through
 * callbacks, so the window keeps no model of its own. Tick re-reads the suppliers to set each
 * button's enabled and visible state, resizes the window and moves the capacity button into place.
 * The constructor ends by calling tick so the buttons are correct before the first frame.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.util.text.TextComponentString;

public final class GuiLineStateWindow extends GuiLineWindow {

    private static final SelectedWindowData.WindowType TYPE = type("state");

    private final MekanismButton start;
    private final MekanismButton stop;
    private final MekanismButton offlineOn;
    private final MekanismButton offlineOff;
    private final BooleanSupplier running;
    private final BooleanSupplier ready;
    private final BooleanSupplier offlineUnlocked;
    private final BooleanSupplier offlineRunning;
    private final BooleanSupplier offlineAllowed;
    private final BooleanSupplier lineCapacityAvailable;
    private final IntSupplier lineCapacityMultiplier;
    private final Runnable useLineCapacity;
    private final MekanismButton capacity;

    public GuiLineStateWindow(IGuiWrapper gui, BooleanSupplier running, BooleanSupplier ready, Consumer<Boolean> setState,
                              BooleanSupplier offlineUnlocked, BooleanSupplier offlineAllowed, BooleanSupplier offlineRunning,
                              Consumer<Boolean> setOffline, BooleanSupplier lineCapacityAvailable,
                              IntSupplier lineCapacityMultiplier, Runnable useLineCapacity) {
        // Initial height is taken from the suppliers at construction; tick recomputes it
        // afterwards.
        super(gui, 30, 52, 154, windowHeight(offlineUnlocked.getAsBoolean(), lineCapacityAvailable.getAsBoolean()),
              "state_control", TYPE);
        this.running = running;
        this.ready = ready;
        this.offlineUnlocked = offlineUnlocked;
        this.offlineRunning = offlineRunning;
        this.offlineAllowed = offlineAllowed;
        this.lineCapacityAvailable = lineCapacityAvailable;
        this.lineCapacityMultiplier = lineCapacityMultiplier;
        this.useLineCapacity = useLineCapacity;
        // Each 66 wide button of a pair sits at x 8 or 80, filling the 154 wide window with 8
        // pixel margins and a 6 pixel gap.
        start = addChild(new MekanismButton(gui, relativeX + 8, relativeY + 23, 66, 18,
          new TextComponentString(tr("start")), () -> setState.accept(true), null));
        stop = addChild(new MekanismButton(gui, relativeX + 80, relativeY + 23, 66, 18,
          new TextComponentString(tr("stop")), () -> setState.accept(false), null));
        offlineOn = addChild(new MekanismButton(gui, relativeX + 8, relativeY + 44, 66, 18,
          new TextComponentString(tr("offline_on")), () -> setOffline.accept(true), null));
        offlineOff = addChild(new MekanismButton(gui, relativeX + 80, relativeY + 44, 66, 18,
          new TextComponentString(tr("offline_off")), () -> setOffline.accept(false), null));
        // Spans both columns; its y here assumes the offline row is present, and tick moves it up
        // when that row is not.
        capacity = addChild(new MekanismButton(gui, relativeX + 8, relativeY + 65, 138, 18,
          new TextComponentString(tr("use_line_capacity_card")), useLineCapacity, null));
        tick();
    }

    public static int windowHeight(boolean unlocked, boolean capacity) {
        // 49 for the start/stop row plus 21 for each optional row: both rows give 91, capacity
        // only gives 70, neither gives 49.
        return (unlocked ? 70 : 49) + (capacity ? 21 : 0);
    }

    @Override
    public void tick() {
        super.tick();
        // Start and stop are never active together, and both are disabled while ready is false.
        start.active = ready.getAsBoolean() && !running.getAsBoolean();
        stop.active = ready.getAsBoolean() && running.getAsBoolean();
        boolean unlocked = offlineUnlocked.getAsBoolean();
        boolean capacityAvailable = lineCapacityAvailable.getAsBoolean();
        height = windowHeight(unlocked, capacityAvailable);
        offlineOn.visible = offlineOff.visible = unlocked;
        // Offline on also needs offlineAllowed; both offline buttons need ready and follow
        // offlineRunning the same way start and stop follow running.
        offlineOn.active = unlocked && offlineAllowed.getAsBoolean() && ready.getAsBoolean() && !offlineRunning.getAsBoolean();
        offlineOff.active = unlocked && ready.getAsBoolean() && offlineRunning.getAsBoolean();
        capacity.visible = capacityAvailable;
        capacity.active = capacityAvailable && ready.getAsBoolean();
        // The capacity button takes the offline row while offline mode is still locked.
        int capacityY = y + (unlocked ? 65 : 44);
        // Moves by the difference only when the row changes, so repeated ticks don't shift the
        // button further.
        if (capacity.y != capacityY) {
            capacity.move(0, capacityY - capacity.y);
        }
        if (capacityAvailable) {
            // Rebuilt each tick so the label follows the multiplier; a multiplier of 3 appends "
            // x3".
            capacity.setMessage(new TextComponentString(tr("use_line_capacity_card") +
                  " x" + lineCapacityMultiplier.getAsInt()));
        }
    }
}
