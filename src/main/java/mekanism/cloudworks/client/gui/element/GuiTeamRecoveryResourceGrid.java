/*
 * Shows recoverable resources in a 7-column, 3-row grid and turns clicks into recovery requests
 * sent to the server. mouseClicked decides by resource kind and the held stack whether a click may
 * act. onClick picks TAKE_ALL when shift is down, otherwise TAKE_STACK with an amount that depends
 * on the button. It sends the request with the container's window id, the entry's descriptor, the
 * tile's recovery offset clamped to zero or more, and the amount. nearScrollEnd reads the scroll
 * bar position and reports when at most one row remains past the visible window.
 */
package mekanism.cloudworks.client.gui.element;

import java.util.List;
import java.util.function.Supplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.element.scroll.GuiScrollBar;
import mekanism.cloudworks.common.inventory.container.ContainerCloudworksTeamRecovery;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.network.PacketCloudworksTeamRecovery;
import mekanism.cloudworks.common.tile.TileEntityCloudworksTeamRecovery;
import mekanism.common.content.qio.QIOResourceEntry;
import mekanism.common.content.qio.QIOResourceKind;
import mekanism.common.network.qio.PacketQIOViewerAction;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public class GuiTeamRecoveryResourceGrid extends GuiCloudQIOResourceGrid {

    private static final int COLUMNS = 7;
    private static final int ROWS = 3;

    private final ContainerCloudworksTeamRecovery container;

    public GuiTeamRecoveryResourceGrid(IGuiWrapper gui, int x, int y, Supplier<List<Entry>> entries, ContainerCloudworksTeamRecovery container) {
        super(gui, x, y, COLUMNS, ROWS, entries);
        this.container = container;
    }

    /**
     * Accepts button indices 0, 1 and 2 and rejects any other.
     */
    protected boolean isValidClickButton(int button) {
        return button == 0 || button == 1 || button == 2;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks outside the grid's checked area, or on empty cells, go to the parent's handling.
        if (!isMouseOverCheckWindows(mouseX, mouseY)) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        Entry entry = entryAt(mouseX, mouseY);
        if (entry == null) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        QIOResourceEntry resource = entry.resourceEntry();
        ItemStack held = minecraft.field_71439_g.field_71071_by.func_70445_o();
        QIOResourceKind kind = resource.getKind();
        // Fluid and gas cells act only on button 0, and only with an empty hand or a held stack
        // that can take that resource; the click is consumed either way.
        if (kind == QIOResourceKind.FLUID) {
            if (button == 0 && (held.func_190926_b() || PacketQIOViewerAction.canTakeFluidIntoHeldStack(resource, held))) {
                onClick(mouseX, mouseY, button);
            }
            return true;
        }
        if (kind == QIOResourceKind.GAS) {
            if (button == 0 && (held.func_190926_b() || PacketQIOViewerAction.canTakeGasIntoHeldStack(resource, held))) {
                onClick(mouseX, mouseY, button);
            }
            return true;
        }
        if (kind == QIOResourceKind.ITEM) {
            // With shift down an item click always proceeds, and onClick sends TAKE_ALL.
            if (GuiScreen.func_146272_n()) {
                onClick(mouseX, mouseY, button);
            } else if (held.func_190926_b() || (button == 0 || button == 2) && PacketQIOViewerAction.canTakeIntoHeldStack(resource, held)) {
                onClick(mouseX, mouseY, button);
            }
            return true;
        }
        // Other kinds are consumed without sending anything.
        return true;
    }

    public void onClick(double mouseX, double mouseY, int button) {
        Entry entry = entryAt(mouseX, mouseY);
        if (entry == null) {
            return;
        }
        PacketCloudworksTeamRecovery.Operation operation = GuiScreen.func_146272_n()
              ? PacketCloudworksTeamRecovery.Operation.TAKE_ALL : PacketCloudworksTeamRecovery.Operation.TAKE_STACK;
        // TAKE_ALL sends 0 as the amount and is exempt from the positive-amount check below.
        long amount = operation == PacketCloudworksTeamRecovery.Operation.TAKE_ALL ? 0 : requestedAmount(entry, button);
        // A TAKE_STACK request for zero, such as an empty item, is not sent.
        if (amount <= 0 && operation != PacketCloudworksTeamRecovery.Operation.TAKE_ALL) {
            return;
        }
        int offset = Math.max(0, ((TileEntityCloudworksTeamRecovery) container.getTileEntity()).getRecoveryOffset());
        CloudworksNetwork.CHANNEL.sendToServer(new PacketCloudworksTeamRecovery.Request(container.field_75152_c, operation, entry.descriptor(), offset, amount));
    }

    /**
     * Non-item kinds request the whole stored amount. Items are capped at the smaller of stored
     * and max stack size, and empty items cap at 0. With 100 stored and a 64-item stack: left
     * gives 64, right 32, middle 1; with 5 stored: 5, 2 and 1.
     */
    private long requestedAmount(Entry entry, int button) {
        QIOResourceEntry resource = entry.resourceEntry();
        long stored = resource.getAmount();
        if (resource.getKind() != QIOResourceKind.ITEM) {
            return stored;
        }
        ItemStack item = resource.getItem();
        long max = Math.min(stored, item.func_190926_b() ? 0 : item.func_77976_d());
        if (button == 1) {
            return Math.max(1, max / 2);
        }
        if (button == 2) {
            return Math.min(1, max);
        }
        return max;
    }

    /**
     * Treats the first scroll-bar child's selection as the top visible row; with no scroll bar or
     * no entries it reports true.
     */
    public boolean nearScrollEnd() {
        int firstRow = -1;
        for (GuiElement child : children()) {
            if (child instanceof GuiScrollBar) {
                firstRow = ((GuiScrollBar) child).getCurrentSelection();
                break;
            }
        }
        List<Entry> entries = getSortedEntries();
        if (firstRow < 0 || entries.isEmpty()) {
            return true;
        }
        // Ceiling division: 30 entries make (30+6)/7 = 5 rows.
        int totalRows = (entries.size() + COLUMNS - 1) / COLUMNS;
        // With 5 rows, a top row of 1 gives 1+3+1 = 5 and returns true; a top row of 0 gives 4 and
        // returns false.
        return firstRow + ROWS + 1 >= totalRows;
    }
}
