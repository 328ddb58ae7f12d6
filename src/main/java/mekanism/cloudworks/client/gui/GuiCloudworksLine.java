/*
 * Runs the editor for one production line. In observer mode it shows the server's stored
 * configuration with gauges and read-only windows; in edit mode the canvas and property windows
 * change a local draft held by the editor model. A BEGIN request starts edit mode, and its reply
 * snapshot seeds the model. After that, each update call encodes the draft and sends a SYNC
 * whenever the bytes differ from the last acknowledged copy, with at most one sync outstanding.
 * Export, blueprint opening and commit are deferred until the server has acknowledged the latest
 * draft. Server replies are detected by comparing container version counters against stored
 * copies, and one refresh routine then enables or hides every control from the editing, pending
 * and busy flags.
 */
package mekanism.cloudworks.client.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import mekanism.client.gui.GuiMekanism;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.button.MekanismImageButton;
import mekanism.client.gui.element.text.GuiTextField;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.client.gui.element.GuiCloudSlotScroll;
import mekanism.cloudworks.client.gui.line.CloudworksChannelIcons;
import mekanism.cloudworks.client.gui.line.CloudworksLineEditorModel;
import mekanism.cloudworks.client.gui.line.CloudworksLineGauges;
import mekanism.cloudworks.client.gui.line.CloudworksLineWindowFactory;
import mekanism.cloudworks.client.gui.line.CloudworksMachinePalette;
import mekanism.cloudworks.client.gui.line.GuiLineBlueprintNeedsWindow;
import mekanism.cloudworks.client.gui.line.GuiLineBlueprintWindow;
import mekanism.cloudworks.client.gui.line.GuiLineCanvas;
import mekanism.cloudworks.client.gui.line.GuiLineChannelWindow;
import mekanism.cloudworks.client.gui.line.GuiLineEnergyWindow;
import mekanism.cloudworks.client.gui.line.GuiLineIdentityWindow;
import mekanism.cloudworks.client.gui.line.GuiLineInfiniteResourceWindow;
import mekanism.cloudworks.client.gui.line.GuiLineLinkWindow;
import mekanism.cloudworks.client.gui.line.GuiLineMachineUsageWindow;
import mekanism.cloudworks.client.gui.line.GuiLineMachineWindow;
import mekanism.cloudworks.client.gui.line.GuiLineNodePaletteWindow;
import mekanism.cloudworks.client.gui.line.GuiLineNodeUpgradeWindow;
import mekanism.cloudworks.client.gui.line.GuiLinePalette;
import mekanism.cloudworks.client.gui.line.GuiLineResourceTypeTab;
import mekanism.cloudworks.client.gui.line.GuiLineStateWindow;
import mekanism.cloudworks.client.gui.line.GuiLineUpgradeViewWindow;
import mekanism.cloudworks.client.gui.line.GuiLineUpgradeWindow;
import mekanism.cloudworks.client.gui.line.GuiLineWindow;
import mekanism.cloudworks.common.blueprint.CloudworksBlueprint;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksLineDraftCodec;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.network.PacketCloudworksBlueprint;
import mekanism.cloudworks.common.network.PacketCloudworksLineEdit;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.registries.CloudworksItems;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetype;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetypes;
import mekanism.common.inventory.ISlotClickHandler;
import mekanism.common.util.LangUtils;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Line editor screen. The canvas, node palette and property windows work on a shared draft that is synced to the
 * server while editing and committed on confirm.
 */
@SideOnly(Side.CLIENT)
public final class GuiCloudworksLine extends GuiMekanism<ContainerCloudworks> {
    /**
     * Number of update calls during which drafts are not synced after the server answers a sync
     * with the busy error; set in the edit-result handling and counted down at the start of each
     * update call.
     */
    private static final int SYNC_BUSY_COOLDOWN_TICKS = 40;
    /**
     * Palette page ids, kept contiguous from PALETTE_MACHINES to PALETTE_SUPPORT because
     * selectPalettePage rejects anything outside that range and the tab arrays in
     * createPaletteWindow list the pages in this order.
     */
    private static final int PALETTE_MACHINES = 0;
    private static final int PALETTE_CHANNELS = 1;
    private static final int PALETTE_SPECIAL = 2;
    private static final int PALETTE_SUPPORT = 3;
    /**
     * Identity keys for managedWindows, so node and link property windows each occupy a single
     * slot; opening another node or link replaces the window in that slot, whereas other windows
     * are keyed by their class.
     */
    private static final Object NODE_WINDOW_KEY = new Object();
    private static final Object LINK_WINDOW_KEY = new Object();
    private final ContainerCloudworks container;
    private final InventoryPlayer inventory;
    /**
     * Id of the line being shown; compared with the graph id in the container's gui data to decide
     * whether the server's data belongs to this line.
     */
    private final UUID line;
    private final CloudworksLineEditorModel model = new CloudworksLineEditorModel();
    private final CloudworksViewport viewport = new CloudworksViewport();
    /**
     * Controls shown only in edit mode and only in observer mode respectively; both lists are
     * cleared and refilled on each init because addGuiElements creates new button objects each
     * time.
     */
    private final List<GuiElement> editControls = new ArrayList<>(), observerControls = new ArrayList<>();
    /**
     * Open windows by key (a window class or one of the two identity keys). Entries go stale when
     * a window closes itself, so openWindow and closeDraftWindows prune entries whose window is no
     * longer in getWindows.
     */
    private final Map<Object, GuiWindow> managedWindows = new HashMap<>();
    /**
     * Toolbar buttons mapped to the window class they open, so refreshControls can disable a
     * button while its window is already open.
     */
    private final Map<GuiElement, Class<? extends GuiWindow>> windowControls = new HashMap<>();
    private GuiLineCanvas canvas;
    private MekanismButton place, remove, confirm, reload;
    private GuiCloudSlotScroll paletteSlots;
    private final List<GuiLineResourceTypeTab> paletteTabs = new ArrayList<>();
    private MekanismButton paletteTypeButton, paletteBlueprints;
    private GuiTextField paletteSearch;
    private GuiLinePalette paletteContent;
    /**
     * Category ids and their translation keys from the last machine palette projection, in
     * projection order; cyclePaletteType steps through the ids and paletteTypeLabel looks up the
     * key.
     */
    private final List<String> machineCategoryIds = new ArrayList<>();
    private final Map<String, String> machineCategoryKeys = new LinkedHashMap<>();
    /**
     * Model indices of the machines and channels that pass the current category, filter and
     * search; a visible slot number maps to a model index through these lists.
     */
    private List<Integer> visibleMachineIndices = Collections.emptyList();
    private List<Integer> visibleChannelIndices = Collections.emptyList();
    /**
     * cachedChannelQuery starts as null so the first refreshChannelIndices call never matches the
     * cache and always builds the list.
     */
    private String selectedMachineCategory = "cloudworks:all", paletteQuery = "", cachedChannelQuery;
    /**
     * channelFilter is kept in 0..2 by floorMod: 0 shows all channels, 1 inputs and 2 outputs, as
     * paletteTypeLabel reads it. The cached values start at -1 to force the first rebuild.
     */
    private int channelFilter, cachedChannelFilter = -1, cachedChannelPage = -1, cachedChannelCount = -1;
    private int palettePage = PALETTE_MACHINES;
    /**
     * cachedMachineRegistryVersion starts at Long.MIN_VALUE so the first refresh always rebuilds.
     * paletteSlotsVersion increases on every machine or channel rebuild and is the cache key the
     * slot scroll reads.
     */
    private long cachedMachineRegistryVersion = Long.MIN_VALUE, paletteSlotsVersion;
    /**
     * editing: the draft is being edited. pending: a BEGIN, RELOAD or COMMIT awaits its reply.
     * syncInFlight: a SYNC awaits its reply. loaded: server data for this line has arrived.
     * requested: VIEW_LINE was sent. fitPending: fit the canvas once after loading. statePending:
     * an observer-mode state action awaits a view update. editStale: the server reported the draft
     * stale, so syncing stops until a reload.
     */
    private boolean editing, pending, syncInFlight, loaded, requested, returnAfterCommit,
          suppressAutoEdit, fitPending = true, statePending, editStale, reloadConfirmed;
    /**
     * A last index of -1 means no earlier palette click, so the next click cannot complete a
     * double click.
     */
    private int syncBusyCooldown, rightX, lastMachine = -1, lastChannel = -1;
    /**
     * editVersion is the last edit-result version handled. stateVersion is the view version
     * recorded when an observer-mode state action was sent.
     */
    private long editVersion, stateVersion, lastMachineClick, lastChannelClick;
    private String feedback = "";
    /**
     * Encoded drafts. acknowledgedDraft is what the server last confirmed and sentDraft is the
     * payload of the latest SYNC. Byte comparison decides whether local edits exist, independent
     * of object identity.
     */
    private byte[] acknowledgedDraft, sentDraft;
    /**
     * One-entry cache of the encoded model draft, valid only for the same draft object at the same
     * model draft version.
     */
    private long cachedDraftBytesVersion = Long.MIN_VALUE;
    private CloudworksLineDraft cachedDraftObject;
    private byte[] cachedDraftBytes;
    private MekanismImageButton undo, redo, batchDelete, copySelection;
    /**
     * deleteConfirmed marks that the first of the two presses for batch delete has happened.
     * openNeedsAfterBegin makes the BEGIN reply open the blueprint needs window.
     */
    private boolean diagnostics, deleteConfirmed, openNeedsAfterBegin;
    /**
     * Copy of the selection taken at the first delete press; the second press deletes only if the
     * selection still equals it.
     */
    private Set<UUID> deleteSelection = Collections.emptySet();
    private long blueprintVersion;
    /**
     * Action deferred until the draft is acknowledged. With afterSyncDiscardsDraft set, it runs
     * without first syncing local edits and survives error replies and timeouts; reload uses this.
     */
    private Runnable afterSync;
    private boolean afterSyncDiscardsDraft;
    /**
     * The gui data object last passed to model.refreshBudget; when the container returns a
     * different object, the update method recalculates the budget once.
     */
    private CloudworksGuiData budgetSnapshot;

