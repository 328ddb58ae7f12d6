/*
 * Lets scripts choose which items act as the speed and energy upgrades and read the custom machine
 * module items. The setters resolve the type string and convert the item immediately, then queue
 * the actual rebinding through CloudworksScriptAction.submit. The getters read the current local
 * bindings or the registered module types directly, without queueing. Getters return null rather
 * than an item when nothing usable is found.
 */
package mekanism.cloudworks.common.integration.crafttweaker;

import crafttweaker.annotations.ZenRegister;
import crafttweaker.api.item.IItemStack;
import crafttweaker.api.minecraft.CraftTweakerMC;

import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.module.CloudworksUpgradeItems;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.common.Upgrade;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

import stanhebben.zenscript.annotations.ZenClass;
import stanhebben.zenscript.annotations.ZenMethod;

@ZenClass("mods.cloudworks.Upgrades")
@ZenRegister
public final class CloudworksUpgrades
{
    private CloudworksUpgrades()
    {
    }

    /**
     * Accepts only the exact, case-sensitive names speed and energy; anything else, including
     * "Speed" or null, throws IllegalArgumentException.
     */
    private static Upgrade type(String type)
    {
        if ("speed".equals(type))
        {
            return Upgrade.SPEED;
        }
        if ("energy".equals(type))
        {
            return Upgrade.ENERGY;
        }
        throw new IllegalArgumentException("Cloud upgrade type must be speed or energy");
    }

    @ZenMethod
    public static void setItem(String type, IItemStack item)
    {
        // The type and the item are resolved before submit, so an invalid type fails at the script
        // call rather than later when the queued action runs.
        Upgrade upgrade = type(type);
        ItemStack stack = CloudworksMachines.stack(item);
        CloudworksScriptAction.submit("Cloudworks upgrade item " + type, () -> CloudworksUpgradeItems.local().bind(upgrade, stack), true);
    }

    @ZenMethod
    public static void useNativeItem(String type)
    {
        Upgrade upgrade = type(type);
        // Queued in the same way as setItem; the lambda captures the already resolved upgrade, not
        // the string.
        CloudworksScriptAction.submit("Cloudworks native upgrade item " + type, () -> CloudworksUpgradeItems.local().useNative(upgrade), true);
    }

    @ZenMethod
    public static IItemStack getItem(String type)
    {
        ItemStack stack = CloudworksUpgradeItems.local().stack(type(type));
        return stack.func_190926_b() ? null : CraftTweakerMC.getIItemStack(stack);
    }

    @ZenMethod
    public static String[] customTypes()
    {
        // Lists only module types registered with the CUSTOM slot, each as its full resource
        // location string, in the order the registry stream yields them.
        return CloudworksAPI.machineModuleTypes().stream()
                .filter(type -> type.slot() == MachineModuleType.Slot.CUSTOM)
                .map(type -> type.id().toString())
                .toArray(String[]::new);
    }

    @ZenMethod
    public static IItemStack getCustomItem(String identifier)
    {
        MachineModuleType type;
        try
        {
            // A malformed identifier can make this constructor throw; the catch turns that, and
            // any failure in the lookup, into a null result.
            ResourceLocation id = new ResourceLocation(identifier);
            type = CloudworksAPI.machineModuleTypes().stream().filter(candidate -> candidate.id().equals(id)).findFirst().orElse(null);
        }
        catch (Exception invalid)
        {
            return null;
        }
        // An identifier of a registered non-custom type also yields null, so this getter only
        // exposes custom modules.
        if (type == null || type.slot() != MachineModuleType.Slot.CUSTOM)
        {
            return null;
        }
        ItemStack stack = type.item();
        return stack.func_190926_b() ? null : CraftTweakerMC.getIItemStack(stack);
    }
}
