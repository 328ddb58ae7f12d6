/*
 * Row model for the upgrade list; entries are equal when their wire ids are equal. `nativeType`
 * maps Speed to "speed" and every other native upgrade to "energy". `custom(String)` builds the
 * label and description from registered metadata, falling back step by step to the raw id. The
 * three-argument `custom` takes a caller-given label and item, with the same id fallbacks.
 */
package mekanism.cloudworks.client.gui.element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import mekanism.api.EnumColor;
import mekanism.cloudworks.api.module.CloudworksUpgradeItems;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.common.Upgrade;
import mekanism.common.util.LangUtils;

import net.minecraft.item.ItemStack;

/**
 * Upgrade list entry. Native types carry the Speed/Energy item stack, description and color; custom types are built
 * from the registered custom upgrade metadata.
 */
public final class CloudUpgradeEntry {

    public final String wireId;
    public final String name;
    public final List<String> description;
    public final ItemStack stack;
    @Nullable
    public final EnumColor color;

    public CloudUpgradeEntry(String wireId, String name, String description, ItemStack stack,
          @Nullable EnumColor color) {
        // Wraps a one-line description in an immutable single-element list.
        this(wireId, name, Collections.singletonList(description), stack, color);
    }

    public CloudUpgradeEntry(String wireId, String name, List<String> description, ItemStack stack,
          @Nullable EnumColor color) {
        this.wireId = wireId;
        this.name = name;
        this.description = description;
        this.stack = stack;
        this.color = color;
    }

    public static CloudUpgradeEntry nativeType(Upgrade upgrade) {
        // Only SPEED is checked, so any upgrade other than SPEED gets the "energy" wire id.
        return new CloudUpgradeEntry(upgrade == Upgrade.SPEED ? "speed" : "energy", upgrade.getName(),
              upgrade.getDescription(), CloudworksUpgradeItems.currentStack(upgrade), upgrade.getColor());
    }

    public static CloudUpgradeEntry custom(CloudworksGuiData.CustomUpgrade data) {
        return custom(data.id);
    }

    public static CloudUpgradeEntry custom(String id) {
        CustomUpgradeInfo info = CustomUpgradeInfo.fromRegistry(id);
        // If the display key is empty, or localizing it gives back the key itself (no translation
        // found), the raw id is shown instead.
        String label = info.displayKey.isEmpty() ? id : LangUtils.localize(info.displayKey);
        if (label.equals(info.displayKey)) {
            label = id;
        }
        List<String> description = new ArrayList<>();
        // Description lines whose localization gives back the key unchanged are dropped as
        // untranslated.
        for (String key : info.descriptionKeys) {
            String line = LangUtils.localize(key);
            if (!line.equals(key)) {
                description.add(line);
            }
        }
        // With no translated lines, a mechanism summary of three lines is built. The mode line
        // puts parallel first, then replace, else append. The scope line shows per machine or per
        // node, with the required count. The last line shows the number of port slots.
        if (description.isEmpty() && info.mechanism != null) {
            description.add(LangUtils.localize(info.mechanism.parallel ? "cloudworks.editor.mechanism_parallel"
                  : info.mechanism.replacesRecipes ? "cloudworks.editor.mechanism_replace" :
                  "cloudworks.editor.mechanism_append"));
            description.add(LangUtils.localizeWithFormat(info.mechanism.perMachine
                        ? "cloudworks.editor.mechanism_per_machine" : "cloudworks.editor.mechanism_per_node",
                  info.mechanism.required));
            description.add(LangUtils.localizeWithFormat("cloudworks.editor.mechanism_ports",
                  info.mechanism.ports.slots().size()));
        }
        // Last resort when there is neither a translated description nor a mechanism: the id
        // alone.
        if (description.isEmpty()) {
            description.add(id);
        }
        // The description list is wrapped read-only, so callers cannot change this entry's lines.
        return new CloudUpgradeEntry(id, label, Collections.unmodifiableList(description), info.item, null);
    }

    public static CloudUpgradeEntry custom(String id, String label, ItemStack item) {
        // A null or empty label falls back to the id, and a null item to the empty stack.
        return new CloudUpgradeEntry(id, label == null || label.isEmpty() ? id : label, Collections.singletonList(id),
              item == null ? ItemStack.field_190927_a : item, null);
    }

    /**
     * The native wire ids "speed" and "energy" have no colon, so they never count as custom.
     */
    public boolean customType() {
        return wireId.indexOf(':') >= 0;
    }

    @Override
    public boolean equals(Object other) {
        // Only the wire id counts: two entries with the same id but different labels or items are
        // equal.
        return other instanceof CloudUpgradeEntry && ((CloudUpgradeEntry) other).wireId.equals(wireId);
    }

    @Override
    public int hashCode() {
        return wireId.hashCode();
    }
}
