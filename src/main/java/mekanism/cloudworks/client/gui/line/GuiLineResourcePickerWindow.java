/*
 * Lets the player pick a resource from the shared resource catalog plus any extra descriptors,
 * shown in a 10 by 7 grid filtered by a type tab, a search box and an allowed predicate. The
 * constructor builds the tabs and grid and does a first rebuild. Rebuild recomputes the shown list
 * from catalog, extras, filter and query, then resets the grid scroll. Each tick advances the
 * catalog and rebuilds when extras were added, the search text changed, the catalog instance was
 * replaced, or the catalog size changed, throttled to every fifth such tick until the catalog
 * reports complete. Picks reach the caller only if the predicate accepts them.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.text.GuiTextField;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.client.gui.element.CloudworksResourceIcon;
import mekanism.cloudworks.client.gui.element.GuiCloudQIOResourceGrid;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.util.text.TextComponentString;

public final class GuiLineResourcePickerWindow extends GuiLineWindow {

    private static final SelectedWindowData.WindowType TYPE = type("resources");
    /**
     * Tab tint colours, indexed like the tab textures and labels built in the constructor.
     */
    private static final int[] COLORS = {-2039584, -8598384, -8867360, -2046857, -1734030, -2977348};
    /**
     * Filter indexes 0 to 3 mean all, item, fluid and gas; these two name the last two tabs.
     */
    private static final int FILTER_INFUSE = 4;
    private static final int FILTER_OTHER = 5;

    private final GuiTextField search;
    private final GuiLineResourceGrid grid;
    private final Predicate<QIOResourceDescriptor> allowed;
    /**
     * Backs the grid through its supplier, so it is cleared and refilled in place rather than
     * replaced.
     */
    private final List<GuiCloudQIOResourceGrid.Entry> shown = new ArrayList<>();
    /**
     * LinkedHashSet drops duplicate extras and keeps insertion order until sorting.
     */
    private final Set<QIOResourceDescriptor> extra = new LinkedHashSet<>();
    private final List<GuiLineResourceTypeTab> tabs = new ArrayList<>();
    private int filter;
    private CloudworksResourceCatalog catalog;
    /**
     * Catalog size at the last rebuild; -1 forces a rebuild on the next tick because no real size
     * matches it.
     */
    private int seenSize = -1;
    private int rebuildTicks;
    private boolean extraChanged;
    private boolean hasOtherResources;
    private String query = "";

    public GuiLineResourcePickerWindow(IGuiWrapper gui, Collection<QIOResourceDescriptor> extra, Consumer<QIOResourceDescriptor> select) {
        this(gui, extra, select, resource -> true);
    }

    public GuiLineResourcePickerWindow(IGuiWrapper gui, Collection<QIOResourceDescriptor> extra,
                                       Consumer<QIOResourceDescriptor> select, Predicate<QIOResourceDescriptor> allowed) {
        // Centres the 214 wide window but keeps it at least 26 from the left so the tabs at
        // relativeX - 26 stay on screen; a 400 wide screen gives (400 - 214) / 2 = 93, while a 230
        // wide one gives 8, which is raised to 26.
        super(gui, Math.max(26, (gui.getWidth() - 214) / 2), 24, 214, 184, "select_resources", TYPE);
        this.allowed = allowed;
        this.catalog = CloudworksResourceCatalog.shared();
        this.extra.addAll(extra);
        search = addChild(new GuiTextField(gui, relativeX + 8, relativeY + 23, 198, 18).setMaxLength(128));
        // Used for both the select and add callbacks, so clicked, carried and dropped resources
        // all pass the allowed predicate before reaching the caller.
        Consumer<QIOResourceDescriptor> selectAllowed = resource -> {
            if (allowed.test(resource)) {
                select.accept(resource);
            }
        };
        // Remove is null, so right clicks on entries are not valid buttons and nothing is removed.
        grid = addChild(new GuiLineResourceGrid(gui, relativeX + 8, relativeY + 45, 10, 7, () -> shown,
              selectAllowed, null, selectAllowed));
        String[] textures = {"button/inventory.png", "items.png", "fluids.png", "gases.png", "upgrade.png", "button/fuzzy.png"};
        String[] labels = {"resources_all", "resources_item", "resources_fluid", "resources_gas", "resources_infuse", "resources_other"};
        for (int i = 0; i < labels.length; i++) {
            int index = i;
            // Tabs stack down the left edge 28 pixels apart; each click stores its index as the
            // filter, rebuilds and refreshes tab visibility.
            tabs.add(addChild(new GuiLineResourceTypeTab(gui, relativeX - 26, relativeY + 2 + i * 28,
                  textures[i], labels[i], COLORS[i], () -> {
                filter = index;
                rebuild();
                updateTabs();
            })));
        }
        updateTabs();
        rebuild();
    }

    public void addResources(Collection<QIOResourceDescriptor> resources) {
        // The set reports whether it grew, so adding only known descriptors triggers no rebuild;
        // |= keeps a pending true until the next rebuild clears it.
        extraChanged |= extra.addAll(resources);
    }

    private void updateTabs() {
        for (int i = 0; i < tabs.size(); i++) {
            // The tab of the active filter is hidden instead of highlighted, and the other tab is
            // hidden while no OTHER resources exist.
            tabs.get(i).visible = i != filter && (i != FILTER_OTHER || hasOtherResources);
        }
    }

    private boolean matchesType(QIOResourceDescriptor descriptor) {
        CloudworksResourceIcon.Family family = CloudworksResourceIcon.family(descriptor);
        if (filter == 1) {
            return family == CloudworksResourceIcon.Family.ITEM;
        }
        if (filter == 2) {
            return family == CloudworksResourceIcon.Family.FLUID;
        }
        if (filter == 3) {
            return family == CloudworksResourceIcon.Family.GAS;
        }
        if (filter == FILTER_INFUSE) {
            return family == CloudworksResourceIcon.Family.INFUSE;
        }
        if (filter == FILTER_OTHER) {
            return family == CloudworksResourceIcon.Family.OTHER;
        }
        // Filter 0 matches every family.
        return true;
    }

    private void rebuild() {
        // Stored lower-cased and trimmed so tick can compare it with the current search text to
        // detect edits.
        query = search.getText().trim().toLowerCase(Locale.ROOT);
        List<QIOResourceDescriptor> matching = new ArrayList<>();
        Set<QIOResourceDescriptor> resources = new LinkedHashSet<>(catalog.resources());
        resources.addAll(extra);
        hasOtherResources = resources.stream().anyMatch(resource -> CloudworksResourceIcon.family(resource)
              == CloudworksResourceIcon.Family.OTHER);
        // Falls back to all resources when the other family has emptied, since its tab is now
        // hidden.
        if (filter == FILTER_OTHER && !hasOtherResources) {
            filter = 0;
        }
        updateTabs();
        for (QIOResourceDescriptor resource : resources) {
            if (!allowed.test(resource) || !matchesType(resource)) {
                continue;
            }
            String name = catalog.displayName(resource);
            // An empty query matches everything because contains("") is true; the codec id is
            // compared without lower-casing, unlike the name and payload.
            if (!name.toLowerCase(Locale.ROOT).contains(query) &&
                  !resource.getCodecId().toString().contains(query) &&
                  !resource.getPayload().toString().toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            matching.add(resource);
        }
        // Sorted case-insensitively by display name; List.sort is stable, so equal names keep
        // catalog-then-extras order.
        matching.sort(Comparator.comparing(catalog::displayName, String.CASE_INSENSITIVE_ORDER));
        shown.clear();
        for (QIOResourceDescriptor resource : matching) {
            shown.add(catalog.entry(resource));
        }
        grid.resetScroll();
        // Records only the catalog size; changes to extras are tracked by extraChanged instead.
        seenSize = catalog.resources().size();
        extraChanged = false;
    }

    @Override
    public void tick() {
        super.tick();
        CloudworksResourceCatalog current = CloudworksResourceCatalog.shared();
        // A new shared catalog instance forces a full rebuild even if its size matches the old
        // one.
        if (catalog != current) {
            catalog = current;
            seenSize = -1;
            extraChanged = true;
        }
        catalog.tick();
        if (extraChanged || !query.equals(search.getText().trim().toLowerCase(Locale.ROOT)) ||
              seenSize != catalog.resources().size() && (catalog.complete() || ++rebuildTicks % 5 == 0)) {
            rebuild();
        }
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        // Must stay in the same order as the constructor's labels so filter picks the right name;
        // the footer shows that label and the number of shown entries.
        String[] labels = {"resources_all", "resources_item", "resources_fluid", "resources_gas", "resources_infuse", "resources_other"};
        drawScrollingString(new TextComponentString(tr(labels[filter]) + ": " + shown.size()), 8, 173, IFancyFontRenderer.TextAlignment.LEFT,
              4210752, 198, 2, false);
    }
}
