/*
 * Shows the player's cloud lines as a filterable list and turns button presses into create and
 * delete requests for the server. Requests wait in a FIFO queue and are sent one at a time from
 * func_73876_c. Each send records the container's view version, and the next newer view ends the
 * wait, refreshes the cached snapshot and sets the feedback text. Side tabs open the cache,
 * energy, upgrade, warehouse, recycle and status windows once a session exists. One shared player
 * inventory window follows whichever cache, energy or upgrade window was selected last.
 */
package mekanism.cloudworks.client.gui;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import mekanism.client.gui.GuiMekanism;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.tab.GuiEnergyTab;
import mekanism.client.gui.element.tab.GuiSecurityTab;
import mekanism.client.gui.element.window.GuiPlayerInventoryWindow;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.client.gui.element.GuiCloudLineList;
import mekanism.cloudworks.client.gui.element.tab.GuiCloudCacheTab;
import mekanism.cloudworks.client.gui.element.tab.GuiCloudEnergyTab;
import mekanism.cloudworks.client.gui.element.tab.GuiCloudRecycleTab;
import mekanism.cloudworks.client.gui.element.tab.GuiCloudStatusTab;
import mekanism.cloudworks.client.gui.element.tab.GuiCloudTeamTab;
import mekanism.cloudworks.client.gui.element.tab.GuiCloudUpgradeTab;
import mekanism.cloudworks.client.gui.element.tab.GuiCloudWarehousesTab;
import mekanism.cloudworks.common.CloudworksCommonProxy;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.cloudworks.common.tile.TileEntityCloudDashboard;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.util.LangUtils;
import mekanism.common.util.MekanismUtils;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Keyboard;

@SideOnly(Side.CLIENT)
public final class GuiCloudworksCloud extends GuiMekanism<ContainerCloudworks> {

    private static final int DIRECTORY_X = 8;
    private static final int DIRECTORY_Y = 44;
    private static final int DIRECTORY_W = 368;
    private static final int DIRECTORY_H = 152;
    private static final int ROW_HEIGHT = 26;
    private static final int TITLE_Y = 6;
    private static final long DOUBLE_CLICK_MS = 350L;

    /**
     * Decides which lines the directory shows from their enabled flag: ALL keeps every line,
     * ACTIVE only enabled ones and OFF only disabled ones.
     */
    private enum LineFilter {
        ALL("filter_all") { boolean accepts(boolean enabled) { return true; } },
        ACTIVE("filter_active") { boolean accepts(boolean enabled) { return enabled; } },
        OFF("filter_off") { boolean accepts(boolean enabled) { return !enabled; } };

        /**
         * Suffix of the localization key under cloudworks.cloud., shown on the filter button.
         */
        private final String key;

        LineFilter(String key) {
            this.key = key;
        }

        abstract boolean accepts(boolean enabled);

        String label() {
            return LangUtils.localize("cloudworks.cloud." + key);
        }
    }

    private final ContainerCloudworks container;
    private final InventoryPlayer inventory;
    /**
     * Pending create and delete requests in arrival order; func_73876_c removes the head only when
     * no request is awaiting a reply, and an error reply clears the rest.
     */
    private final Deque<Edit> edits = new ArrayDeque<>();
    /**
     * Filtered rows read by lineList through a supplier, so rebuildRows refills this same instance
     * instead of replacing it.
     */
    private final List<GuiCloudLineList.Entry> rows = new ArrayList<>();

