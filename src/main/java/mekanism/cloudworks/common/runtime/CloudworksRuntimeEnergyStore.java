/*
 * Holds a runtime energy snapshot: one cloud buffer, a receiving and a sending relay buffer, and a
 * growable list of per-line buffers kept in two parallel arrays indexed by the value addLine
 * returns. Each setter rejects negative or non-finite input, clamps stored energy to its capacity
 * and bumps version only when a stored value actually changes, so callers can compare version
 * numbers to detect updates. clear resets everything, including version, so the same instance can
 * be refilled.
 */
package mekanism.cloudworks.common.runtime;

import java.util.Arrays;

public final class CloudworksRuntimeEnergyStore {
   private double cloudEnergy;
   private double cloudCapacity;
   private double receivingEnergy;
   private double sendingEnergy;
   private double receivingCapacity;
   private double sendingCapacity;
   /**
    * When true, cloudEnergy is held at 0 and cloudCapacity may be positive infinity.
    */
   private boolean unlimited;
   private int size;
   /**
    * Change counter; identical repeated setter calls leave it unchanged.
    */
   private long version;
   /**
    * Parallel to lineCapacity; only the first size slots are in use, and both arrays start with 8
    * slots and are grown together by ensure.
    */
   private double[] lineEnergy = new double[8];
   private double[] lineCapacity = new double[8];

   public double cloudEnergy() {
      return this.cloudEnergy;
   }

   public double cloudCapacity() {
      return this.cloudCapacity;
   }

   public double receivingEnergy() {
      return this.receivingEnergy;
   }

   public double sendingEnergy() {
      return this.sendingEnergy;
   }

   public double receivingCapacity() {
      return this.receivingCapacity;
   }

   public double sendingCapacity() {
      return this.sendingCapacity;
   }

   public boolean unlimited() {
      return this.unlimited;
   }

   public long version() {
      return this.version;
   }

   public void setCloud(double energy, double capacity) {
      this.setCloud(energy, capacity, false);
   }

   public void setCloud(double energy, double capacity, boolean unlimited) {
      // Capacity may be infinite only in unlimited mode; NaN capacity is always rejected, and
      // negative values fail the comparisons.
      if (Double.isFinite(energy) && !Double.isNaN(capacity) && (unlimited || Double.isFinite(capacity)) && !(energy < 0.0) && !(capacity < 0.0)) {
         // Example: energy 150 with capacity 100 stores 100; in unlimited mode the stored amount
         // is 0 whatever energy is passed.
         double stored = unlimited ? 0.0 : Math.min(energy, capacity);
         // Compares against the clamped value, so passing 150 again after 100 was stored with the
         // same capacity does not bump version.
         if (this.unlimited != unlimited || this.cloudCapacity != capacity || this.cloudEnergy != stored) {
            this.version++;
         }

         this.unlimited = unlimited;
         this.cloudCapacity = capacity;
         this.cloudEnergy = stored;
      } else {
         throw new IllegalArgumentException("Invalid runtime cloud energy");
      }
   }

   public void setRelays(double receivingEnergy, double sendingEnergy, double capacity) {
      this.setRelays(receivingEnergy, sendingEnergy, capacity, capacity);
   }

   /**
    * Each relay is clamped to its own capacity, for example receiving 30 of 20 stores 20 while
    * sending 5 of 20 stores 5.
    */
   public void setRelays(double receivingEnergy, double sendingEnergy, double receivingCapacity, double sendingCapacity) {
      if (Double.isFinite(receivingEnergy)
         && Double.isFinite(sendingEnergy)
         && Double.isFinite(receivingCapacity)
         && Double.isFinite(sendingCapacity)
         && !(receivingEnergy < 0.0)
         && !(sendingEnergy < 0.0)
         && !(receivingCapacity < 0.0)
         && !(sendingCapacity < 0.0)) {
         double storedReceiving = Math.min(receivingEnergy, receivingCapacity);
         double storedSending = Math.min(sendingEnergy, sendingCapacity);
         if (this.receivingCapacity != receivingCapacity
            || this.sendingCapacity != sendingCapacity
            || this.receivingEnergy != storedReceiving
            || this.sendingEnergy != storedSending) {
            this.version++;
         }

         this.receivingCapacity = receivingCapacity;
         this.sendingCapacity = sendingCapacity;
         this.receivingEnergy = storedReceiving;
         this.sendingEnergy = storedSending;
      } else {
         throw new IllegalArgumentException("Invalid runtime relay energy");
      }
   }

   /**
    * Returns the slot the new line occupies, equal to the previous count, so the first line is 0;
    * this path does not change version.
    */
   public int addLine(double energy, double capacity) {
      if (!Double.isFinite(energy) || !Double.isFinite(capacity) || energy < 0.0 || capacity < 0.0) {
         throw new IllegalArgumentException("Invalid runtime line energy");
      } else {
         int index = this.size;
         this.ensure(index + 1);
         this.lineEnergy[index] = Math.max(0.0, Math.min(energy, capacity));
         this.lineCapacity[index] = Math.max(0.0, capacity);
         this.size++;
         return index;
      }
   }

   public int lineCount() {
      return this.size;
   }

   public double lineEnergy(int index) {
      return this.lineEnergy[this.check(index)];
   }

   public double lineCapacity(int index) {
      return this.lineCapacity[this.check(index)];
   }

   public void setLineEnergy(int index, double energy) {
      if (!Double.isFinite(energy) || energy < 0.0) {
         throw new IllegalArgumentException("Invalid runtime line energy");
      } else {
         int checked = this.check(index);
         // Clamped to this line's capacity: energy 80 on a line of capacity 50 stores 50.
         double stored = Math.min(energy, this.lineCapacity[checked]);
         if (this.lineEnergy[checked] != stored) {
            this.version++;
         }

         this.lineEnergy[checked] = stored;
      }
   }

   /**
    * Zeroes only the used slots and keeps the grown arrays, so later addLine calls reuse their
    * space.
    */
   public void clear() {
      Arrays.fill(this.lineEnergy, 0, this.size, 0.0);
      Arrays.fill(this.lineCapacity, 0, this.size, 0.0);
      this.size = 0;
      this.receivingCapacity = this.sendingCapacity = this.receivingEnergy = this.sendingEnergy = 0.0;
      this.cloudCapacity = this.cloudEnergy = 0.0;
      this.unlimited = false;
      this.version = 0L;
   }

   /**
    * Bounds against size rather than array length, so spare grown slots are never readable.
    */
   private int check(int index) {
      if (index >= 0 && index < this.size) {
         return index;
      } else {
         throw new IndexOutOfBoundsException("Runtime energy line index");
      }
   }

   /**
    * Doubles the current length until it fits: needing 9 slots with length 8 gives 16, needing 20
    * gives 32.
    */
   private void ensure(int capacity) {
      if (capacity > this.lineEnergy.length) {
         int ended = this.lineEnergy.length;

         while (ended < capacity) {
            ended *= 2;
         }

         this.lineEnergy = Arrays.copyOf(this.lineEnergy, ended);
         this.lineCapacity = Arrays.copyOf(this.lineCapacity, ended);
      }
   }
}
