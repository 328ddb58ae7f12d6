/*
 * Holds per-node thermal data (heat, capacity, plasma, fuel, credit, burn flag and last tick
 * metrics) in parallel arrays indexed by node. A store-wide counter is stamped onto a node
 * whenever its stored data changes, so callers can spot changes by comparing versions. resize
 * allocates the arrays and resets the counter, restore fills each node from its plan and optional
 * saved state, and snapshot turns a node back into a state record. Values written through the
 * setters are checked by finite, which throws on NaN, infinity or negatives.
 */
package mekanism.cloudworks.common.runtime;

import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.common.data.CloudworksThermalState;

public final class CloudworksRuntimeThermalStore {
  private double[] heat = new double[0];
  private double[] capacity = new double[0];
  private double[] plasma = new double[0];
  private double[] fuel = new double[0];
  private double[] credit = new double[0];
  private double[] produced = new double[0];
  private double[] consumed = new double[0];
  private double[] loss = new double[0];
  private long[] versions = new long[0];
  private boolean[] burning = new boolean[0];
  private long version;

  /**
   * When thermal is false every array has length zero, so present() is false and snapshot returns
   * null.
   */
  void resize(final int nodeCount, final boolean thermal) {
    final int count = thermal ? nodeCount : 0;
    heat = new double[count];
    capacity = new double[count];
    plasma = new double[count];
    fuel = new double[count];
    credit = new double[count];
    produced = new double[count];
    consumed = new double[count];
    loss = new double[count];
    burning = new boolean[count];
    versions = new long[count];
    version = 0;
  }

  /**
   * A null plan leaves the node unstamped. Capacity always comes from the plan, scaled by
   * multiplicity. Without saved state, heat starts at 300 times capacity so temperature reads 300:
   * plan capacity 2 with multiplicity 3 gives capacity 6 and heat 1800, while fuel, credit and
   * burning keep their current values.
   */
  void restore(final int node, final CloudworksThermalPlan plan, final long multiplicity, final CloudworksThermalState state) {
    if (plan == null) {
      return;
    }
    capacity[node] = finite(plan.capacity * multiplicity);
    if (state == null) {
      heat[node] = finite(300 * capacity[node]);
      plasma[node] = finite(300 * plan.plasmaCapacity * multiplicity);
    } else {
      heat[node] = state.heat;
      plasma[node] = state.plasma;
      fuel[node] = state.fuelTicks;
      credit[node] = state.credit;
      burning[node] = state.burning;
    }
    touch(node);
  }

  public long version() {
    return version;
  }

  /**
   * An empty store answers 0 for any node index.
   */
  public long version(final int node) {
    return versions.length == 0 ? 0 : versions[node];
  }

  boolean present() {
    return capacity.length > 0;
  }

  public double heat(final int node) {
    return heat[node];
  }

  public double capacity(final int node) {
    return capacity[node];
  }

  public double temperature(final int node) {
    // Zero capacity reports 300 rather than dividing by zero.
    return capacity[node] == 0 ? 300 : heat[node] / capacity[node];
  }

  public double plasma(final int node) {
    return plasma[node];
  }

  public double fuel(final int node) {
    return fuel[node];
  }

  public double credit(final int node) {
    return credit[node];
  }

  public boolean burning(final int node) {
    return burning[node];
  }

  public void setPlasma(final int node, final double value) {
    final double checked = finite(value);
    if (plasma[node] != checked) {
      plasma[node] = checked;
      touch(node);
    }
  }

  void setFuel(final int node, final double value) {
    final double checked = finite(value);
    if (fuel[node] != checked) {
      fuel[node] = checked;
      touch(node);
    }
  }

  void setCredit(final int node, final double value) {
    final double checked = finite(value);
    if (credit[node] != checked) {
      credit[node] = checked;
      touch(node);
    }
  }

  void setBurning(final int node, final boolean value) {
    if (burning[node] != value) {
      burning[node] = value;
      touch(node);
    }
  }

  /**
   * The node is stamped only when some metric differs from the stored one; the metrics are kept
   * for snapshot.
   */
  void metrics(final int node, final double production, final double consumption, final double environmentLoss) {
    if (produced[node] != production || consumed[node] != consumption || loss[node] != environmentLoss) {
      touch(node);
    }
    produced[node] = finite(production);
    consumed[node] = finite(consumption);
    loss[node] = finite(environmentLoss);
  }

  /**
   * Zero or negative amounts are ignored without stamping.
   */
  public void add(final int node, final double amount) {
    if (amount > 0) {
      heat[node] = finite(heat[node] + amount);
      touch(node);
    }
  }

  public double take(final int node, final double amount, final double minimumTemperature) {
    // Only heat above minimumTemperature times capacity can leave: heat 1800, capacity 6, minimum
    // 250 gives 300 available, so asking for 500 returns 300.
    final double available = Math.max(0, heat[node] - minimumTemperature * capacity[node]);
    final double taken = Math.min(finite(amount), available);
    if (taken > 0) {
      heat[node] -= taken;
      touch(node);
    }
    return taken;
  }

  CloudworksThermalState snapshot(final int node) {
    // Nodes with zero capacity produce no record.
    if (capacity.length == 0 || capacity[node] == 0) {
      return null;
    }
    return new CloudworksThermalState(heat[node], capacity[node], plasma[node], fuel[node], credit[node], produced[node], consumed[node], loss[node], burning[node]);
  }

  private void touch(final int node) {
    // Pre-increment makes the first stamp 1, so 0 means untouched since resize.
    versions[node] = ++version;
  }

  static double finite(final double value) {
    if (!Double.isFinite(value) || value < 0) {
      throw new IllegalStateException("Thermal arithmetic overflow");
    }
    return value;
  }
}
