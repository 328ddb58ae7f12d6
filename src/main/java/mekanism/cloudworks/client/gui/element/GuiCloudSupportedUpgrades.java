/*
 * Shows a strip of small upgrade icons. The first row starts just after the "supported upgrades"
 * title, and later icons wrap into full rows below it. The entry list comes from
 * CloudworksSupportedUpgradeView.entries over the supplied custom types. It is rebuilt, together
 * with the element's height, only when the supplier returns a different list object. Each entry is
 * either a native Upgrade or a custom one, and the two kinds have their own support predicates and
 * item stacks. Unsupported entries are tinted and their tooltip is marked as not supported. A
 * static helper builds and caches custom entries from the module registry, and another predicts
 * the element's height so a layout can reserve room before construction.
 */
package mekanism.cloudworks.client.gui.element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import mekanism.api.EnumColor;
import mekanism.client.gui.GuiUtils;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.element.GuiElementHolder;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.client.render.MekanismRenderer;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.module.CloudworksUpgradeItems;
import mekanism.cloudworks.api.module.MachineModuleSource;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.common.MekanismLang;
import mekanism.common.Upgrade;
import mekanism.common.util.LangUtils;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.TextComponentString;

public final class GuiCloudSupportedUpgrades extends GuiElement {

    private static final int WIDTH = 167;
    private static final int ELEMENT_SIZE = 12;
    private static final int ROW_WIDTH = WIDTH - 2;
    /**
     * 165 / 12 gives 13 icons in each full row.
     */
    private static final int ROW_ROOM = ROW_WIDTH / ELEMENT_SIZE;
    private static final TextComponentString TITLE = new TextComponentString(LangUtils.localize("gui.upgrades.supported"));
    private final Predicate<Upgrade> supported;
    private final Predicate<CustomUpgradeInfo> customSupported;
    private final Supplier<List<CustomUpgradeInfo>> customTypes;
    /**
     * Starts as null, so the first refreshEntries call rebuilds for any non-null supplier result.
     * A supplier that returns null keeps the empty entry list.
     */
    private List<CustomUpgradeInfo> seenCustomTypes;
    private List<CloudworksSupportedUpgradeView.Entry> upgrades = Collections.emptyList();
    private final int firstRowStart;
    private final int firstRowRoom;

    public GuiCloudSupportedUpgrades(IGuiWrapper gui, int x, int y) {
        this(gui, x, y, upgrade -> true);
    }

    public GuiCloudSupportedUpgrades(IGuiWrapper gui, int x, int y, Predicate<Upgrade> supported) {
        this(gui, x, y, supported, Collections::emptyList, custom -> true);
    }

    public GuiCloudSupportedUpgrades(IGuiWrapper gui, int x, int y, Predicate<Upgrade> supported,
          Supplier<List<CustomUpgradeInfo>> customTypes, Predicate<CustomUpgradeInfo> customSupported) {
        // Height is computed from the custom types available at construction: 12 pixels per row
        // plus 2 for the border. refreshEntries updates it later.
        super(gui, x, y, WIDTH, ELEMENT_SIZE * calculateNeededRows(gui, customTypes.get()) + 2);
        // A null predicate is replaced by one that accepts everything, so entries are never drawn
        // as unsupported by default.
        this.supported = supported == null ? upgrade -> true : supported;
        this.customSupported = customSupported == null ? custom -> true : customSupported;
        this.customTypes = customTypes;
        // The first row starts one pixel past the title, capped at the row width. With a 100-pixel
        // title it starts at 101, leaving (165 - 101) / 12 = 5 icons of room.
        firstRowStart = Math.min(gui.getFont().func_78256_a(TITLE.func_150254_d()) + 1, ROW_WIDTH);
        // At least one icon always goes on the title row, even when the title fills it, so the
        // position and rows math never divides an empty first row.
        firstRowRoom = Math.max(1, (ROW_WIDTH - firstRowStart) / ELEMENT_SIZE);
        active = true;
    }

    public static int calculateNeededRows(IGuiWrapper gui) {
        return calculateNeededRows(gui, Collections.emptyList());
    }

    /**
     * Custom upgrade entries for every registered custom-slot module type that accepts upgrades. Built from the
     * registry on first use and cached.
     */
    public static List<CustomUpgradeInfo> localCustomTypes() {
        // The volatile field is read once into a local, so the null check and the return use the
        // same value.
        List<CustomUpgradeInfo> cached = LOCAL_CUSTOM_TYPES;
        if (cached == null) {
            List<CustomUpgradeInfo> built = new ArrayList<>();
            for (MachineModuleType<?> type : CloudworksAPI.machineModuleTypes()) {
                // Only module types in the CUSTOM slot that accept the UPGRADE source become
                // entries. The cached list is unmodifiable.
                if (type.slot() == MachineModuleType.Slot.CUSTOM
                      && type.acceptsSource(MachineModuleSource.UPGRADE)) {
                    built.add(CustomUpgradeInfo.fromRegistry(type.id().toString()));
                }
            }
            cached = Collections.unmodifiableList(built);
            LOCAL_CUSTOM_TYPES = cached;
        }
        return cached;
    }

    private static volatile List<CustomUpgradeInfo> LOCAL_CUSTOM_TYPES;

    public static int calculateNeededRows(IGuiWrapper gui, Collection<CustomUpgradeInfo> customTypes) {
        // Repeats the constructor's first-row arithmetic, so the predicted height matches the rows
        // that position() actually lays out.
        int first = Math.min(gui.getFont().func_78256_a(TITLE.func_150254_d()) + 1, ROW_WIDTH);
        int firstRoom = Math.max(1, (ROW_WIDTH - first) / ELEMENT_SIZE);
        return CloudworksSupportedUpgradeView.rows(CloudworksSupportedUpgradeView.entries(customTypes).size(),
              firstRoom, ROW_ROOM);
    }