    /**
     * Records the container's current edit and blueprint result versions so results that already
     * existed when this screen opened are not handled as new.
     */
    public GuiCloudworksLine(ContainerCloudworks container, InventoryPlayer inventory, UUID line, String name) {
        super(container);
        this.container = container;
        this.inventory = inventory;
        this.line = line;
        editVersion = container.editResultVersion();
        blueprintVersion = container.blueprintVersion();
    }

    private String tr(String key) {
        return GuiLineWindow.tr(key);
    }

    /**
     * Clears both double-click trackers so a click after a page, filter or draft change never
     * pairs with a click made before it.
     */
    private void resetDoubleClicks() {
        lastChannel = -1;
        lastMachine = -1;
        lastChannelClick = 0L;
        lastMachineClick = 0L;
    }

    @Override
    public void func_73866_w_() {
        // Copies the screen width and height into the layout size, so the canvas spans the whole
        // screen and the right-hand column starts 113 pixels from its right edge.
        field_146999_f = field_146294_l;
        field_147000_g = field_146295_m;
        rightX = field_146999_f - 113;
        // Must run before super rebuilds the elements: the old buttons would otherwise stay in
        // these lists and keep being toggled alongside the new ones.
        editControls.clear();
        observerControls.clear();
        windowControls.clear();
        super.func_73866_w_();
        // Applies the current mode's visibility and enabled states to the freshly built controls
        // straight away.
        refreshControls();
    }

    @Override
    protected void initPinnedWindows() {}

    @Override
    public void func_146281_b() {
        // Client actions on the model are turned off when the screen closes, except when
        // switchingToJEI is set.
        if (!switchingToJEI) {
            model.allowClientActions(false);
        }
        super.func_146281_b();
    }

    @Override
    protected void addGuiElements() {
        super.addGuiElements();
        // In edit mode the canvas starts at x 28 to leave the left toolbar column (icons at x 5)
        // free; in observer mode it starts at x 5. The height leaves 28 pixels at the top and 19
        // at the bottom for the feedback text, and both sizes are kept at least 1.
        int left = editing ? 28 : 5, right = field_146999_f - 5;
        // The canvas accepts edits only while editing with no pending request and no blueprint
        // operation busy; node and link clicks are routed to the property openers.
        this.canvas = addButton(new GuiLineCanvas(this, left, 28, Math.max(1, right - left), Math.max(1,
              field_147000_g - 47), viewport, model, this::configuration, () -> container.guiData().graph,
              () -> editing && !pending && !container.blueprintBusy(), this::openNodeProperties,
              this::openLinkProperties, container::sampleTick));
        // Dragging a multi-node selection reports offsets to moveSelection, which updates the
        // model and syncs.
        this.canvas.batchMove(this::moveSelection);
        this.canvas.diagnostics(diagnostics);
        // The back icon calls exit, which in edit mode commits and only returns to the cloud
        // screen once the commit reply arrives.
        icon(5, 5, "button/back.png", "back_cloud", this::exit);
        // Shown only while the draft is stale, as set in refreshControls; its label changes to a
        // confirmation after the first press.
        this.reload = addButton(new MekanismButton(this, rightX, 52, 106, 18, new TextComponentString(tr(
              "reload_edit")), this::reloadDraft, null));
        // Edit-mode window buttons form a column at x 5, 21 pixels apart starting at y 31; each is
        // registered in windowControls so it greys out while its window is open.
        editControls.add(windowIcon(5, 31, "button/rename.png", "identity", GuiLineIdentityWindow.class,
              () -> openWindow(GuiLineIdentityWindow.class, () -> new GuiLineIdentityWindow(this, model))));
        editControls.add(windowIcon(5, 52, "button/auto_toggle.png", "state_control", GuiLineStateWindow.class,
              this::openState));
        editControls.add(windowIcon(5, 73, "upgrade.png", "upgrades", GuiLineUpgradeWindow.class, () -> openWindow(
              GuiLineUpgradeWindow.class, () -> new GuiLineUpgradeWindow(this, model))));
        editControls.add(windowIcon(5, 94, "button/inventory.png", "warehouses", GuiCloudWarehousesWindow.class,
              () -> openWindow(GuiCloudWarehousesWindow.class, () -> new GuiCloudWarehousesWindow(this,
                    (field_146999_f - 334) / 2, 8, container))));
        editControls.add(windowIcon(5, 115, "tabs/energy_info.png", "energy_gates", GuiLineEnergyWindow.class,
              () -> openWindow(GuiLineEnergyWindow.class, () -> new GuiLineEnergyWindow(this, container, model))));
        // Observer-mode buttons form a row at y 5, starting at x 26 in 21-pixel steps.
        observerControls.add(windowIcon(26, 5, "button/inventory.png", "warehouses", GuiCloudWarehousesWindow.class,
              () -> openWindow(GuiCloudWarehousesWindow.class, () -> new GuiCloudWarehousesWindow(this,
                    (field_146999_f - 334) / 2, 8, container))));
        observerControls.add(windowIcon(47, 5, "upgrade.png", "upgrade_view", GuiLineUpgradeViewWindow.class,
              () -> openWindow(GuiLineUpgradeViewWindow.class, () -> new GuiLineUpgradeViewWindow(this, container,
                    line))));
        observerControls.add(windowIcon(68, 5, "button/auto_toggle.png", "state_control", GuiLineStateWindow.class,
              this::openState));
        observerControls.add(windowIcon(89, 5, "button/inventory.png", "machine_usage", GuiLineMachineUsageWindow.class,
              this::openMachineUsage));
        observerControls.add(windowIcon(110, 5, "button/inventory.png", "blueprint_library",
              GuiLineBlueprintWindow.class, this::openBlueprints));
        // The diagnostics flag lives in a field, so the toggle survives re-initialisation, and is
        // pushed to the canvas when it changes.
        observerControls.add(icon(field_146999_f - 44, 5, "button/exclamation.png", "diagnostics", () -> {
            diagnostics = !diagnostics;
            canvas.diagnostics(diagnostics);
        }));
        // Asks the server for an edit session; the screen switches to edit mode only when the
        // BEGIN reply arrives.
        observerControls.add(icon(field_146999_f - 23, 5, "button/rename.png", "edit_mode", this::beginEdit));
        // Four gauges 21 pixels apart, starting 91 pixels from the right edge at y 33. For a width
        // of 400 they sit at x 309, 330, 351 and 372, which is the strip overCanvas excludes in
        // observer mode.
        for (int index = 0; index < 4; index++) {
            observerControls.add(addButton(CloudworksLineGauges.gauge(this, container, index, field_146999_f
                  - 91 + index * 21, 33)));
        }
        // The palette window is built by createPaletteWindow each time it opens, so the palette
        // fields always refer to the controls of the current window.
        editControls.add(windowIcon(5, 136, "button/inventory.png", "palette_nodes",
              GuiLineNodePaletteWindow.class, () -> openWindow(GuiLineNodePaletteWindow.class,
                    this::createPaletteWindow)));
        editControls.add(windowIcon(5, 157, "button/inventory.png", "machine_usage",
              GuiLineMachineUsageWindow.class, this::openMachineUsage));
        // Undo, redo, batch delete and copy sit at the same top-row positions the observer icons
        // use, which is possible because the two sets are never visible together.
        this.undo = icon(26, 5, "button/left.png", "undo", () -> history(true));
        this.redo = icon(47, 5, "button/right.png", "redo", () -> history(false));
        this.batchDelete = icon(68, 5, "button/clear_sides.png", "batch_delete", this::deleteSelected);
        // Copies the current selection to a new set for export, so later selection changes do not
        // alter what is exported.
        this.copySelection = icon(89, 5, "button/encode_formula.png", "copy_blueprint", () -> export(new LinkedHashSet<>(
              model.selection)));
        editControls.addAll(Arrays.asList(undo, redo, batchDelete, copySelection));
        // Confirm commits without leaving the screen; the commit reply then rebuilds the screen in
        // observer mode.
        this.confirm = addButton(new MekanismButton(this, rightX, 5, 106, 18, new TextComponentString(tr(
              "confirm_edit")), () -> submit(false), null));
        editControls.add(confirm);
    }

