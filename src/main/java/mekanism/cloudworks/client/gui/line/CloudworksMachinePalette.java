/*
 * Builds the machine palette's category tabs and the list of machines shown for one chosen
 * category and search text. The tabs start with ALL, then the three fixed categories in a set
 * order, then any other category ids found on the machines, sorted by id. A chosen category not
 * among the tabs falls back to ALL. indices are positions in the machine list passed in.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import mekanism.cloudworks.api.machine.CloudworksMachineCategory;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.cloudworks.common.registry.CloudworksRegistries;

import net.minecraft.util.ResourceLocation;

public final class CloudworksMachinePalette {
    public static final String ALL = "cloudworks:all";
    public final Map<String, String> categories;
    public final String selectedCategory;
    public final List<Integer> indices;

    private CloudworksMachinePalette(Map<String, String> categories,
        String selectedCategory, List<Integer> indices) {
        this.categories = Collections.unmodifiableMap(categories);
        this.selectedCategory = selectedCategory;
        this.indices = Collections.unmodifiableList(indices);
    }

    public static CloudworksMachinePalette project(List<CloudworksGuiData.Machine> machines,
        String selected) {
        return project(machines, selected, "");
    }

    public static CloudworksMachinePalette project(List<CloudworksGuiData.Machine> machines,
        String selected, String query) {
        // A TreeMap keeps extra category ids sorted. A machine's category key is used only when
        // the resolved category's id equals the machine's categoryId, and "" otherwise; when
        // machines share an id, the last one decides.
        Map<String, String> pending = new TreeMap<>();
        for (CloudworksGuiData.Machine machine : machines) {
            CloudworksMachineCategory category =
                CloudworksMachineCategory.SUPPORT.id().equals(machine.categoryId)
                    ? CloudworksMachineCategory.SUPPORT
                    : CloudworksRegistries.category(machine.stack);
            pending.put(machine.categoryId,
                category != null && category.id().equals( machine.categoryId )
                    ? category.translationKey()
                    : "");
        }
        Map<String, String> categories = new LinkedHashMap<>();
        categories.put(ALL, "cloudworks.editor.palette_all");
        for (CloudworksMachineCategory category : java.util.Arrays.asList(
            CloudworksMachineCategory.PROCESSING,
            CloudworksMachineCategory.GENERATION,
            CloudworksMachineCategory.OTHER
        )) {
            // Removing the fixed ids from pending stops them appearing twice. The fixed tabs are
            // added even when no machine uses them.
            pending.remove(category.id());
            categories.put(category.id(), category.translationKey());
        }
        categories.putAll(pending);
        // For example, a selected "x:y" that no machine and no fixed tab carries resolves to ALL.
        String resolved = categories.containsKey(selected) ? selected : ALL;
        String search = normalizeQuery(query);
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < machines.size(); i++) {
            CloudworksGuiData.Machine machine = machines.get(i);
            if ((ALL.equals(resolved) ||
                Objects.equals(resolved, machine.categoryId)) &&
                matches(machine, search)) {
                indices.add(i);
            }
        }
        return new CloudworksMachinePalette(categories, resolved, indices);
    }

    /**
     * matchesSearch lower-cases only name and id, so the query has to pass through here first.
     */
    public static String normalizeQuery(String query) {
        return query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean matchesSearch(String query, String name, String id) {
        return query.isEmpty() ||
            (name != null && name.toLowerCase(Locale.ROOT).contains(query)) ||
            (id != null && id.toLowerCase(Locale.ROOT).contains(query));
    }

    /**
     * Matches on the display name or the registry id; a missing registry name is searched as "".
     */
    private static boolean matches(CloudworksGuiData.Machine machine, String query) {
        if (query.isEmpty()) {
            return true;
        }
        ResourceLocation id = machine.stack.func_77973_b().getRegistryName();
        return matchesSearch(query, machine.stack.func_82833_r(),
            id == null ? "" : id.toString());
    }
}
