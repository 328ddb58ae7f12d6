/*
 * A read-only window that lists, in an 8×5 scrolling grid, every machine the API reports as
 * registered and the terminal accepts. The list is built once in the constructor, with each stack
 * set to a count of 1 and a fixed sort order, so it does not follow later changes. Clicks do
 * nothing and no slot is ever selected. close() runs its body at most once and then passes this
 * window to the owner's callback.
 */
package mekanism.cloudworks.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.machine.CloudworksMachineInfo;
import mekanism.cloudworks.client.gui.element.GuiCloudSlotScroll;
import mekanism.cloudworks.common.content.CloudworksTerminalSlots;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.common.inventory.ISlotClickHandler;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.util.LangUtils;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class GuiCloudMachineTypesWindow extends GuiWindow {

    private static final int WIDTH = 180;
    private static final int HEIGHT = 120;
    private static final int COLUMNS = 8;
    private static final int ROWS = 5;

    private final List<ItemStack> machineTypes;
    private final Consumer<GuiCloudMachineTypesWindow> onClose;
    private boolean closeNotified;

    public GuiCloudMachineTypesWindow(IGuiWrapper gui, int x, int y, Consumer<GuiCloudMachineTypesWindow> onClose) {
        super(gui, x, y, WIDTH, HEIGHT, new SelectedWindowData(CloudworksWindowTypes.CLOUD_MACHINE_TYPES));
        // A null callback becomes a no-op, so close() can call it without a check.
        this.onClose = onClose == null ? ignored -> {} : onClose;
        interactionStrategy = InteractionStrategy.ALL;
        // The list is fixed for this window's lifetime.
        machineTypes = supportedMachineTypes();
        addChild(new GuiCloudSlotScroll(gui, relativeX + 8, relativeY + 20, COLUMNS, ROWS, this::slots,
              ignored -> {}, () -> -1, ignored -> Collections.emptyList()));
    }

    /**
     * The sort runs by registry name (empty when it has none), then by func_77952_i(), then by the
     * tag's string form. Two stacks of the same item differ only by that number or tag.
     */
    private static List<ItemStack> supportedMachineTypes() {
        List<ItemStack> result = new ArrayList<>();
        for (CloudworksMachineInfo info : CloudworksAPI.machineInfos()) {
            ItemStack machine = info.machine();
            if (info.registered() && CloudworksTerminalSlots.acceptsMachine(machine)) {
                // The count is set to 1 so every entry shows as a single machine.
                machine.func_190920_e(1);
                result.add(machine);
            }
        }
        result.sort(Comparator.comparing((ItemStack stack) -> stack.func_77973_b().getRegistryName() == null ? "" :
              stack.func_77973_b().getRegistryName().toString()).thenComparingInt(ItemStack::func_77952_i)
              .thenComparing((Function<ItemStack, String>) GuiCloudMachineTypesWindow::tagSortKey));
        return result;
    }

    /**
     * An untagged stack sorts as "", placing it before tagged stacks of the same item and number.
     */
    private static String tagSortKey(ItemStack stack) {
        NBTTagCompound tag = stack.func_77978_p();
        return tag == null ? "" : tag.toString();
    }

    private List<ISlotClickHandler.IScrollableSlot> slots() {
        List<ISlotClickHandler.IScrollableSlot> result = new ArrayList<>(machineTypes.size());
        for (ItemStack stack : machineTypes) {
            // Every entry is shown with a count of 1.
            result.add(GuiCloudSlotScroll.slot(stack, 1L));
        }
        return result;
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        drawTitleText(new TextComponentString(LangUtils.localize("gui.cloudworks.cloud_machine_types")), 5);
    }

    @Override
    public void close() {
        // The flag makes repeat calls return at once, so super.close() and the callback each run
        // only once, even when the owner's close path calls close() again. The callback runs after
        // super.close().
        if (closeNotified) {
            return;
        }
        closeNotified = true;
        super.close();
        onClose.accept(this);
    }
}