    /**
     * Builds the palette window's controls: side tabs for the four pages, a type cycler, a search
     * field and the slot grid with place, unload and blueprint buttons underneath. Each opening
     * creates fresh controls, so paletteTabs is cleared and the palette fields are overwritten;
     * the search text is restored from paletteQuery.
     */
    private GuiWindow createPaletteWindow() {
        GuiLineNodePaletteWindow window = new GuiLineNodePaletteWindow(this, field_146999_f - 132);
        int x = window.getRelativeX() + GuiLineNodePaletteWindow.CONTENT_X, y = window.getRelativeY();
        String[] icons = new String[]{"button/inventory.png", "items.png", "button/fuzzy.png",
              "upgrade.png"}, labels = new String[]{"palette_machines", "palette_channels",
              "palette_special", "palette_support"};
        // The icon, label, colour and page arrays are matched by index, one tab per entry.
        int[] colors = new int[]{0xFFE0E0E0, 0xFF7CCC90, 0xFFE0C477, 0xFF78B1E0}, pages = new int[]{PALETTE_MACHINES,
              PALETTE_CHANNELS, PALETTE_SPECIAL, PALETTE_SUPPORT};
        paletteTabs.clear();
        for (int index = 0; index < labels.length; index++) {
            // Each lambda needs its own local copy of the page value, so the tab selects and
            // highlights its own page.
            int page = pages[index];
            paletteTabs.add(window.control(new GuiLineResourceTypeTab(this, window.getRelativeX() - 26, y + 2
                  + index * 28, icons[index], labels[index], colors[index], () -> selectPalettePage(page))
                  .selectedWhen(() -> palettePage == page)));
        }
        // One click handler steps the category or filter forward and the other steps it backward.
        paletteTypeButton = window.control(new MekanismButton(this, x + 54, y + GuiLineNodePaletteWindow.TYPE_Y, 54, 18, new TextComponentString(
              tr("palette_all")), () -> cyclePaletteType(1), () -> cyclePaletteType(-1), null));
        // The field shows a translated search tooltip in addition to its default one; input goes
        // through searchPalette.
        paletteSearch = window.control(new GuiTextField(this, window, x, y + GuiLineNodePaletteWindow.SEARCH_Y, 108, 16) {

            @Override
            public void renderToolTip(int mouseX, int mouseY) {
                super.renderToolTip(mouseX, mouseY);
                displayTooltip(new TextComponentString(GuiCloudworksLine.this.tr("palette_search")), mouseX, mouseY);
            }
        }.setMaxLength(128));
        paletteSearch.setText(paletteQuery);
        paletteSearch.setResponder(this::searchPalette);
        int slotY = y + GuiLineNodePaletteWindow.GRID_Y;
        // The palette content gets the window height minus the grid offset and 7 more pixels.
        paletteContent = window.control(new GuiLinePalette(this, x, slotY, window.getHeight() - GuiLineNodePaletteWindow.GRID_Y - 7));
        // The slot grid is redrawn from paletteSlots only when paletteSlotVersion changes, and
        // that call first brings the machine and channel projections up to date.
        paletteSlots = paletteContent.control(new GuiCloudSlotScroll(this, x, slotY, GuiLineNodePaletteWindow.GRID_COLUMNS, GuiLineNodePaletteWindow.GRID_ROWS, this::paletteSlots,
              this::selectPaletteSlot, this::selectedPaletteIndex, this::paletteSlotTooltip).cacheByVersion(this::paletteSlotVersion)
              .enabledSlots(this::paletteSlotEnabled));
        // Action buttons sit below the grid at slotY plus 111, 132, 153 and 174, which is 21
        // pixels apart.
        place = paletteContent.control(new MekanismButton(this, x + 1, slotY + 111, 106, 18, new TextComponentString(
              tr("place_node")), this::place, null));
        // Unloading passes the func_146272_n() state on to model.remove.
        remove = paletteContent.control(new MekanismButton(this, x + 1, slotY + 132, 106, 18, new TextComponentString(
              tr("unload_node")), () -> model.remove(func_146272_n()), null));
        paletteBlueprints = paletteContent.control(new MekanismButton(this, x + 1, slotY + 153, 106, 18,
              new TextComponentString(tr("blueprint_library")), this::openBlueprints, null));
        // Exports with an empty node set, whereas copySelection passes the current selection.
        paletteContent.control(new MekanismButton(this, x + 1, slotY + 174, 106, 18, new TextComponentString(
              tr("blueprint_export")), () -> export(Collections.emptySet()), null));
        // The new controls receive their enabled state right away instead of waiting for the next
        // update call.
        paletteContent.finish();
        refreshControls();
        return window;
    }

    /**
     * Label for a channel palette entry; an index outside the model's channel range gives an empty
     * string. Channels with an archetype use the archetype's translation, or the invalid label if
     * the archetype is not registered. Otherwise the mode name is lower-cased into a key, so a
     * constant named FOO_BAR gives channel_foo_bar.
     */
    private String channelLabel(int index) {
        if (index < 0 || index >= model.channelCount()) {
            return "";
        }
        String archetype = model.channelArchetype(index);
        if (!archetype.isEmpty()) {
            CloudworksSpecialNodeArchetype special = CloudworksSpecialNodeArchetypes.get(archetype);
            return special == null ? tr("special_node_invalid") : LangUtils.localize(special.translationKey());
        }
        return tr("channel_" + model.channelMode(index).name().toLowerCase(Locale.ROOT));
    }

    /**
     * Adds an 18-pixel image button whose texture lives under mekanism:gui/ and whose tooltip is
     * the translated key.
     */
    private MekanismImageButton icon(int x, int y, String texture, String key, Runnable action) {
        return addButton(new MekanismImageButton(this, x, y, 18, new ResourceLocation("mekanism", "gui/" + texture),
              action).setTooltip(tr(key)));
    }

    private MekanismImageButton windowIcon(int x, int y, String texture, String key,
          Class<? extends GuiWindow> windowType, Runnable action) {
        MekanismImageButton button = icon(x, y, texture, key, action);
        windowControls.put(button, windowType);
        return button;
    }

    /**
     * A window button is active only if it was otherwise ready and the window stored under its
     * class is not currently open.
     */
    private boolean windowControlActive(boolean ready, Class<? extends GuiWindow> windowType) {
        return ready && !getWindows().contains(managedWindows.get(windowType));
    }

    /**
     * The configuration the canvas and windows show: the draft while editing, otherwise the server
     * configuration when the graph data belongs to this line, and null when it does not.
     */
    private CloudworksLineDraft configuration() {
        return editing ? model.draft : (line.equals(container.guiData().graph.id) ? container.guiData().graph.configuration : null);
    }

    /**
     * Ignored while a request is pending, while already editing, before the line has loaded, or
     * while an observer-mode state action awaits confirmation.
     */
    private void beginEdit() {
        if (pending || editing || !loaded || statePending) {
            return;
        }
        pending = true;
        feedback = tr("loading_edit");
        container.requestLineEdit(PacketCloudworksLineEdit.BEGIN, line, null);
        refreshControls();
    }

    /**
     * Encodes a draft for comparison and sending. The cached bytes are reused only for the model's
     * current draft object at the same draftVersion; any other draft, such as a server snapshot,
     * is copied and encoded each time. Encoding can throw a RuntimeException, which callers report
     * as a draft that is too large.
     */
    private byte[] draftBytes(CloudworksLineDraft draft) {
        if (draft != null && draft == model.draft && draft == cachedDraftObject && cachedDraftBytesVersion == model.draftVersion() && cachedDraftBytes != null) {
            return cachedDraftBytes;
        }
        CloudworksLineDraft copy = CloudworksLineDraftCodec.copy(draft);
        // The missing counts are copied in from server deficit data on each update, so zeroing
        // them keeps deficit changes from making the draft look edited and starting a sync.
        copy.machines.forEach(machine -> machine.missing = 0L);
        byte[] encoded = CloudworksLineDraftCodec.encode(copy);
        if (draft == model.draft) {
            cachedDraftObject = draft;
            cachedDraftBytesVersion = model.draftVersion();
            cachedDraftBytes = encoded;
        }
        return encoded;
    }

    private boolean syncDraft() {
        // No sync while stale, cooling down after a busy error, waiting on any request, during a
        // blueprint operation, without a draft, or while the canvas is mid-drag or showing a
        // ghost, so partial moves are never sent. Returns true only when a SYNC was actually sent.
        if (!editing || editStale || syncBusyCooldown > 0 || pending || syncInFlight || container.blueprintBusy() || model.draft == null || canvas.interacting() || canvas.hasGhost()) {
            return false;
        }
        try {
            byte[] bytes = draftBytes(model.draft);
            // The server already holds exactly these bytes, so nothing is sent.
            if (Arrays.equals(bytes, acknowledgedDraft)) {
                return false;
            }
            // Kept so the reply handler can tell whether the local draft changed after this sync
            // went out.
            sentDraft = bytes;
            container.requestLineEdit(PacketCloudworksLineEdit.SYNC, line, model.draft);
            syncInFlight = true;
            return true;
        } catch (RuntimeException failure) {
            // On an encoding failure nothing is sent and syncInFlight stays false, so the next
            // update call tries again.
            feedback = tr("draft_too_large");
            return false;
        }
    }

    /**
     * Only one deferred action can wait at a time; a request made while one is waiting, or while a
     * request or blueprint operation is busy, is dropped.
     */
    private void flushThen(Runnable action) {
        if (pending || container.blueprintBusy() || afterSync != null) {
            return;
        }
        afterSync = action;
        afterSyncDiscardsDraft = false;
        runAfterSyncIfReady();
    }

