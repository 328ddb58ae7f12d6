/*
 * Turns an infinite resource card's item tag into a checked record of type, resource id, resolved
 * descriptor and rule data, and builds card stacks back from such records. parse reads the
 * "Resources" reference of the form type:id. Item, fluid and gas references are resolved through
 * their registries into a descriptor, while "descriptor" references read the descriptor stored on
 * the card. parse then checks any stored "Descriptor" against that result and validates the rule
 * data with CloudworksInfiniteResourceRules.parse. Every failure, including any runtime exception
 * raised along the way, surfaces as the single exception from corrupt(); toItemStack writes the
 * descriptor form and re-parses it.
 */
package mekanism.cloudworks.common.special;

import java.util.Locale;

import mekanism.api.gas.Gas;
import mekanism.api.gas.GasRegistry;
import mekanism.api.gas.GasStack;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.item.ItemInfiniteResourceCard;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
 * Card resource/data parser for item, fluid, gas and descriptor references.
 */
public final class CloudworksInfiniteResourceCardData {
    /**
     * For item, fluid and gas references this is the lowercased reference prefix; for descriptor
     * references it is the descriptor's family string.
     */
    public final String type;
    /**
     * Normalized id: "namespace:path" or "namespace:path@meta" for items, the registry name for
     * fluids and gases, and the raw text after the colon for descriptor references.
     */
    public final String resourceId;
    public final QIOResourceDescriptor descriptor;
    /**
     * Rule data later read by CloudworksInfiniteResourceRules; it may be empty, and then
     * toItemStack writes no "Data" key.
     */
    private final NBTTagCompound data;

    private CloudworksInfiniteResourceCardData(String type, String resourceId, QIOResourceDescriptor descriptor,
                                              NBTTagCompound data) {
        this.type = type;
        this.resourceId = resourceId;
        this.descriptor = descriptor;
        this.data = data.func_74737_b();
    }

    /**
     * Takes type and id from the entry as stored, without re-running parse; the only check is that
     * the descriptor exists and is resolved.
     */
    public static CloudworksInfiniteResourceCardData fromEntry(CloudworksSpecialNodeStore.Entry entry) {
        if (entry == null || entry.descriptor == null || !entry.descriptor.isResolved()) {
            throw corrupt();
        }
        return new CloudworksInfiniteResourceCardData(entry.type, entry.resourceId, entry.descriptor, entry.data());
    }

    public NBTTagCompound data() {
        return data.func_74737_b();
    }

    /**
     * The reference is always written as "descriptor:" plus resourceId, so a later parse takes the
     * descriptor branch and reports the descriptor's family as the type.
     */
    public ItemStack toItemStack(Item cardItem) {
        if (cardItem == null || !descriptor.isResolved() || resourceId == null || resourceId.isEmpty()) {
            throw corrupt();
        }
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("Resources", "descriptor:" + resourceId);
        tag.func_74782_a("Descriptor", descriptor.write());
        if (!data.func_82582_d()) {
            tag.func_74782_a("Data", data.func_74737_b());
        }
        ItemStack stack = new ItemStack(cardItem);
        stack.func_77982_d(tag);
        // The result is discarded; this call only makes an unparseable stack throw here instead of
        // reaching the caller.
        parse(stack);
        return stack;
    }

