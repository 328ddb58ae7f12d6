/*
 * Gives scripts a chainable builder over one mutable MachineSlotLayout. Each builder method adds
 * or configures a slot and returns the same builder. snapshot hands out a frozen copy, so calls
 * made on the builder afterwards do not change a layout that has already been taken.
 */
package mekanism.cloudworks.common.integration.crafttweaker;

import crafttweaker.annotations.ZenRegister;

import java.util.Locale;

import mekanism.cloudworks.api.machine.MachineSlotLayout;

import net.minecraft.util.ResourceLocation;

import stanhebben.zenscript.annotations.ZenClass;
import stanhebben.zenscript.annotations.ZenMethod;

@ZenClass("mods.cloudworks.Slots")
@ZenRegister
public final class CloudworksSlots {

    private final MachineSlotLayout layout = new MachineSlotLayout();

    @ZenMethod
    public static CloudworksSlots create() {
        return new CloudworksSlots();
    }

    @ZenMethod
    public CloudworksSlots input(final String id, final String codec, final int capacity) {
        // The codec string is parsed as a ResourceLocation; the layout's add handles the remaining
        // checks.
        layout.add(id, new ResourceLocation(codec), MachineSlotLayout.PortRole.INPUT, capacity);
        return this;
    }

    @ZenMethod
    public CloudworksSlots output(final String id, final String codec, final int capacity) {
        layout.add(id, new ResourceLocation(codec), MachineSlotLayout.PortRole.OUTPUT, capacity);
        return this;
    }

    @ZenMethod
    public CloudworksSlots recipeFilteredInput(final String id, final boolean enabled) {
        layout.recipeFilteredInput(id, enabled);
        return this;
    }

    @ZenMethod
    public CloudworksSlots template(final String id, final String codec, final int capacity) {
        // Templates are stored under the CONFIGURATION role.
        layout.add(id, new ResourceLocation(codec), MachineSlotLayout.PortRole.CONFIGURATION, capacity);
        return this;
    }

    @ZenMethod
    public CloudworksSlots add(final String id, final String codec, final String role, final int capacity, final boolean multiple) {
        // The role name is upper-cased with Locale.ROOT, so "input" maps to INPUT. An unknown name
        // makes valueOf throw IllegalArgumentException.
        layout.add(id, new ResourceLocation(codec), MachineSlotLayout.PortRole.valueOf(role.toUpperCase(Locale.ROOT)), capacity, multiple);
        return this;
    }

    /**
     * Package-private, so scripts cannot reach the live layout.
     */
    MachineSlotLayout snapshot() {
        return layout.frozenCopy();
    }
}