    private GuiCloudCacheTab cacheTab;
    private GuiCloudEnergyTab energyTab;
    private GuiCloudUpgradeTab upgradeTab;
    private GuiCloudWarehousesTab warehousesTab;
    private GuiCloudRecycleTab recycleTab;
    private GuiCloudStatusTab statusTab;
    private GuiCloudTeamTab teamTab;
    private GuiPlayerInventoryWindow inventoryWindow;
    /**
     * Context handed to the shared inventory window; it starts at the cache context and is moved
     * by addWindow, setSelectedWindow and removeWindow.
     */
    private SelectedWindowData activeInventoryContext = CloudworksWindowTypes.CLOUD_CACHE_DATA;
    /**
     * Set once super.initPinnedWindows has run, which is held back until the container has a
     * session.
     */
    private boolean pinnedWindowsInitialized;
    private LineFilter filter = LineFilter.ALL;
    /**
     * Last snapshot taken from the container; it starts as EMPTY so the energy tab and header text
     * can read it before any data arrives.
     */
    private CloudworksGuiData pageSnapshot = CloudworksGuiData.EMPTY;
    /**
     * seenVersion is the last view version copied into pageSnapshot, starting at -1 so the first
     * update always copies; sentVersion is the view version at the moment the current request went
     * out.
     */
    private long seenVersion = -1L;
    private long sentVersion = -1L;
    /**
     * True from sending a request until a view newer than sentVersion arrives; while it is set no
     * further edit is sent.
     */
    private boolean waiting;
    /**
     * Operation of the last request sent; it is kept after the reply so func_73876_c can react to
     * a finished CREATE or DELETE, then cleared.
     */
    private CloudworksNetwork.Operation inFlight;
    private String feedback = "";
    private int scrollOffset;
    /**
     * selectedLine is the id of the highlighted row, or null; confirmDelete holds the id armed by
     * a first delete press.
     */
    private UUID selectedLine;
    private UUID confirmDelete;
    private long lastClickTime = -1L;
    private int lastClickIndex = -1;

    private MekanismButton filterButton;
    private MekanismButton actionButton;
    private GuiCloudLineList lineList;

    public GuiCloudworksCloud(InventoryPlayer inventory) {
        this(inventory, null);
    }

    public GuiCloudworksCloud(InventoryPlayer inventory, @Nullable TileEntityCloudDashboard dashboard) {
        // Without a dashboard the container is built over the host that heldTerminalHost returns
        // for inventory.field_70458_d.
        this(new ContainerCloudworks(inventory, dashboard != null ? dashboard : CloudworksCommonProxy.heldTerminalHost(inventory.field_70458_d)), inventory);
    }

    public GuiCloudworksCloud(ContainerCloudworks container, InventoryPlayer inventory) {
        super(container);
        this.container = container;
        this.inventory = inventory;
        // Fixed size of 384 by 212; the action button x, the title width and the feedback y are
        // all derived from these two fields.
        field_146999_f = 384;
        field_147000_g = 212;
    }

    private String tr(String key) {
        return LangUtils.localize("cloudworks.cloud." + key);
    }

    @Override
    protected void addGuiElements() {
        super.addGuiElements();
        // The filter and action buttons sit 24 above the directory, at y 20; the action button
        // ends 8 from the right edge (384 - 92 + 84 = 376).
        filterButton = addButton(new MekanismButton(this, DIRECTORY_X, DIRECTORY_Y - 24, 96, 14, new TextComponentString(filter.label()), this::cycleFilter, null, null));
        actionButton = addButton(new MekanismButton(this, field_146999_f - 92, DIRECTORY_Y - 24, 84, 14, new TextComponentString(tr("create")), this::createOrDelete, null, getOnHover(() -> new TextComponentString(actionHover()))));
        // A single selection goes through selectLine; the list's second callback opens the entry's
        // line screen.
        lineList = addButton(new GuiCloudLineList(this, DIRECTORY_X, DIRECTORY_Y, DIRECTORY_W, DIRECTORY_H, () -> rows, () -> selectedLine, this::selectLine, entry -> openLine(entry.id, entry.name)));
        cacheTab = addButton(new GuiCloudCacheTab(this, 6, container, () -> cacheTab));
        energyTab = addButton(new GuiCloudEnergyTab(this, 32, container, () -> energyTab));
        upgradeTab = addButton(new GuiCloudUpgradeTab(this, 58, container, () -> upgradeTab));
        warehousesTab = addButton(new GuiCloudWarehousesTab(this, 84, container, () -> warehousesTab));
        recycleTab = addButton(new GuiCloudRecycleTab(this, 110, container, () -> recycleTab));
        statusTab = addButton(new GuiCloudStatusTab(this, 136, container, () -> statusTab));
        // The team tab exists only on a team terminal, so teamTab stays null otherwise.
        if (container.isTeamTerminal()) {
            teamTab = addButton(new GuiCloudTeamTab(this, 6, container, () -> teamTab));
        }
        // Called here so the tabs start inactive when no session exists yet; func_73876_c calls it
        // again on every call.
        setTabsReady();
        GuiEnergyTab energyStatusTab = new GuiEnergyTab(this, this::getEnergyTabText);
        // Shifted down by ROW_HEIGHT - 1, that is 25.
        energyStatusTab.move(0, ROW_HEIGHT - 1);
        addButton(energyStatusTab);
        // The security tab needs a dashboard tile, which the held-terminal constructor path does
        // not pass.
        if (container.dashboard() != null) {
            addButton(new GuiSecurityTab(this, container.dashboard(), 6));
        }
    }