    /**
     * Runs the deferred action once no request is outstanding and the canvas is idle. If the draft
     * still differs from the acknowledged bytes, it sends a sync and returns, and the update
     * method calls it again after the reply. For example, submit with unsynced edits defers
     * itself, the sync goes out, the reply sets acknowledgedDraft, and the next call finds the
     * bytes equal and runs submit.
     */
    private void runAfterSyncIfReady() {
        if (afterSync == null || pending || syncInFlight || container.blueprintBusy() || canvas.interacting() || canvas.hasGhost()) {
            return;
        }
        if (!afterSyncDiscardsDraft) {
            boolean changed;
            try {
                changed = !Arrays.equals(draftBytes(model.draft), acknowledgedDraft);
            } catch (RuntimeException failure) {
                // If the draft cannot be encoded, the waiting action is dropped, so a deferred
                // commit or export does not happen.
                feedback = tr("draft_too_large");
                if (!afterSyncDiscardsDraft) {
                    afterSync = null;
                }
                return;
            }
            if (changed) {
                syncDraft();
                return;
            }
        }
        // The fields are cleared before running the action, so the action can register a new
        // deferred action through flushThen.
        Runnable action = afterSync;
        afterSync = null;
        afterSyncDiscardsDraft = false;
        action.run();
    }

    /**
     * Undo or redo on the draft. Windows that edit the draft are closed first, so none keeps
     * showing the state from before the step; a successful step cancels any pending delete
     * confirmation and syncs.
     */
    private void history(boolean undo) {
        if (!editing || pending || container.blueprintBusy() || canvas.hasGhost()) {
            return;
        }
        closeDraftWindows();
        if (undo ? model.undo() : model.redo()) {
            deleteConfirmed = false;
            feedback = "";
            syncDraft();
        }
        refreshControls();
    }

    /**
     * Receives drag offsets from the canvas and syncs only when the model reports that the
     * selection actually moved.
     */
    private void moveSelection(int dx, int dy) {
        if (!editing || pending || container.blueprintBusy()) {
            return;
        }
        if (model.moveSelection(dx, dy)) {
            syncDraft();
        }
    }

    /**
     * Deletion takes two presses. The first press records the selection and shows a prompt; the
     * second press deletes only if the selection still equals the recorded one, and a changed
     * selection restarts the prompt. Nothing happens with an empty selection.
     */
    private void deleteSelected() {
        if (model.selection.isEmpty()) {
            return;
        }
        if (deleteConfirmed && deleteSelection.equals(model.selection)) {
            deleteConfirmed = false;
            if (model.removeSelection()) {
                syncDraft();
            }
            return;
        }
        deleteSelection = new LinkedHashSet<>(model.selection);
        deleteConfirmed = true;
        // The prompt uses a different warning when any selected machine or channel has a non-null
        // waiting entry.
        boolean waiting = model.draft.machines.stream().anyMatch(machine -> model.selection.contains(machine.id)
              && machine.waiting != null) || model.draft.channels.stream().anyMatch(channel -> model.selection.contains(channel.id) && channel.waiting != null);
        feedback = tr(waiting ? "batch_delete_pending_confirm" : "confirm_delete");
    }

    /**
     * The export request is sent only after the current draft is acknowledged, so the server
     * exports the latest edits.
     */
    private void export(Set<UUID> nodes) {
        flushThen(() -> container.requestBlueprint(PacketCloudworksBlueprint.EXPORT, line, null, "", null, 0, 0, nodes));
    }

    /**
     * Outside edit mode the blueprint library opens at once with placement disabled, provided the
     * line has loaded and nothing is busy. In edit mode the draft is flushed first and placement
     * is allowed.
     */
    private void openBlueprints() {
        if (!editing) {
            if (pending || !loaded || container.blueprintBusy()) {
                return;
            }
            openWindow(GuiLineBlueprintWindow.class, () -> new GuiLineBlueprintWindow(this, container, line,
                  false, this::startGhost));
            return;
        }
        flushThen(() -> openWindow(GuiLineBlueprintWindow.class, () -> new GuiLineBlueprintWindow(this, container,
              line, true, this::startGhost)));
    }

    /**
     * Starts placing a blueprint as a ghost on the canvas. The feedback counts nodes as machines
     * plus channels, so 3 machines, 2 channels and 4 links give 5 nodes, 4 links and 2 channels.
     * Confirming a position closes draft windows and sends PLACE with the coordinates; the new
     * draft arrives through the blueprint-result handling in the update method.
     */
    private void startGhost(CloudworksBlueprint blueprint) {
        CloudworksLineDraft group = blueprint.draft();
        feedback = LangUtils.localizeWithFormat("cloudworks.editor.blueprint_summary", group.name,
              group.machines.size() + group.channels.size(), group.links.size(), group.channels.size());
        canvas.ghost(blueprint, (x, y) -> {
            closeDraftWindows();
            container.requestBlueprint(PacketCloudworksBlueprint.PLACE, line, null, "", blueprint, x, y,
                  Collections.emptySet());
        });
    }

    /**
     * A commit is deferred through flushThen while a sync is outstanding or the draft has unsent
     * edits, so the server commits exactly what it has acknowledged; returnToCloud is carried
     * through the deferral.
     */
    private void submit(boolean returnToCloud) {
        if (!editing || pending || container.blueprintBusy() || canvas.hasGhost()) {
            return;
        }
        if (syncInFlight || draftChanged()) {
            flushThen(() -> submit(returnToCloud));
            return;
        }
        submitNow(returnToCloud);
    }

    /**
     * An encoding failure counts as changed, so submit defers. The deferred run then fails to
     * encode again and drops the action, and no commit is sent.
     */
    private boolean draftChanged() {
        try {
            return !Arrays.equals(draftBytes(model.draft), acknowledgedDraft);
        } catch (RuntimeException failure) {
            feedback = tr("draft_too_large");
            return true;
        }
    }

    /**
     * Closes draft windows and ends any canvas drag before sending the full draft with COMMIT.
     * returnAfterCommit is read when the commit reply arrives.
     */
    private void submitNow(boolean returnToCloud) {
        if (!editing || pending || container.blueprintBusy() || canvas.hasGhost()) {
            return;
        }
        closeDraftWindows();
        canvas.release(-1, -1);
        returnAfterCommit = returnToCloud;
        pending = true;
        feedback = tr("saving");
        container.requestLineEdit(PacketCloudworksLineEdit.COMMIT, line, model.draft);
        refreshControls();
    }

    /**
     * Only acts while the draft is stale. The first press relabels the button and warns that the
     * draft will be discarded; the second press sends RELOAD. If a sync is still outstanding, the
     * reload waits for its reply as a discarding deferred action, so local edits are not synced
     * first.
     */
    private void reloadDraft() {
        if (!editing || !editStale || pending) {
            return;
        }
        if (!reloadConfirmed) {
            reloadConfirmed = true;
            reload.setMessage(new TextComponentString(tr("confirm_reload")));
            feedback = tr("reload_discards_draft");
            return;
        }
        closeDraftWindows();
        canvas.release(-1, -1);
        // Re-checks the conditions because it may run later from runAfterSyncIfReady, by which
        // time the state may have changed.
        Runnable reload = () -> {
            if (!editing || !editStale || pending) {
                return;
            }
            pending = true;
            reloadConfirmed = false;
            feedback = tr("loading_edit");
            container.requestLineEdit(PacketCloudworksLineEdit.RELOAD, line, null);
            refreshControls();
        };
        if (syncInFlight) {
            afterSync = reload;
            afterSyncDiscardsDraft = true;
        } else {
            reload.run();
        }
    }

    /**
     * Ignored while a request is pending. In edit mode it commits and returns to the cloud screen
     * after the commit reply; otherwise it returns straight away.
     */
    private void exit() {
        if (pending) {
            return;
        }
        if (editing) {
            submit(true);
        } else {
            backToCloud();
        }
    }

    /**
     * Closes every window, sets the local cache view to -2, sends "-1" to the server and switches
     * to the cloud screen with the same container and inventory.
     */
    private void backToCloud() {
        closeWindows();
        managedWindows.clear();
        this.container.selectCacheView(-2);
        container.sendAction(CloudworksNetwork.Operation.CACHE_VIEW, null, "-1");
        field_146297_k.func_147108_a(new GuiCloudworksCloud(container, inventory));
    }

    /**
     * Tells the server whether the catalog view is wanted, encoded as "1" or "0".
     */
    public void setCatalogRequested(boolean requested) {
        container.sendAction(CloudworksNetwork.Operation.CATALOG_VIEW, null, requested ? "1" : "0");
    }

    /**
     * Iterates a copy of the window collection, so closing windows does not change the collection
     * being walked.
     */
    private void closeWindows() {
        List<GuiWindow> open = new ArrayList<>();
        getWindows().forEach(open::add);
        open.forEach(GuiWindow::close);
        managedWindows.clear();
    }

