/*
 * Holds one validated recipe type registration: an id checked by validId, a priority, a required
 * machine adapter and an optional slot layout stored as its frozenCopy. Both forAdapter factories
 * call the four-argument constructor, so every path applies the same checks.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.MachineSlotLayout;

/** Immutable registration for one recipe type. */
public final class MachineRecipeTypeEntry {
  public static final int MAX_ID_LENGTH = 128;
  private static final Pattern ID = Pattern.compile("[a-z0-9_.:-]+");

  private final String typeId;
  private final int priority;
  private final CloudworksMachineAdapter adapter;
  private final MachineSlotLayout slots;

  public MachineRecipeTypeEntry(final String typeId, final int priority,
      final CloudworksMachineAdapter adapter) {
    this(typeId, priority, adapter, null);
  }

  public MachineRecipeTypeEntry(final String typeId, final int priority,
      final CloudworksMachineAdapter adapter, final MachineSlotLayout slots) {
    // requireNonNull runs before validId, so a null id throws NullPointerException rather than
    // IllegalArgumentException.
    this.typeId = Objects.requireNonNull(typeId);
    if (!validId(typeId)) {
      throw new IllegalArgumentException("Invalid recipe type id");
    }
    this.priority = priority;
    this.adapter = Objects.requireNonNull(adapter);
    // Storing the frozenCopy keeps this entry's layout separate from the caller's instance, which
    // the caller may go on changing.
    this.slots = slots == null ? null : slots.frozenCopy();
  }

  public static MachineRecipeTypeEntry forAdapter(final String typeId, final int priority,
      final CloudworksMachineAdapter adapter) {
    return new MachineRecipeTypeEntry(typeId, priority, adapter, null);
  }

  public static MachineRecipeTypeEntry forAdapter(final String typeId, final int priority,
      final CloudworksMachineAdapter adapter, final MachineSlotLayout slots) {
    return new MachineRecipeTypeEntry(typeId, priority, adapter, slots);
  }

  /**
   * Accepts 1 to 128 characters drawn only from lowercase letters, digits, underscore, dot, colon
   * and hyphen. For example, "ore_crusher:v2" passes, while "Ore Crusher" fails on its capital
   * letters and its space.
   */
  public static boolean validId(final String id) {
    return id != null && !id.isEmpty() && id.length() <= MAX_ID_LENGTH && ID.matcher(id).matches();
  }

  @Nullable public CloudworksMachineAdapter adapter() {
    return adapter;
  }

  public String typeId() { return typeId; }
  public int priority() { return priority; }
  @Nullable public MachineSlotLayout slots() { return slots; }
}
