/*
 * Builds infinite resource cards from preset strings of the form reference or
 * reference|key=value,... . card splits at the top-level '|', puts the reference into "Resources"
 * and writes nodeLimit and outputAmount into "Data". For an nbt option it parses the card once to
 * get its item, attaches the NBT and stores a full "Descriptor". The finished stack is parsed
 * again so any rejection throws. cards collects one card per preset after a plain card, passing
 * each failing preset and its exception to the warn callback instead of stopping.
 */
package mekanism.cloudworks.common.special;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTException;
import net.minecraft.nbt.NBTTagCompound;

/**
 * Preset-card expansion. Every expanded card is parsed by {@link CloudworksInfiniteResourceCardData}, so invalid presets are reported and skipped.
 */
public final class CloudworksInfiniteResourcePresets {
    private CloudworksInfiniteResourcePresets() {
    }

    public static ItemStack card(Item item, String preset) {
        if (preset == null || preset.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty preset");
        }
        // A top-level split keeps a '|' inside quotes or braces of the NBT from counting, so
        // "item:minecraft:stick|nbt={a:\"x|y\"}" gives two sections.
        List<String> sections = splitTopLevel(preset.trim(), '|');
        if (sections.size() > 2) {
            throw new IllegalArgumentException("Multiple preset suffixes");
        }
        NBTTagCompound tag = new NBTTagCompound();
        String resourceReference = sections.get(0).trim();
        if (resourceReference.isEmpty()) {
            throw new IllegalArgumentException("Empty resource reference");
        }
        PresetOptions options = sections.size() == 2 ? parseOptions(resourceReference, sections.get(1)) : new PresetOptions();
        tag.func_74778_a("Resources", resourceReference);
        if (!options.data.func_82582_d()) {
            tag.func_74782_a("Data", options.data);
        }
        ItemStack result = new ItemStack(item);
        result.func_77982_d(tag);
        // The first parse runs before any "Descriptor" is stored, so it yields the registry-built
        // item; the NBT is put on that item and written as the full descriptor.
        if (options.itemNbt != null) {
            CloudworksInfiniteResourceCardData base = CloudworksInfiniteResourceCardData.parse(result);
            ItemStack resource = base.descriptor.resolve(QIOResourceCodecs.ITEM_STACK);
            if (resource == null || resource.func_190926_b()) {
                throw new IllegalArgumentException("NBT suffix requires an item resource");
            }
            resource.func_77982_d(options.itemNbt.func_74737_b());
            QIOResourceDescriptor descriptor = QIOResourceCodecs.item(resource);
            tag.func_74782_a("Descriptor", descriptor.write());
        }
        // The final parse compares the NBT-bearing descriptor with the reference through
        // sameResource and applies the rule checks.
        CloudworksInfiniteResourceCardData.parse(result);
        return result;
    }

    public static List<ItemStack> cards(Item item, String[] presets, BiConsumer<String, RuntimeException> warn) {
        List<ItemStack> result = new ArrayList<>();
        // A plain card with no tag always comes first, even when every preset fails.
        result.add(new ItemStack(item));
        for (String preset : presets) {
            try {
                result.add(card(item, preset));
            } catch (RuntimeException invalid) {
                warn.accept(preset, invalid);
            }
        }
        return result;
    }

    private static PresetOptions parseOptions(String resourceReference, String suffix) {
        if (suffix == null || suffix.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty preset suffix");
        }
        PresetOptions options = new PresetOptions();
        Set<String> seen = new HashSet<>();
        for (String field : splitTopLevel(suffix, ',')) {
            int separator = field.indexOf('=');
            // Rejects a missing '=', a leading '=' as in "=5" and a trailing '=' as in
            // "nodeLimit=". A key of only spaces passes this check but then fails as an unknown
            // key.
            if (separator <= 0 || separator == field.length() - 1) {
                throw new IllegalArgumentException("Invalid preset assignment");
            }
            String key = field.substring(0, separator).trim();
            String value = field.substring(separator + 1).trim();
            // A repeated key is rejected before the key itself is checked.
            if (!seen.add(key)) {
                throw new IllegalArgumentException("Invalid or duplicate preset key: " + key);
            }
            if ("nbt".equals(key)) {
                // The prefix check ignores case, matching the lowercasing done by the card parser,
                // so "ITEM:minecraft:stick" is accepted.
                if (!resourceReference.regionMatches(true, 0, "item:", 0, 5)) {
                    throw new IllegalArgumentException("NBT suffix requires an item resource");
                }
                options.itemNbt = parseNbt(value);
            } else if ("nodeLimit".equals(key) || "outputAmount".equals(key)) {
                // Non-numeric text makes parseLong throw NumberFormatException, which cards
                // reports through warn.
                long parsed = Long.parseLong(value);
                if (parsed <= 0L) {
                    throw new IllegalArgumentException("Preset value must be positive");
                }
                options.data.func_74772_a(key, parsed);
                // Setting a node limit also turns off unlimited placement so the limit takes
                // effect: "nodeLimit=4" stores nodeLimit 4 and unlimitedPlacement false.
                if ("nodeLimit".equals(key)) {
                    options.data.func_74757_a("unlimitedPlacement", false);
                }
            } else {
                throw new IllegalArgumentException("Invalid preset assignment: " + key);
            }
        }
        return options;
    }

    private static NBTTagCompound parseNbt(String value) {
        try {
            return JsonToNBT.func_180713_a(value);
        } catch (NBTException | RuntimeException invalid) {
            throw new IllegalArgumentException("Invalid item NBT", invalid);
        }
    }

    /**
     * Splits only at delimiters outside quotes and at bracket depth 0; inside quotes a backslash
     * escapes the next character. Pieces are trimmed, so "a, {b,c} ,d" split at ',' gives "a",
     * "{b,c}" and "d".
     */
    private static List<String> splitTopLevel(String value, char delimiter) {
        List<String> result = new ArrayList<>();
        int depth = 0;
        char quote = 0;
        boolean escaped = false;
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            if (quote != 0) {
                if (escaped) {
                    escaped = false;
                } else if (current == '\\') {
                    escaped = true;
                } else if (current == quote) {
                    quote = 0;
                }
                continue;
            }
            if (current == '"' || current == '\'') {
                quote = current;
            } else if (current == '{' || current == '[') {
                depth++;
            } else if (current == '}' || current == ']') {
                // A closing bracket with no opener throws at once; '{' and '[' share one depth
                // counter, so "{]" counts as balanced.
                if (--depth < 0) {
                    throw new IllegalArgumentException("Unbalanced preset NBT");
                }
            } else if (current == delimiter && depth == 0) {
                result.add(value.substring(start, i).trim());
                start = i + 1;
            }
        }
        if (quote != 0 || depth != 0) {
            throw new IllegalArgumentException("Unbalanced preset NBT");
        }
        // The last piece is always added: text with no delimiter yields one element, and a
        // trailing delimiter yields an empty last element.
        result.add(value.substring(start).trim());
        return result;
    }

    private static final class PresetOptions {
        private final NBTTagCompound data = new NBTTagCompound();
        private NBTTagCompound itemNbt;
    }
}