    /**
     * Closes every window that edits the draft, plus whatever windows are stored under the node
     * and link keys, whatever their class. Used before the draft is replaced or committed.
     */
    private void closeDraftWindows() {
        List<GuiWindow> open = new ArrayList<>();
        for (GuiWindow window : getWindows()) {
            if (window instanceof GuiLineIdentityWindow || window instanceof GuiLineUpgradeWindow || window instanceof GuiLineEnergyWindow || window instanceof GuiLineChannelWindow || window instanceof GuiLineInfiniteResourceWindow || window instanceof GuiLineLinkWindow
                  || window instanceof GuiLineNodeUpgradeWindow || window instanceof GuiLineMachineWindow || window instanceof GuiLineBlueprintNeedsWindow || window instanceof GuiLineNodePaletteWindow) {
                open.add(window);
            }
        }
        GuiWindow nodeWindow = managedWindows.get(NODE_WINDOW_KEY);
        if (nodeWindow != null && !open.contains(nodeWindow)) {
            open.add(nodeWindow);
        }
        GuiWindow linkWindow = managedWindows.get(LINK_WINDOW_KEY);
        if (linkWindow != null && !open.contains(linkWindow)) {
            open.add(linkWindow);
        }
        open.forEach(GuiWindow::close);
        // Drops map entries for windows that are now closed, so they will be created again on the
        // next open.
        managedWindows.entrySet().removeIf(entry -> !getWindows().contains(entry.getValue()));
    }

    /**
     * Does nothing while a request is pending. An already open window under the same key is
     * focused instead of duplicated, and an open blueprint window has its placement permission
     * refreshed. A null from the factory opens nothing.
     */
    private void openWindow(Object key, Supplier<GuiWindow> factory) {
        if (pending) {
            return;
        }
        managedWindows.entrySet().removeIf(entry -> !getWindows().contains(entry.getValue()));
        GuiWindow existing = managedWindows.get(key);
        if (existing != null) {
            if (existing instanceof GuiLineBlueprintWindow) {
                GuiLineBlueprintWindow blueprintWindow = (GuiLineBlueprintWindow) existing;
                blueprintWindow.setCanPlace(editing && !pending);
            }
            focusWindow(existing);
            return;
        }
        GuiWindow created = factory.get();
        if (created == null) {
            return;
        }
        managedWindows.put(key, created);
        addWindow(created);
    }

    /**
     * Closes the window currently stored under the key, so a new node or link always gets a window
     * built from fresh data.
     */
    private void replaceWindow(Object key, Supplier<GuiWindow> factory) {
        closeManagedWindow(key);
        openWindow(key, factory);
    }

    private void closeManagedWindow(Object key) {
        GuiWindow window = managedWindows.remove(key);
        if (window != null && getWindows().contains(window)) {
            window.close();
        }
    }

    /**
     * Refreshing after a window is added or removed re-enables or disables the toolbar button tied
     * to that window.
     */
    @Override
    public void addWindow(GuiWindow window) {
        super.addWindow(window);
        refreshControls();
    }

    @Override
    public void removeWindow(GuiWindow window) {
        super.removeWindow(window);
        // Removes the map entry of a window closed by any route, including its own close button.
        managedWindows.entrySet().removeIf(entry -> entry.getValue() == window);
        refreshControls();
    }

    /**
     * The usage window reads configuration(), so it follows the draft in edit mode and the server
     * configuration otherwise; choosing an entry focuses that node on the canvas.
     */
    private void openMachineUsage() {
        openWindow(GuiLineMachineUsageWindow.class, () -> new GuiLineMachineUsageWindow(this, this::configuration,
              model::machineUsageVersion, this::focusNode));
    }

    /**
     * Opens the state window once the line has loaded. In edit mode, enable and offline changes go
     * into the draft and travel with the next sync or commit. In observer mode, START, STOP or
     * LINE_OFFLINE is sent at once and statePending holds the window's controls until the view
     * version passes the one recorded here.
     */
    private void openState() {
        if (!loaded) {
            return;
        }
        openWindow(GuiLineStateWindow.class, () -> new GuiLineStateWindow(this,
              () -> editing ? model.draft.enabled : container.guiData().graph.enabled,
              () -> !pending && !statePending && configuration() != null,
              enabled -> {
                  if (editing) {
                      model.setEnabled(enabled);
                  } else {
                      statePending = true;
                      stateVersion = container.viewVersion();
                      container.sendAction(enabled ? CloudworksNetwork.Operation.START : CloudworksNetwork.Operation.STOP, line, "");
                  }
              }, () -> container.guiData().overview.offlineUnlocked, () -> container.guiData().overview.offlineProcessingEnabled,
              () -> configuration() != null && configuration().runWhileOwnerOffline, enabled -> {
            if (editing) {
                model.setOffline(enabled);
            } else {
                statePending = true;
                stateVersion = container.viewVersion();
                container.sendAction(CloudworksNetwork.Operation.LINE_OFFLINE, line, enabled ? "1" : "0");
            }
        }, () -> !editing && field_146297_k.field_71439_g != null && field_146297_k.field_71439_g.func_184614_ca().func_77973_b() == CloudworksItems.LineCapacityCard,
              () -> configuration() == null ? 1 : configuration().nodeBufferMultiplier, () -> container.sendAction(
              CloudworksNetwork.Operation.LINE_BUFFER_CAPACITY, line, "")));
    }

    private void focusNode(UUID node) {
        canvas.focusNode(node);
    }

    /**
     * Selecting a node clears any wire selection and ends canvas drags. A node with a non-null
     * waiting entry opens the blueprint needs window instead: outside edit mode this first begins
     * editing and opens the window when the BEGIN reply arrives, while in edit mode the draft is
     * flushed first. Other nodes get a property window from the factory, replacing any previous
     * node window.
     */
    private void openNodeProperties(UUID nodeId) {
        if (pending) {
            return;
        }
        model.selectedNode = nodeId;
        model.selectedWire = null;
        canvas.release(-1, -1);
        CloudworksLineDraft config = configuration();
        boolean waiting = config != null && (config.machines.stream().anyMatch(machine -> machine.id.equals(nodeId) && machine.waiting != null) || config.channels.stream().anyMatch(channel -> channel.id.equals(nodeId) && channel.waiting != null));
        if (waiting) {
            if (!editing) {
                openNeedsAfterBegin = true;
                beginEdit();
            } else {
                flushThen(() -> openWindow(GuiLineBlueprintNeedsWindow.class, () -> new GuiLineBlueprintNeedsWindow(
                      this, container, line)));
            }
            return;
        }
        if (!loaded || config == null) {
            return;
        }
        Supplier<GuiWindow> window = CloudworksLineWindowFactory.node(this, container, model,
              line, config, nodeId, editing);
        if (window != null) {
            replaceWindow(NODE_WINDOW_KEY, window);
        }
    }

    /**
     * Link properties open only in edit mode; the chosen link becomes the selected wire and
     * replaces any previous link window.
     */
    private void openLinkProperties(UUID linkId) {
        if (pending || !editing) {
            return;
        }
        model.selectedWire = linkId;
        canvas.release(-1, -1);
        Supplier<GuiWindow> window = CloudworksLineWindowFactory.link(this, container, model,
              model.selectedLink());
        if (window != null) {
            replaceWindow(LINK_WINDOW_KEY, window);
        }
    }

    /**
     * Slot contents for the current page. Machine slots carry their availability count, while
     * channel slots always show a count of 1; both projections are refreshed first.
     */
    private List<ISlotClickHandler.IScrollableSlot> paletteSlots() {
        refreshMachineCategories();
        refreshChannelIndices();
        List<ISlotClickHandler.IScrollableSlot> slots = new ArrayList<>();
        if (palettePage == PALETTE_MACHINES) {
            for (int index : visibleMachineIndices) {
                slots.add(GuiCloudSlotScroll.slot(model.machines.get(index).stack, model.available(index)));
            }
        } else if (palettePage == PALETTE_SUPPORT) {
            for (int index : supportMachineIndices()) {
                slots.add(GuiCloudSlotScroll.slot(model.machines.get(index).stack, model.available(index)));
            }
        } else if (channelPalettePage()) {
            for (int index : visibleChannelIndices) {
                slots.add(GuiCloudSlotScroll.slot(CloudworksChannelIcons.stack(model.channelArchetype(index),
                      model.channelMode(index)), 1L));
            }
        }
        return slots;
    }

    /**
     * Ignores page numbers outside the range and the page already shown. Switching clears both
     * machine and channel selections and resets double clicks and scroll, so a selection from
     * another page cannot be placed.
     */
    private void selectPalettePage(int page) {
        if (page < PALETTE_MACHINES || page > PALETTE_SUPPORT || page == palettePage) {
            return;
        }
        palettePage = page;
        model.channelSelection = model.machineSelection = -1;
        resetDoubleClicks();
        refreshChannelIndices();
        resetPaletteScroll();
        refreshControls();
    }

    /**
     * Compares the normalized query with the stored one, so input that does not change it keeps
     * the scroll position and the selection.
     */
    private void searchPalette(String text) {
        String query = CloudworksMachinePalette.normalizeQuery(text);
        if (query.equals(paletteQuery)) {
            return;
        }
        paletteQuery = query;
        rebuildVisibleMachines();
        refreshChannelIndices();
        resetDoubleClicks();
        resetPaletteScroll();
        refreshControls();
    }