    public static CloudworksInfiniteResourceCardData parse(ItemStack stack) {
        try {
        // The whole body sits in the try so that NumberFormatException from metadata and any
        // registry or codec exception become corrupt().
        if (stack == null || stack.func_190926_b() || !stack.func_77942_o()) {
            throw corrupt();
        }
        NBTTagCompound tag = stack.func_77978_p();
        if (tag == null || !tag.func_150297_b("Resources", 8)) {
            throw corrupt();
        }
        String reference = tag.func_74779_i("Resources");
        // References longer than 512 characters, or with leading or trailing whitespace, are
        // rejected.
        if (reference.length() > 512 || !reference.equals(reference.trim())) {
            throw corrupt();
        }
        int separator = reference.indexOf(':');
        // Both sides of the first colon must be non-empty: "item:minecraft:stone" splits into type
        // "item" and id "minecraft:stone", while ":x" and "x:" fail.
        if (separator < 1 || separator == reference.length() - 1) {
            throw corrupt();
        }
        String type = reference.substring(0, separator).toLowerCase(Locale.ROOT);
        boolean explicitDescriptor = "descriptor".equals(type);
        String id = reference.substring(separator + 1);
        QIOResourceDescriptor descriptor;
        if ("item".equals(type)) {
            int metadata = 0;
            // The last '@' splits off metadata, so "minecraft:wool@14" gives item "minecraft:wool"
            // with metadata 14; the item id must still contain a namespace colon.
            int at = id.lastIndexOf('@');
            String itemId = id;
            if (at >= 0) {
                itemId = id.substring(0, at);
                metadata = Integer.parseInt(id.substring(at + 1));
            }
            // Metadata must lie in 0 to 32766.
            if (metadata < 0 || metadata >= Short.MAX_VALUE || !itemId.contains(":")) {
                throw corrupt();
            }
            ResourceLocation name = new ResourceLocation(itemId);
            if (!Item.field_150901_e.func_148741_d(name)) {
                throw corrupt();
            }
            Item registered = Item.field_150901_e.func_82594_a(name);
            if (registered == null) {
                throw corrupt();
            }
            ItemStack item = new ItemStack(registered, 1, metadata);
            if (!ItemInfiniteResourceCard.isAllowedResource(item)) {
                throw corrupt();
            }
            descriptor = QIOResourceCodecs.item(item);
            // Metadata 0 is dropped from the normalized id, so "minecraft:wool@0" is stored as
            // "minecraft:wool".
            id = name + (metadata == 0 ? "" : "@" + metadata);
        } else if ("fluid".equals(type)) {
            Fluid fluid = FluidRegistry.getFluid(id);
            if (fluid == null) {
                throw corrupt();
            }
            descriptor = QIOResourceCodecs.fluid(new FluidStack(fluid, 1));
            id = fluid.getName();
        } else if ("gas".equals(type)) {
            Gas gas = GasRegistry.getGas(id);
            if (gas == null) {
                throw corrupt();
            }
            descriptor = QIOResourceCodecs.gas(new GasStack(gas, 1));
            id = gas.getName();
        } else if ("descriptor".equals(type) && tag.func_150297_b("Descriptor", 10)) {
            descriptor = QIOResourceDescriptor.read(tag.func_74775_l("Descriptor"));
            type = descriptor.getFamily();
            // The family must be lowercase letters, digits or "_.:-".
            if (!type.matches("[a-z0-9_.:-]+") || id.isEmpty()) {
                throw corrupt();
            }
        } else {
            throw corrupt();
        }
        if (!descriptor.isResolved()) {
            throw corrupt();
        }
        // A stored descriptor replaces the one built above when its codec matches. For item, fluid
        // and gas references it must also name the same resource, so it can carry extra detail
        // such as item NBT.
        if (tag.func_74764_b("Descriptor")) {
            if (!tag.func_150297_b("Descriptor", 10)) {
                throw corrupt();
            }
            QIOResourceDescriptor full = QIOResourceDescriptor.read(tag.func_74775_l("Descriptor"));
            if (!full.isResolved() || !full.getCodecId().equals(descriptor.getCodecId())) {
                throw corrupt();
            }
            if (!explicitDescriptor && !sameResource(descriptor, full)) {
                throw corrupt();
            }
            descriptor = full;
        }
        // Item descriptors are checked against isAllowedResource again because the stored
        // descriptor may differ from the registry-built one.
        if (QIOResourceCodecs.ITEM_STACK_ID.equals(descriptor.getCodecId())) {
            ItemStack item = descriptor.resolve(QIOResourceCodecs.ITEM_STACK);
            if (item == null || !ItemInfiniteResourceCard.isAllowedResource(item)) {
                throw corrupt();
            }
        }
        // Both "Data" and "data" at once are rejected; otherwise "Data" is preferred.
        if (tag.func_74764_b("Data") && tag.func_74764_b("data")) {
            throw corrupt();
        }
        String dataKey = tag.func_74764_b("Data") ? "Data" : "data";
        if (tag.func_74764_b(dataKey) && !tag.func_150297_b(dataKey, 10)) {
            throw corrupt();
        }
        NBTTagCompound data = tag.func_74775_l(dataKey).func_74737_b();
        // The parsed rules are discarded; this call only makes invalid rule data throw.
        CloudworksInfiniteResourceRules.parse(data);
        return new CloudworksInfiniteResourceCardData(type, id, descriptor, data);
        } catch (RuntimeException invalid) {
            throw corrupt();
        }
    }

    /**
     * Items are compared with ItemStack's static comparison and gases by identical Gas instance;
     * any other codec is treated as a fluid and compared by Fluid instance.
     */
    private static boolean sameResource(QIOResourceDescriptor basic, QIOResourceDescriptor full) {
        if (basic.getCodecId().equals(QIOResourceCodecs.ITEM_STACK_ID)) {
            ItemStack a = basic.resolve(QIOResourceCodecs.ITEM_STACK);
            ItemStack b = full.resolve(QIOResourceCodecs.ITEM_STACK);
            return a != null && b != null && ItemStack.func_179545_c(a, b);
        }
        if (basic.getCodecId().equals(QIOResourceCodecs.GAS_STACK_ID)) {
            GasStack a = basic.resolve(QIOResourceCodecs.GAS_STACK);
            GasStack b = full.resolve(QIOResourceCodecs.GAS_STACK);
            return a != null && b != null && a.getGas() == b.getGas();
        }
        FluidStack a = basic.resolve(QIOResourceCodecs.FLUID_STACK);
        FluidStack b = full.resolve(QIOResourceCodecs.FLUID_STACK);
        return a != null && b != null && a.getFluid() == b.getFluid();
    }

    /**
     * Returns rather than throws, so callers write "throw corrupt()"; the message is a key string,
     * not readable text.
     */
    public static IllegalArgumentException corrupt() {
        return new IllegalArgumentException("cloudworks.error.card_corrupt");
    }
}