    /** Snapshot-by-identity so the list is composed again only when the supplied custom types change. */
    private void refreshEntries() {
        List<CustomUpgradeInfo> current = customTypes.get();
        if (current != seenCustomTypes) {
            seenCustomTypes = current;
            upgrades = CloudworksSupportedUpgradeView.entries(current);
            // Height follows the rebuilt list, so the element grows or shrinks as custom types
            // change. A supplier that returns a new list object on every call causes a rebuild
            // every frame.
            height = ELEMENT_SIZE * CloudworksSupportedUpgradeView.rows(upgrades.size(), firstRowRoom, ROW_ROOM) + 2;
        }
    }

    /**
     * A null nativeUpgrade marks a custom entry, which is tested with the custom predicate. All
     * other entries use the native Upgrade predicate.
     */
    private boolean supported(CloudworksSupportedUpgradeView.Entry entry) {
        return entry.nativeUpgrade == null ? customSupported.test(entry.custom) : supported.test(entry.nativeUpgrade);
    }

    private ItemStack stack(CloudworksSupportedUpgradeView.Entry entry) {
        return entry.nativeUpgrade == null ? entry.custom.item : CloudworksUpgradeItems.currentStack(entry.nativeUpgrade);
    }

    @Override
    public void drawBackground(int mouseX, int mouseY, float partialTicks) {
        super.drawBackground(mouseX, mouseY, partialTicks);
        refreshEntries();
        renderBackgroundTexture(GuiElementHolder.HOLDER, 32, 32);
        // Keeps the holder background's RGB and sets alpha to 0x80, giving a half-transparent tint
        // in the background color.
        int overlay = 0x80000000 | (GuiElementHolder.getBackgroundColor() & 0x00FFFFFF);
        for (int i = 0; i < upgrades.size(); i++) {
            int[] position = position(i);
            int itemX = relativeX + 1 + position[0];
            int itemY = relativeY + 1 + position[1];
            // At a 0.75 scale a 16-pixel item draws 12 pixels wide, which is exactly ELEMENT_SIZE.
            gui().renderItem(stack(upgrades.get(i)), itemX, itemY, 0.75F);
            if (!supported(upgrades.get(i))) {
                renderUnsupportedOverlay(itemX, itemY, overlay);
            }
        }
        MekanismRenderer.resetGuiRenderState();
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        drawScrollingString(TITLE, 0, 3, IFancyFontRenderer.TextAlignment.LEFT, titleTextColor(), 2, false);
    }

    @Override
    public void renderToolTip(int mouseX, int mouseY) {
        super.renderToolTip(mouseX, mouseY);
        refreshEntries();
        for (int i = 0; i < upgrades.size(); i++) {
            int[] position = position(i);
            // Hit-testing uses absolute x/y while drawing uses relativeX/relativeY, but both use
            // the same position() offsets.
            int itemX = x + 1 + position[0];
            int itemY = y + 1 + position[1];
            if (mouseX < itemX || mouseX >= itemX + ELEMENT_SIZE || mouseY < itemY || mouseY >= itemY + ELEMENT_SIZE) {
                continue;
            }
            CloudworksSupportedUpgradeView.Entry entry = upgrades.get(i);
            ItemStack stack = stack(entry);
            List<String> tooltip = new ArrayList<>();
            // An empty stack falls back to the native upgrade's own name.
            String name = stack.func_190926_b() ? entry.nativeUpgrade.getName() : stack.func_82833_r();
            if (!supported(entry)) {
                tooltip.add(MekanismLang.UPGRADE_NOT_SUPPORTED.translateColored(EnumColor.RED, name).func_150254_d());
            } else {
                tooltip.add(name);
            }
            // Custom entries take their description lines from CloudUpgradeEntry by id. Native
            // ones get their single description line.
            tooltip.addAll(entry.nativeUpgrade == null ? CloudUpgradeEntry.custom(entry.custom.id).description
                  : Collections.singletonList(entry.nativeUpgrade.getDescription()));
            displayTooltips(tooltip, mouseX, mouseY);
            // Only the first icon under the mouse shows a tooltip.
            return;
        }
    }

    /** Offset of the entry at the given index within the element: the title row first, then full rows below it. */
    private int[] position(int index) {
        // Indexes below firstRowRoom stay on the title row, and later ones fill 13-icon rows. With
        // a first-row room of 5, index 3 sits at firstRowStart + 36 in row 0. Index 7 gives offset
        // 2, so it sits at (24, 12). Index 18 gives offset 13, which wraps to row 2 at (0, 24).
        int row = index < firstRowRoom ? 0 : 1 + (index - firstRowRoom) / ROW_ROOM;
        if (row == 0) {
            return new int[]{firstRowStart + index * ELEMENT_SIZE, 0};
        }
        int offset = index - firstRowRoom;
        return new int[]{(offset % ROW_ROOM) * ELEMENT_SIZE, row * ELEMENT_SIZE};
    }

    /**
     * The tint is drawn at a raised depth with changed depth state. The finally block restores
     * that state, pops the matrix and resets the color even if the fill throws.
     */
    private void renderUnsupportedOverlay(int x, int y, int color) {
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179109_b(0, 0, 100);
            GlStateManager.func_179097_i();
            GlStateManager.func_179132_a(false);
            GuiUtils.fill(x, y, x + ELEMENT_SIZE, y + ELEMENT_SIZE, color);
        } finally {
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179126_j();
            GlStateManager.func_179121_F();
            MekanismRenderer.resetColor();
        }
    }
}