    private void resetPaletteScroll() {
        if (paletteSlots != null) {
            paletteSlots.resetScroll();
        }
        if (paletteContent != null) {
            paletteContent.resetScroll();
        }
    }

    /**
     * Rebuilds the machine projection only when the model's machine list version has changed since
     * the last build.
     */
    private void refreshMachineCategories() {
        long version = model.machineListVersion();
        if (version == cachedMachineRegistryVersion) {
            return;
        }
        cachedMachineRegistryVersion = version;
        rebuildVisibleMachines();
    }

    /**
     * The projection may return a different category from the one passed in, and that result is
     * stored; a machine selection that is no longer visible is cleared.
     */
    private void rebuildVisibleMachines() {
        CloudworksMachinePalette projection = CloudworksMachinePalette.project(model.machines,
              selectedMachineCategory, paletteQuery);
        machineCategoryIds.clear();
        machineCategoryIds.addAll(projection.categories.keySet());
        machineCategoryKeys.clear();
        machineCategoryKeys.putAll(projection.categories);
        selectedMachineCategory = projection.selectedCategory;
        visibleMachineIndices = projection.indices;
        if (!visibleMachineIndices.contains(model.machineSelection)) {
            model.machineSelection = -1;
        }
        paletteSlotsVersion++;
    }

    private void cyclePaletteType(int direction) {
        refreshMachineCategories();
        if (palettePage == PALETTE_MACHINES) {
            int current = machineCategoryIds.indexOf(selectedMachineCategory);
            // floorMod wraps both ways. With 4 categories, stepping back from index 0 gives
            // floorMod(-1, 4) = 3, the last one. A category not found gives indexOf -1, so
            // stepping forward lands on index 0.
            selectedMachineCategory = machineCategoryIds.get(Math.floorMod(current + direction, machineCategoryIds.size()));
            model.machineSelection = -1;
            rebuildVisibleMachines();
        } else if (palettePage == PALETTE_CHANNELS) {
            // Cycles the channel filter through 0, 1 and 2; the support and special pages have no
            // type to cycle.
            channelFilter = Math.floorMod(channelFilter + direction, 3);
            model.channelSelection = -1;
            refreshChannelIndices();
        } else {
            return;
        }
        resetDoubleClicks();
        resetPaletteScroll();
        refreshControls();
    }

    /**
     * Rebuilds the visible channel list when the channel count, page, filter or query differs from
     * the cached values. Pages other than channels and special give an empty list. The special
     * page asks the model for archetype channels, and each candidate must match the search on its
     * label or archetype.
     */
    private void refreshChannelIndices() {
        int count = model.channelCount();
        if (cachedChannelCount == count && cachedChannelPage == palettePage && cachedChannelFilter == channelFilter
              && Objects.equals(cachedChannelQuery, paletteQuery)) {
            return;
        }
        cachedChannelCount = count;
        cachedChannelPage = palettePage;
        cachedChannelFilter = channelFilter;
        cachedChannelQuery = paletteQuery;
        List<Integer> indices = new ArrayList<>();
        if (channelPalettePage()) {
            for (int index : model.channelPaletteIndices(palettePage == PALETTE_SPECIAL, channelFilter)) {
                if (CloudworksMachinePalette.matchesSearch(paletteQuery, channelLabel(index), model.channelArchetype(index))) {
                    indices.add(index);
                }
            }
        }
        visibleChannelIndices = indices;
        if (!indices.contains(model.channelSelection)) {
            model.channelSelection = -1;
        }
        paletteSlotsVersion++;
    }

    /**
     * Read by the slot scroll as its cache key; refreshing both projections first makes the
     * version reflect any model change.
     */
    private long paletteSlotVersion() {
        refreshMachineCategories();
        refreshChannelIndices();
        return paletteSlotsVersion;
    }

    /**
     * Maps a visible slot number to a model index, returning -1 when the slot is past the end of
     * the list or negative.
     */
    private int machineIndexAt(int visible) {
        return visible >= 0 && visible < visibleMachineIndices.size() ? visibleMachineIndices.get(visible) : -1;
    }

    private int channelIndexAt(int visible) {
        return visible >= 0 && visible < visibleChannelIndices.size() ? visibleChannelIndices.get(visible) : -1;
    }

    /**
     * Reverse mapping for highlighting; -1 when the selection is not visible on this page.
     */
    private int selectedPaletteIndex() {
        if (palettePage == PALETTE_MACHINES) {
            return visibleMachineIndices.indexOf(model.machineSelection);
        }
        if (palettePage == PALETTE_SUPPORT) {
            return supportMachineIndices().indexOf(model.machineSelection);
        }
        return channelPalettePage() ? visibleChannelIndices.indexOf(model.channelSelection) : -1;
    }

    /**
     * On the machine page an out-of-range slot passes -1 to model.canPlaceMachine; on the support
     * page the range is checked here before asking the model.
     */
    private boolean paletteSlotEnabled(int index) {
        if (palettePage == PALETTE_MACHINES) {
            return model.canPlaceMachine(machineIndexAt(index));
        }
        if (palettePage == PALETTE_SUPPORT) {
            List<Integer> support = supportMachineIndices();
            return index >= 0 && index < support.size() && model.canPlaceAuxiliary(support.get(index));
        }
        return channelPalettePage() && model.channelAvailable(channelIndexAt(index));
    }

    private void selectPaletteSlot(int visible) {
        if (palettePage == PALETTE_MACHINES) {
            int index = machineIndexAt(visible);
            if (index >= 0) {
                selectMachine(index);
            }
        } else if (palettePage == PALETTE_SUPPORT) {
            List<Integer> support = supportMachineIndices();
            if (visible >= 0 && visible < support.size()) {
                selectMachine(support.get(visible));
            }
        } else if (channelPalettePage()) {
            int index = channelIndexAt(visible);
            if (index >= 0) {
                selectChannel(index);
            }
        }
    }

    /**
     * Machine tooltips show the availability count; channel tooltips show the channel label, which
     * is empty for out-of-range slots.
     */
    private List<String> paletteSlotTooltip(int index) {
        if (palettePage == PALETTE_MACHINES) {
            return Collections.singletonList(tr("available") + ": " + model.available(machineIndexAt(index)));
        }
        if (palettePage == PALETTE_SUPPORT) {
            List<Integer> support = supportMachineIndices();
            return index >= 0 && index < support.size() ? Collections.singletonList(tr("available") + ": "
                  + model.available(support.get(index))) : Collections.emptyList();
        }
        return channelPalettePage() ? Collections.singletonList(channelLabel(channelIndexAt(index))) : Collections.emptyList();
    }

    private String paletteTypeLabel() {
        if (palettePage == PALETTE_MACHINES) {
            return LangUtils.localize(machineCategoryKeys.getOrDefault(selectedMachineCategory,
                  "cloudworks.editor.palette_all"));
        }
        if (palettePage == PALETTE_SUPPORT) {
            return tr("palette_support");
        }
        if (palettePage == PALETTE_CHANNELS && channelFilter != 0) {
            return tr(channelFilter == 1 ? "palette_inputs"
                  : "palette_outputs");
        }
        return tr("palette_all");
    }

    private boolean channelPalettePage() {
        return palettePage == PALETTE_CHANNELS || palettePage == PALETTE_SPECIAL;
    }

    /**
     * Rebuilt on every call without caching: machines in the support category whose display name
     * or registry name (empty when there is none) matches the search.
     */
    private List<Integer> supportMachineIndices() {
        List<Integer> result = new ArrayList<>();
        for (int index = 0; index < model.machines.size(); index++) {
            if ("cloudworks:support".equals(model.machines.get(index).categoryId) && CloudworksMachinePalette.matchesSearch(
                  paletteQuery, model.machines.get(index).stack.func_82833_r(), model.machines.get(index).stack.func_77973_b()
                  .getRegistryName() == null ? "" : model.machines.get(index).stack.func_77973_b().getRegistryName().toString())) {
                result.add(index);
            }
        }
        return result;
    }

    /**
     * Selecting a machine clears the channel selection. A second click on the same machine within
     * 350 ms places it at the canvas centre and resets the tracker, so a third click starts a new
     * pair. For example, clicks at 1000 ms and 1200 ms place the machine, and a click at 1600 ms
     * only selects it.
     */
    private void selectMachine(int index) {
        if (!editing || pending) {
            return;
        }
        model.machineSelection = index;
        model.channelSelection = -1;
        long now = System.currentTimeMillis();
        if (lastMachine == index && now - lastMachineClick < 350) {
            place();
            lastMachine = -1;
        } else {
            lastMachine = index;
        }
        lastMachineClick = now;
    }

    /**
     * Any positive wheel value counts as +1 and any other as -1, whatever its magnitude.
     */
    private boolean adjustSelectedMachine(int wheel) {
        return editing && !pending && model.adjustSelectedMachine(wheel > 0 ? 1 : -1);
    }

    /**
     * The same 350 ms double-click rule as for machines, placing the channel at the canvas centre.
     */
    private void selectChannel(int index) {
        if (!editing || pending) {
            return;
        }
        model.channelSelection = index;
        model.machineSelection = -1;
        long now = System.currentTimeMillis();
        if (lastChannel == index && now - lastChannelClick < 350) {
            model.placeChannel(canvas.centerX(), canvas.centerY());
            lastChannel = -1;
        } else {
            lastChannel = index;
        }
        lastChannelClick = now;
    }