    @Override
    protected void initPinnedWindows() {
        // Pinned windows are held back until a session exists; until then pinnedWindowsInitialized
        // stays false and func_73876_c retries on every call.
        if (container.session() != null) {
            super.initPinnedWindows();
            pinnedWindowsInitialized = true;
        }
    }

    private void setTabsReady() {
        // A tab is active only with a session and while no window of its type is open, so pressing
        // it cannot open a second copy.
        boolean ready = container.session() != null;
        cacheTab.active = ready && getWindows().stream().noneMatch(window -> window instanceof GuiCloudCacheWindow);
        energyTab.active = ready && getWindows().stream().noneMatch(window -> window instanceof GuiCloudEnergyWindow);
        upgradeTab.active = ready && getWindows().stream().noneMatch(window -> window instanceof GuiCloudUpgradeWindow);
        warehousesTab.active = ready && getWindows().stream().noneMatch(window -> window instanceof GuiCloudWarehousesWindow);
        recycleTab.active = ready && getWindows().stream().noneMatch(window -> window instanceof GuiCloudRecycleWindow);
        statusTab.active = ready && getWindows().stream().noneMatch(window -> window instanceof GuiCloudStatusWindow);
    }

    @Override
    public void addWindow(GuiWindow window) {
        // Cache, energy and upgrade windows become the inventory context and bring the shared
        // inventory window along before they are added.
        SelectedWindowData context = inventoryContext(window);
        if (context != null) {
            activeInventoryContext = context;
            ensureInventoryOpen(window);
        }
        super.addWindow(window);
    }

    private void ensureInventoryOpen(GuiWindow anchor) {
        if (inventoryWindow != null) {
            //An inventory is already open, just focus it instead of opening a new one
            focusWindow(inventoryWindow);
            return;
        }
        // Places the inventory 4 to the right of the anchor, clamped into [-field_147003_i,
        // field_146294_l - field_147003_i - 178]; with field_147003_i 100, field_146294_l 480 and
        // an anchor right edge of 250, min(254, 202) gives 202. y is clamped the same way against
        // 101.
        int x = Math.max(-field_147003_i, Math.min(anchor.getRelativeRight() + 4, field_146294_l - field_147003_i - 178));
        int y = Math.max(-field_147009_r, Math.min(anchor.getRelativeY(), field_146295_m - field_147009_r - 101));
        // The close callback clears inventoryWindow, so the next inventory-backed window opens a
        // fresh one.
        inventoryWindow = new GuiPlayerInventoryWindow(this, x, y, CloudworksWindowTypes.CLOUD_INVENTORY_DATA, () -> activeInventoryContext, container.getPlayerInventorySlots(), null, () -> inventoryWindow = null);
        //Add the inventory window via super to avoid re-entering this method and creating another inventory
        super.addWindow(inventoryWindow);
    }

    @Override
    public void setSelectedWindow(SelectedWindowData selectedWindow) {
        if (CloudworksWindowTypes.isTerminalInventoryWindow(selectedWindow)) {
            //Remember which inventory-backed window was selected last so the shared inventory window follows it
            activeInventoryContext = selectedWindow;
        }
        super.setSelectedWindow(selectedWindow);
    }

