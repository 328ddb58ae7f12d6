/*
 * Immutable description of one recipe mode: a validated id, a priority, an optional slot layout
 * and a required machine adapter. The layout is stored through its frozenCopy() result instead of
 * the caller's object, and null stays null to mean the mode has no layout.
 */
package mekanism.cloudworks.api.recipe;

import java.util.Objects;

import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.MachineSlotLayout;

/**
 * A recipe mode with an id, a priority, an optional slot layout and the machine adapter that runs it.
 */
public final class CloudworksRecipeMode {
    private final String id;
    private final int priority;
    private final MachineSlotLayout slots;
    private final CloudworksMachineAdapter adapter;

    public CloudworksRecipeMode(String id, int priority, MachineSlotLayout slots, CloudworksMachineAdapter adapter) {
        // The id must be 1 to 128 characters of lowercase letters, digits, underscore, dot, colon
        // or hyphen; "smelting:fast" passes, while "Smelting" fails on the uppercase letter.
        if (id == null || id.isEmpty() || id.length() > 128 || !id.matches("[a-z0-9_.:-]+")) {
            throw new IllegalArgumentException("Invalid recipe mode id");
        }
        this.id = id;
        this.priority = priority;
        this.slots = slots == null ? null : slots.frozenCopy();
        this.adapter = Objects.requireNonNull(adapter);
    }

    public String id() { return id; }

    public int priority() { return priority; }

    public MachineSlotLayout slots() { return slots; }

    public CloudworksMachineAdapter adapter() { return adapter; }
}
