/*
 * Registers extra drops for entity targets and for cloudworks axes from scripts. Every public
 * method resolves the item to a registry name, converts the target and builds a
 * CloudworksLootInjection before passing it to submit, so malformed ids and NBT-bearing or
 * wildcard items fail when the script line runs. The plain and Range variants require metadata 0
 * and use counts 1–1 or the given range, while the Meta variants take metadata as a separate
 * argument. The injection receives only the registry name, metadata, counts and chance, never the
 * stack itself.
 */
package mekanism.cloudworks.common.integration.crafttweaker;

import crafttweaker.annotations.ZenRegister;
import crafttweaker.api.item.IItemStack;

import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.environment.CloudworksLootInjection;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.oredict.OreDictionary;

import stanhebben.zenscript.annotations.ZenClass;
import stanhebben.zenscript.annotations.ZenMethod;

/**
 * CraftTweaker loot-injection declarations for entities and Cloudworks axes.
 */
@ZenClass("mods.cloudworks.LootDrops")
@ZenRegister
public final class CloudworksLootDrops {

    private CloudworksLootDrops() {
    }

    @ZenMethod
    public static void entity(String entityId, IItemStack item, double chance) {
        CloudworksLootInjection injection
              = CloudworksLootInjection.entity(entityId, plainItem(item), 1, 1, chance);
        submit(injection);
    }

    @ZenMethod
    public static void entityRange(String entityId, IItemStack item, int minimum, int maximum, double chance) {
        CloudworksLootInjection injection
              = CloudworksLootInjection.entity(entityId, plainItem(item), minimum, maximum, chance);
        submit(injection);
    }

    @ZenMethod
    public static void entityMeta(String entityId, IItemStack item, int metadata, int minimum, int maximum,
          double chance) {
        CloudworksLootInjection injection
              = CloudworksLootInjection.entity(entityId, item(item), metadata, minimum, maximum, chance);
        submit(injection);
    }

    @ZenMethod
    public static void axis(String axisId, IItemStack item, double chance) {
        CloudworksLootInjection injection
              = CloudworksLootInjection.axis(axis(axisId), plainItem(item), 1, 1, chance);
        submit(injection);
    }

    @ZenMethod
    public static void axisRange(String axisId, IItemStack item, int minimum, int maximum, double chance) {
        CloudworksLootInjection injection
              = CloudworksLootInjection.axis(axis(axisId), plainItem(item), minimum, maximum, chance);
        submit(injection);
    }

    @ZenMethod
    public static void axisMeta(String axisId, IItemStack item, int metadata, int minimum, int maximum, double chance) {
        CloudworksLootInjection injection
              = CloudworksLootInjection.axis(axis(axisId), item(item), metadata, minimum, maximum, chance);
        submit(injection);
    }

    private static ResourceLocation axis(String value) {
        // Null and empty ids are refused before parsing so the script sees this message instead of
        // a parser failure.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Loot injection axis id cannot be empty");
        }
        ResourceLocation id;
        try {
            id = new ResourceLocation(value);
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException("Invalid loot injection axis id: " + value, invalid);
        }
        // Only ids whose func_110624_b equals "cloudworks" are accepted, which the error message
        // calls the namespace rule.
        if (!"cloudworks".equals(id.func_110624_b())) {
            throw new IllegalArgumentException("Loot injection axis id must use the cloudworks namespace");
        }
        return id;
    }

    private static ResourceLocation item(IItemStack source) {
        ItemStack stack = CloudworksMachines.stack(source);
        NBTTagCompound tag = stack.func_77978_p();
        // A null tag and an empty tag are both allowed; only a tag with content is refused, since
        // the injection is built from the registry name alone.
        if (tag != null && !tag.func_82582_d()) {
            throw new IllegalArgumentException("Loot injection items cannot carry NBT");
        }
        if (stack.func_77960_j() == OreDictionary.WILDCARD_VALUE) {
            throw new IllegalArgumentException("Loot injection items require concrete metadata");
        }
        // The registry name is the only item identity passed on, so a null name cannot be turned
        // into an injection.
        ResourceLocation id = stack.func_77973_b().getRegistryName();
        if (id == null) {
            throw new IllegalArgumentException("Loot injection item is not registered");
        }
        return id;
    }

    /**
     * For variants without a metadata argument: the stack must use base metadata.
     */
    private static ResourceLocation plainItem(IItemStack source) {
        // item() runs first, so NBT, wildcard and registration errors take precedence;
        // CloudworksMachines.stack is then called again for the metadata check, e.g. a stack with
        // metadata 3 is refused and pointed at the *Meta variant.
        ResourceLocation id = item(source);
        if (CloudworksMachines.stack(source).func_77960_j() != 0) {
            throw new IllegalArgumentException("Loot injection items with metadata require a *Meta variant");
        }
        return id;
    }

    private static void submit(CloudworksLootInjection injection) {
        // The action is labelled with describeTarget(), so each queued injection is identified by
        // its target rather than by the item.
        CloudworksScriptAction.submit("Cloudworks loot injection " + injection.describeTarget(),
              () -> CloudworksAPI.registerLootInjection(injection));
    }
}