    /**
     * A selected channel takes precedence; otherwise the support page places an auxiliary machine
     * and the other pages place the selected machine.
     */
    private void place() {
        if (model.channelSelection >= 0) {
            model.placeChannel(canvas.centerX(), canvas.centerY());
        } else if (palettePage == PALETTE_SUPPORT) {
            model.placeAuxiliary(canvas.centerX(), canvas.centerY());
        } else {
            model.placeMachine(canvas.centerX(), canvas.centerY());
        }
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        // The busy cooldown runs out here, one step per call, after which syncing resumes.
        if (syncBusyCooldown > 0) {
            syncBusyCooldown--;
        }
        // When bit 1 of the timeout mask is set, an outstanding sync is cleared if there is one,
        // otherwise the pending request is cleared along with any non-discarding deferred action.
        // Bit 2 only shows the timeout message.
        int timedOut = container.expireTimedOutRequests();
        if ((timedOut & 1) != 0) {
            if (syncInFlight) {
                syncInFlight = false;
                feedback = tr("request_timeout");
            } else {
                pending = false;
                if (!afterSyncDiscardsDraft) {
                    afterSync = null;
                }
                feedback = tr("request_timeout");
            }
        }
        if ((timedOut & 2) != 0) {
            feedback = tr("request_timeout");
        }
        // The view request is sent once, as soon as the container has a session.
        if (!requested && container.session() != null) {
            container.sendEditorAction(CloudworksNetwork.Operation.VIEW_LINE, line, null, "");
            requested = true;
        }
        // Data for this line is present, so the screen counts as loaded.
        if (line.equals(container.guiData().graph.id) && container.guiData().graph.configuration != null) {
            loaded = true;
            if (editing && model.draft != null) {
                // The budget is recalculated only when the container holds a different gui data
                // object from the one last used.
                if (budgetSnapshot != container.guiData()) {
                    budgetSnapshot = container.guiData();
                    model.refreshBudget(budgetSnapshot.graph.configuration, budgetSnapshot);
                }
                // Server deficits are copied onto draft machines that have a non-null waiting
                // entry. draftBytes zeroes these counts, so the copy never makes the draft look
                // edited.
                Map<UUID, Long> deficits = new HashMap<>();
                container.guiData().graph.configuration.machines.forEach(machine -> deficits.put(machine.id,
                      machine.missing));
                for (CloudworksLineDraft.Machine machine : model.draft.machines) {
                    if (machine.waiting != null && deficits.containsKey(machine.id)) {
                        machine.missing = deficits.get(machine.id);
                    }
                }
            }
            if (fitPending) {
                canvas.fit();
                fitPending = false;
            }
            // An empty line goes straight into edit mode, unless an error or a commit has set
            // suppressAutoEdit, which stops the screen from re-entering edit mode after saving.
            if (!editing && !pending && !suppressAutoEdit && container.guiData().graph.configuration.machines.isEmpty()) {
                beginEdit();
            }
        }
        if (container.editResultVersion() != editVersion) {
            editVersion = container.editResultVersion();
            // A sync reply clears only syncInFlight; any other reply ends the pending BEGIN,
            // RELOAD or COMMIT.
            boolean syncResponse = container.editResultOperation == PacketCloudworksLineEdit.SYNC;
            if (syncResponse) {
                syncInFlight = false;
            } else {
                pending = false;
            }
            if (!container.editError.isEmpty()) {
                feedback = LangUtils.localize(container.editError);
                suppressAutoEdit = true;
                // A stale error stops all syncing until the user reloads; a busy reply to a sync
                // starts the cooldown.
                if ("cloudworks.error.stale".equals(container.editError) && editing) {
                    editStale = true;
                }
                if (syncResponse && "cloudworks.error.busy".equals(container.editError)) {
                    syncBusyCooldown = SYNC_BUSY_COOLDOWN_TICKS;
                }
                // When the error carries a snapshot, it replaces the draft and becomes the
                // acknowledged copy. Non-discarding deferred actions are dropped, so a deferred
                // commit does not run after an error.
                if (editing && container.editSnapshot != null) {
                    closeDraftWindows();
                    model.accept(container.editSnapshot);
                    acknowledgedDraft = draftBytes(model.draft);
                }
                if (!afterSyncDiscardsDraft) {
                    afterSync = null;
                }
            } else if ((container.editResultOperation == PacketCloudworksLineEdit.BEGIN || container.editResultOperation
                  == PacketCloudworksLineEdit.RELOAD) && container.editSnapshot != null) {
                // A BEGIN or RELOAD reply seeds the model and treats its bytes as acknowledged.
                // The budget snapshot is reset so it is recalculated next call, and the screen is
                // rebuilt so the edit controls and the narrower canvas appear.
                closeDraftWindows();
                model.begin(container.editSnapshot, container.guiData());
                resetDoubleClicks();
                budgetSnapshot = null;
                acknowledgedDraft = draftBytes(model.draft);
                editing = true;
                reloadConfirmed = false;
                editStale = false;
                syncBusyCooldown = 0;
                feedback = "";
                func_146280_a(field_146297_k, field_146294_l, field_146295_m);
                if (openNeedsAfterBegin) {
                    openNeedsAfterBegin = false;
                    openWindow(GuiLineBlueprintNeedsWindow.class, () -> new GuiLineBlueprintNeedsWindow(
                          this, container, line));
                }
            } else if (container.editResultOperation == PacketCloudworksLineEdit.COMMIT) {
                // After a commit, history is cleared and edit mode ends; suppressAutoEdit keeps an
                // empty line from reopening the editor.
                resetDoubleClicks();
                model.clearHistory();
                editing = false;
                reloadConfirmed = false;
                editStale = false;
                syncBusyCooldown = 0;
                suppressAutoEdit = true;
                feedback = tr("saved");
                if (returnAfterCommit) {
                    backToCloud();
                    return;
                }
                // Stay on this screen and rebuild it with the observer controls.
                func_146280_a(field_146297_k, field_146294_l, field_146295_m);
            } else if (container.editSnapshot != null) {
                CloudworksLineDraft snapshot = container.editSnapshot;
                byte[] authoritative = draftBytes(snapshot);
                if (syncResponse) {
                    // Take the server's snapshot only if nothing was edited locally since the sync was sent;
                    // newer local edits win and go out with the next sync.
                    boolean localStillMatchesSent = model.draft != null && Arrays.equals(draftBytes(model.draft),
                          sentDraft);
                    // For example, if A was sent, the server returned A', and the local draft is
                    // still A, then A' is taken. If the local draft is now B, B is kept and synced
                    // next because it differs from A'.
                    if (localStillMatchesSent && !Arrays.equals(authoritative, sentDraft)) {
                        closeDraftWindows();
                        model.accept(snapshot);
                    }
                } else {
                    closeDraftWindows();
                    model.accept(snapshot);
                }
                acknowledgedDraft = authoritative;
                feedback = "";
            }
        }
        // Handles each new blueprint result once. PLACE, FILL and CANCEL change the draft on the
        // server, so the undo history is cleared.
        if (blueprintVersion != container.blueprintVersion()) {
            blueprintVersion = container.blueprintVersion();
            PacketCloudworksBlueprint.Result result = container.blueprintResult;
            if (result.operation == PacketCloudworksBlueprint.PLACE || result.operation == PacketCloudworksBlueprint.FILL
                  || result.operation == PacketCloudworksBlueprint.CANCEL) {
                model.clearHistory();
            }
            if (!result.error.isEmpty()) {
                feedback = LangUtils.localize(result.error);
            } else {
                // An export code is passed to GuiScreen.func_146275_d and posted as a chat message
                // whose click suggests the code as chat input.
                if (!result.code.isEmpty()) {
                    GuiScreen.func_146275_d(result.code);
                    TextComponentString message = new TextComponentString(tr("blueprint_copied"));
                    message.func_150256_b()
                          .func_150241_a(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, result.code));
                    message.func_150258_a(" " + result.code);
                    inventory.field_70458_d.func_145747_a(message);
                    feedback = tr("blueprint_copied");
                }
                // A returned draft replaces the local one and is acknowledged. For PLACE, the
                // feedback says whether the placement was filled or is waiting.
                if (result.draft != null) {
                    closeDraftWindows();
                    model.accept(result.draft);
                    acknowledgedDraft = draftBytes(model.draft);
                    if (result.operation == PacketCloudworksBlueprint.PLACE) {
                        feedback = tr(result.filled ? "blueprint_placed" : "blueprint_waiting");
                    }
                }
            }
        }
        // An observer-mode state action counts as done once the view version passes the one
        // recorded when it was sent; only statuses with the error prefix are shown.
        if (statePending && container.viewVersion() > stateVersion) {
            statePending = false;
            feedback = container.status().startsWith("cloudworks.error.") ? LangUtils.localize(container.status()) : "";
        }
        // A notice from the model takes precedence over any feedback set earlier in this call.
        String modelNotice = model.takeNotice();
        if (!modelNotice.isEmpty()) {
            feedback = LangUtils.localize(modelNotice);
        }
        refreshControls();
        if (editing) {
            // A discarding deferred action (reload) is tried even while the draft is stale or
            // cooling down, because reload is the way out of the stale state.
            if (afterSyncDiscardsDraft) {
                runAfterSyncIfReady();
            }
            // The deferred action is tried first. A regular sync is then attempted unless a
            // deferred action is still waiting on an outstanding sync.
            if (!editStale && syncBusyCooldown == 0) {
                runAfterSyncIfReady();
                if (afterSync == null || !syncInFlight) {
                    syncDraft();
                }
            }
        }
    }

    /**
     * Recomputes every control's visibility and enabled state from the mode flags. It runs on each
     * update call and after every window or palette change, so handlers may change state without
     * touching controls themselves.
     */
    private void refreshControls() {
        // Client actions on the model are allowed only while the draft can be edited: editing,
        // nothing pending, not stale, no blueprint operation busy and no ghost on the canvas.
        model.allowClientActions(editing && !pending && !editStale && !container.blueprintBusy() && (canvas == null
              || !canvas.hasGhost()));
        refreshMachineCategories();
        refreshChannelIndices();
        if (reload != null) {
            reload.visible = editing && editStale;
            reload.active = reload.visible && !pending;
        }
        for (GuiElement control : editControls) {
            control.visible = editing;
            control.active = editing && !pending && !container.blueprintBusy() && !canvas.hasGhost();
        }
        for (GuiElement control : observerControls) {
            control.visible = !editing;
            // Observer controls stay disabled until the line has loaded and while any request or
            // state action is outstanding.
            control.active = loaded && !pending && !statePending;
        }
        // Runs after the edit and observer loops, so a window button is disabled if either its
        // mode rules or its open window say so.
        windowControls.forEach((control, windowType) -> control.active = windowControlActive(control.active,
              windowType));
        if (paletteSlots != null) {
            boolean ready = editing && !pending && !container.blueprintBusy() && !canvas.hasGhost();
            paletteContent.active = paletteSlots.active = ready;
            for (GuiLineResourceTypeTab tab : paletteTabs) {
                tab.visible = true;
                tab.active = ready;
            }
            // The type cycler is enabled only on the machine and channel pages, the two pages with
            // something to cycle.
            paletteTypeButton.active = ready && (palettePage == PALETTE_MACHINES || palettePage == PALETTE_CHANNELS);
            paletteTypeButton.setMessage(new TextComponentString(paletteTypeLabel()));
            paletteSearch.active = ready;
            paletteSearch.setEditable(ready);
            paletteBlueprints.active = windowControlActive(ready, GuiLineBlueprintWindow.class);
        }
        // Placing from the blueprint library is allowed only while editing with no request
        // pending.
        for (GuiWindow window : getWindows()) {
            if (window instanceof GuiLineBlueprintWindow) {
                GuiLineBlueprintWindow blueprintWindow = (GuiLineBlueprintWindow) window;
                blueprintWindow.setCanPlace(editing && !pending);
            }
        }
        if (place != null) {
            // Placing requires an available channel when one is selected, and otherwise a
            // placeable machine, or a placeable auxiliary machine on the support page.
            place.active = editing && !pending && !container.blueprintBusy() && !canvas.hasGhost() && (model.channelSelection
                  >= 0 ? model.channelAvailable(model.channelSelection) : palettePage == PALETTE_SUPPORT
                  ? model.machineSelection >= 0 && model.canPlaceAuxiliary(model.machineSelection)
                  : model.canPlaceMachine(model.machineSelection));
            // Unloading needs a node selected on the canvas.
            remove.active = editing && !pending && !container.blueprintBusy() && !canvas.hasGhost() && model.selectedNode
                  != null;
        }
        if (undo != null && model.draft != null) {
            undo.active = editing && !pending && !container.blueprintBusy() && model.canUndo();
            redo.active = editing && !pending && !container.blueprintBusy() && model.canRedo();
            // The &= keeps the edit-mode result computed above and additionally requires a
            // non-empty selection.
            batchDelete.active &= !model.selection.isEmpty();
            copySelection.active &= !model.selection.isEmpty();
        }
    }

    @Override
    protected void drawForegroundText(int mouseX, int mouseY) {
        // The title is centred between equal margins, 113 pixels in edit mode and 134 in observer
        // mode.
        int titleMargin = editing ? 113 : 134;
        drawScaledScrollingString(new TextComponentString(tr("title_line")), titleMargin, 9, IFancyFontRenderer.TextAlignment.CENTER,
              0x404040, Math.max(1, field_146999_f - titleMargin * 2), 3, false, 1F, getTimeOpened());
        // The feedback text scrolls in a strip at the bottom left, ending 6 pixels before the
        // right-hand column.
        drawScaledScrollingString(new TextComponentString(feedback), 6, field_147000_g - 12, IFancyFontRenderer.TextAlignment.LEFT,
              0x404040, Math.max(1, rightX - 12), 3, false, 1F, getTimeOpened());
        // Outside edit mode the line's clock tick is shown as a time of day and a clock time under
        // the gauges.
        if (!editing && loaded && line.equals(container.guiData().graph.id)) {
            int clockTick = container.guiData().overview.clockTick;
            drawScrollingString(new TextComponentString(tr("time_" + CloudworksGenerationContext.timeOfDay(clockTick))),
                  field_146999_f - 91, 98, IFancyFontRenderer.TextAlignment.CENTER, 0xFFFFFF, 86, 2, false);
            drawScrollingString(new TextComponentString(CloudworksGenerationContext.clockTime(clockTick)),
                  field_146999_f - 91, 110, IFancyFontRenderer.TextAlignment.CENTER, 0xFFFFFF, 86, 2, false);
        }
    }

    /**
     * True when the pointer is over the canvas, with no window in the way, and outside the gauge
     * strip in observer mode. For a width of 400 and a left edge of 0, x 309 or more with y from
     * 33 to 120 does not count.
     */
    private boolean overCanvas(int x, int y) {
        if (!canvas.isMouseOverCheckWindows(x, y)) {
            return false;
        }
        // In observer mode the gauge area on the right doesn't count as canvas.
        return editing || x < field_147003_i + field_146999_f - 91 || y < field_147009_r + 33 || y >= field_147009_r
              + 121;
    }

    @Override
    public void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        super.func_73864_a(mouseX, mouseY, button);
    }

    @Override
    protected void func_146273_a(int mouseX, int mouseY, int button, long time) {
        super.func_146273_a(mouseX, mouseY, button, time);
    }

    @Override
    public void func_146286_b(int mouseX, int mouseY, int button) {
        super.func_146286_b(mouseX, mouseY, button);
    }

    @Override
    public void func_146274_d() throws IOException {
        // Converts raw pointer coordinates to screen coordinates, with y flipped. On a 1920 by
        // 1080 display with a 480 by 270 screen, an event at (960, 540) gives x 240 and y 270 -
        // 135 - 1 = 134.
        int x = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int y = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        int wheel = Mouse.getEventDWheel();
        // With func_146272_n() true, on the machine page, over the open palette's slots, the wheel
        // changes the selected machine; over the canvas it zooms; otherwise the default handling
        // applies.
        if (wheel != 0 && editing && func_146272_n() && palettePage == PALETTE_MACHINES && paletteSlots != null
              && getWindows().contains(managedWindows.get(GuiLineNodePaletteWindow.class))
              && paletteContent.isMouseOverCheckWindows(x, y) && paletteSlots.isMouseOverCheckWindows(x, y)) {
            adjustSelectedMachine(wheel);
        } else if (wheel != 0 && overCanvas(x, y)) {
            canvas.zoom(wheel, x, y);
        } else {
            super.func_146274_d();
        }
    }

    @Override
    public void func_73869_a(char codePoint, int key) throws IOException {
        // Escape closes one open window first, then cancels a ghost, and only then commits (in
        // edit mode) or returns to the cloud screen, provided nothing is pending or busy.
        if (key == Keyboard.KEY_ESCAPE) {
            if (!getWindows().isEmpty()) {
                getWindows().iterator().next().close();
            } else if (canvas.cancelGhost()) {
                feedback = "";
            } else if (!pending && !container.blueprintBusy()) {
                if (editing) {
                    submit(false);
                } else {
                    backToCloud();
                }
            }
            return;
        }
        // Delete acts only while editing with no window open: a selected wire is removed directly,
        // otherwise the two-press batch delete runs.
        if (key == Keyboard.KEY_DELETE && editing && !pending && !container.blueprintBusy() && !canvas.hasGhost()
              && getWindows().isEmpty()) {
            if (model.selectedWire != null) {
                model.removeLink(model.selectedWire);
                syncDraft();
            } else {
                deleteSelected();
            }
            return;
        }
        // With func_146271_m() true and no window open, Z undoes, or redoes when func_146272_n()
        // is also true, and Y redoes.
        if (editing && !pending && getWindows().isEmpty() && func_146271_m()) {
            if (key == Keyboard.KEY_Z) {
                history(!func_146272_n());
                return;
            }
            if (key == Keyboard.KEY_Y) {
                history(false);
                return;
            }
        }
        // The key matching field_151445_Q's key code exits only when no window is open; every
        // other key goes to the default handling.
        if (key == field_146297_k.field_71474_y.field_151445_Q.func_151463_i() && getWindows().isEmpty()) {
            exit();
        } else {
            super.func_73869_a(codePoint, key);
        }
    }
}