    @Override
    public void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        //Note: We need to update the selection before we actually call super as it is responsible for letting all the children windows handle the click
        SelectedWindowData context = inventoryContext(getWindowHovering(mouseX, mouseY));
        // Only a hovered cache, energy or upgrade window changes the selection; hovering anything
        // else gives null and leaves the selection as it was.
        if (context != null) {
            setSelectedWindow(context);
        }
        super.func_73864_a(mouseX, mouseY, button);
    }

    @Override
    public void removeWindow(GuiWindow window) {
        // Removed first so the search below sees only the windows that remain.
        super.removeWindow(window);
        if (window == inventoryWindow) {
            inventoryWindow = null;
        }
        // Closing a window that is not inventory-backed never touches the shared inventory.
        SelectedWindowData closedContext = inventoryContext(window);
        if (closedContext == null) {
            return;
        }
        SelectedWindowData nextContext = null;
        // Takes the first inventory-backed window in getWindows order as the replacement context.
        for (GuiWindow remaining : getWindows()) {
            nextContext = inventoryContext(remaining);
            if (nextContext != null) {
                break;
            }
        }
        // With no inventory-backed window left, the shared inventory is closed too; the field is
        // cleared before close() so it is already null whatever close() triggers.
        if (nextContext == null) {
            GuiPlayerInventoryWindow inventory = inventoryWindow;
            inventoryWindow = null;
            if (inventory != null) {
                inventory.close();
            }
        } else if (closedContext.equals(activeInventoryContext)) {
            activeInventoryContext = nextContext;
            if (inventoryWindow != null && getWindows().iterator().next() == inventoryWindow) {
                //If the top window is the player inventory window, refocus it so it picks up the new active context
                inventoryWindow.onFocused();
            }
        }
    }

    /**
     * Maps only cache, energy and upgrade windows to their inventory context; every other window,
     * and null, gives null.
     */
    private static SelectedWindowData inventoryContext(GuiWindow window) {
        if (window instanceof GuiCloudCacheWindow) {
            return CloudworksWindowTypes.CLOUD_CACHE_DATA;
        } else if (window instanceof GuiCloudEnergyWindow) {
            return CloudworksWindowTypes.CLOUD_ENERGY_DATA;
        } else if (window instanceof GuiCloudUpgradeWindow) {
            return CloudworksWindowTypes.CLOUD_UPGRADE_DATA;
        }
        return null;
    }

    /**
     * Builds the energy tab tooltip from pageSnapshot: the pool energy against its maximum, or the
     * unlimited text, then the receiving and sending relay energy.
     */
    private List<ITextComponent> getEnergyTabText() {
        List<ITextComponent> info = new ArrayList<>();
        boolean unlimited = pageSnapshot.overview.unlimited;
        double energy = pageSnapshot.overview.energy;
        double maxEnergy = pageSnapshot.overview.maxEnergy;
        info.add(new TextComponentString(LangUtils.localize("gui.cloudworks.energy_pool")
                + ": " + (unlimited ? tr("unlimited") : MekanismUtils.getEnergyDisplay(energy, maxEnergy))));
        info.add(new TextComponentString(LangUtils.localize("gui.cloudworks.energy_receiving_relay")
                + ": " + MekanismUtils.getEnergyDisplay(pageSnapshot.overview.receivingEnergy)));
        info.add(new TextComponentString(LangUtils.localize("gui.cloudworks.energy_sending_relay")
                + ": " + MekanismUtils.getEnergyDisplay(pageSnapshot.overview.sendingEnergy)));
        return info;
    }

    private void openUpgradeWindow() {
        for (GuiWindow window : new ArrayList<>(getWindows())) {
            if (window instanceof GuiCloudUpgradeWindow) {
                focusWindow(window);
                return;
            }
        }
        addWindow(new GuiCloudUpgradeWindow(this, (field_146294_l - 220) / 2 - field_147003_i,
                8, container));
    }

    private void openEnergyWindow() {
        for (GuiWindow window : new ArrayList<>(getWindows())) {
            if (window instanceof GuiCloudEnergyWindow) {
                focusWindow(window);
                return;
            }
        }
        addWindow(new GuiCloudEnergyWindow(this, (field_146294_l - 300) / 2 - field_147003_i,
                8, container));
    }

    private void openRecycleWindow() {
        for (GuiWindow window : new ArrayList<>(getWindows())) {
            if (window instanceof GuiCloudRecycleWindow) {
                focusWindow(window);
                return;
            }
        }
        addWindow(new GuiCloudRecycleWindow(this, (field_146294_l - 250) / 2 - field_147003_i,
                8, container));
    }

    private void openCacheWindow() {
        for (GuiWindow window : new ArrayList<>(getWindows())) {
            if (window instanceof GuiCloudCacheWindow) {
                focusWindow(window);
                return;
            }
        }
        GuiCloudCacheWindow window = new GuiCloudCacheWindow(this, (field_146294_l - 344) / 2 - field_147003_i,
                8, container);
        addWindow(window);
    }

    private void openWarehousesWindow() {
        for (GuiWindow window : new ArrayList<>(getWindows())) {
            if (window instanceof GuiCloudWarehousesWindow) {
                focusWindow(window);
                return;
            }
        }
        addWindow(new GuiCloudWarehousesWindow(this, (field_146294_l - 344) / 2 - field_147003_i,
                8, container));
    }

    private String actionHover() {
        // With no selection the hover text is create; otherwise it is the delete text, switching
        // to the shift variant while either shift key is down.
        return selectedLine == null ? tr("create") : tr(isShiftHeld() ? "delete_shift" : "delete");
    }

    private static boolean isShiftHeld() {
        return Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
    }

    private void cycleFilter() {
        LineFilter[] values = LineFilter.values();
        // Steps through the constants in order and wraps around: ALL to ACTIVE to OFF and back to
        // ALL, since (2 + 1) % 3 = 0.
        filter = values[(filter.ordinal() + 1) % values.length];
        filterButton.setMessage(new TextComponentString(filter.label()));
        // Selection and scroll are reset because the selected line may not pass the new filter;
        // rows are rebuilt from the cached snapshot without a server round trip.
        selectedLine = null;
        scrollOffset = 0;
        rebuildRows(pageSnapshot.overview.lines);
    }

    private void createOrDelete() {
        // With no selection the button creates; otherwise a delete needs shift or a second press
        // on the same armed line. Example: the first press arms confirmDelete and shows the
        // confirm text, and the second press queues DELETE and disarms.
        if (selectedLine == null) {
            queue(CloudworksNetwork.Operation.CREATE, null, "");
        } else if (isShiftHeld() || selectedLine.equals(confirmDelete)) {
            queue(CloudworksNetwork.Operation.DELETE, selectedLine, "");
            confirmDelete = null;
        } else {
            confirmDelete = selectedLine;
            feedback = tr("confirm_delete");
        }
    }

    private void queue(CloudworksNetwork.Operation operation, UUID line, String value) {
        // Only queues the request; func_73876_c sends it once no other request is waiting, so the
        // saving text shows before anything is sent.
        edits.add(new Edit(operation, line, value));
        feedback = LangUtils.localize("cloudworks.editor.saving");
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        // Retries until a session exists, since initPinnedWindows does nothing before then.
        if (!pinnedWindowsInitialized) {
            initPinnedWindows();
        }
        setTabsReady();
        // Only a changed view version refreshes the snapshot, the feedback and the rows.
        if (seenVersion != container.viewVersion()) {
            seenVersion = container.viewVersion();
            pageSnapshot = container.guiData();
            // Any view newer than the one current at send time counts as the reply. Example: a
            // request sent at version 5 ends its wait when version 6 arrives.
            if (waiting && seenVersion > sentVersion) {
                waiting = false;
                // An error status drops every edit still queued and shows the status as localized
                // feedback; any other status shows the saved text.
                if (container.status().startsWith("cloudworks.error.")) {
                    edits.clear();
                    feedback = LangUtils.localize(container.status());
                } else {
                    feedback = LangUtils.localize("cloudworks.editor.saved");
                }
            }
            List<CloudworksGuiData.Line> lines = pageSnapshot.overview.lines;
            // These checks run while inFlight still names the finished request; a successful
            // DELETE clears the selection and its confirmation.
            if (!waiting && inFlight == CloudworksNetwork.Operation.DELETE && !container.status().startsWith("cloudworks.error.")) {
                selectedLine = null;
                confirmDelete = null;
            }
            // A successful CREATE opens the line named by the snapshot's graph, leaving this
            // screen, but only when the graph carries an id.
            if (!waiting && inFlight == CloudworksNetwork.Operation.CREATE && !container.status().startsWith("cloudworks.error.")) {
                CloudworksGuiData.Graph next = pageSnapshot.graph;
                if (next.id != null) {
                    openLine(next.id, next.name);
                }
            }
            // inFlight is cleared only once the wait has ended, so a later view version still sees
            // it if this one was not the reply.
            if (!waiting) {
                inFlight = null;
            }
            rebuildRows(lines);
        }
        // At most one request is sent per call, and only with no reply pending and a live session;
        // sentVersion takes the current view version just before sending.
        if (!waiting && !edits.isEmpty() && container.session() != null) {
            Edit edit = edits.removeFirst();
            sentVersion = container.viewVersion();
            waiting = true;
            inFlight = edit.operation;
            container.sendAction(edit.operation, edit.line, edit.value);
        }
        // Runs on every call so the button label follows selection changes made by clicks and by
        // replies.
        refreshAction();
    }

    private void refreshAction() {
        boolean selected = selectedLine != null;
        actionButton.setMessage(new TextComponentString(selected ? tr("delete") : tr("create")));
    }

    private void rebuildRows(List<CloudworksGuiData.Line> lines) {
        // rows is cleared and refilled in place for the list's supplier; lines marked unavailable
        // are dropped before the filter applies, and the snapshot order is kept.
        rows.clear();
        for (CloudworksGuiData.Line entry : lines) {
            if (!entry.available) {
                continue;
            }
            boolean enabled = entry.enabled;
            if (!filter.accepts(enabled)) {
                continue;
            }
            rows.add(new GuiCloudLineList.Entry(entry.id, entry.name, enabled, entry.nodeCount, entry.energy,
                    entry.maxEnergy, entry.icon, entry.markers, entry.runWhileOwnerOffline));
        }
    }

    private void openLine(UUID id, String name) {
        // Replaces this screen with the line editor, on the same container and inventory.
        field_146297_k.func_147108_a(new GuiCloudworksLine(container, inventory, id, name));
    }

    private void selectLine(GuiCloudLineList.Entry entry) {
        // A null entry clears the selection; any selection change disarms a pending delete
        // confirmation.
        selectedLine = entry == null ? null : entry.id;
        confirmDelete = null;
    }

    @Override
    protected void drawForegroundText(int mouseX, int mouseY) {
        // The title spans the screen width less 8.
        drawScaledScrollingString(new TextComponentString(tr("title")), 4, TITLE_Y, IFancyFontRenderer.TextAlignment.LEFT, 2506056, field_146999_f - 8, 3F, false, 1f, getTimeOpened());
        // Usage reads total/unlocked from the snapshot, for example 3/5.
        int total = pageSnapshot.overview.total;
        int unlocked = pageSnapshot.overview.unlocked;
        drawScaledScrollingString(new TextComponentString(tr("usage") + " " + total + "/" + unlocked),
                118, 24, IFancyFontRenderer.TextAlignment.LEFT, 2506056, 100, 3F, false, 1f, getTimeOpened());
        // The feedback line sits 12 above the bottom, at y 200, and is hidden while empty.
        if (!feedback.isEmpty()) {
            drawScaledScrollingString(new TextComponentString(feedback), DIRECTORY_X, field_147000_g - 12, IFancyFontRenderer.TextAlignment.LEFT, 2506056, DIRECTORY_W, 3F, false, 1f, getTimeOpened());
        }
        super.drawForegroundText(mouseX, mouseY);
    }

    /**
     * One queued request: the operation, the target line id (null for CREATE) and a value, which
     * the shown callers always pass as empty.
     */
    private static final class Edit {

        final CloudworksNetwork.Operation operation;
        final UUID line;
        final String value;

        Edit(CloudworksNetwork.Operation operation, UUID line, String value) {
            this.operation = operation;
            this.line = line;
            this.value = value;
        }
    }
}
