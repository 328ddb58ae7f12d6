/*
 * Stores production links as parallel arrays indexed by link number, each holding the line, stage,
 * endpoints, ports, sorted resource filter, transfer ratio and carried fractional remainder. add
 * validates and appends a link, and accepts checks a resource against its filter. allowance splits
 * an available amount by the ratio and carries the fraction into the next call. version counts the
 * remainder changes made by allowance and restarts at zero on clear.
 */
package mekanism.cloudworks.common.runtime;

import java.util.Arrays;

/**
 * Production link graph consumed by the Runtime stages.
 */
public final class CloudworksRuntimeLinkStore {

   /**
    * Stage codes 0 to 6; add rejects any stage outside this range.
    */
   public static final byte CHANNEL_INPUT = 0;
   public static final byte CHANNEL_TO_MACHINE = 1;
   public static final byte MACHINE_TO_MACHINE = 2;
   public static final byte MACHINE_TO_CHANNEL = 3;
   public static final byte CHANNEL_OUTPUT = 4;
   public static final byte HEAT = 5;
   public static final byte AUXILIARY_INPUT = 6;

   private int size;
   private long version;
   /**
    * Every array starts at 32 entries, and all of them grow together in ensure.
    */
   private int[] source = new int[32];
   private int[] target = new int[32];
   private int[] sourcePort = new int[32];
   private int[] targetPort = new int[32];
   private int[] line = new int[32];
   private int[][] filters = new int[32][];
   private byte[] phase = new byte[32];
   private double[] ratio = new double[32];
   /**
    * Fractional part carried between allowance calls, kept in [0, 1).
    */
   private double[] remainder = new double[32];

   public int size() {
      return size;
   }

   public long version() {
      return version;
   }

   public int source(int index) {
      return source[index];
   }

   public int target(int index) {
      return target[index];
   }

   public int sourcePort(int index) {
      return sourcePort[index];
   }

   public int targetPort(int index) {
      return targetPort[index];
   }

   public int line(int index) {
      return line[index];
   }

   public byte phase(int index) {
      return phase[index];
   }

   public double remainder(int index) {
      return remainder[index];
   }

   public double ratio(int index) {
      return ratio[index];
   }

   public int add(int lineIndex, byte stage, int from, int to, int fromPort, int toPort,
                  int[] resourceFilters, double fraction, double carried) {
      // The ratio must lie in [0, 1] and the carried remainder in [0, 1).
      if (lineIndex < 0 || stage < CHANNEL_INPUT || stage > AUXILIARY_INPUT || from < 0 || to < 0 ||
          fromPort < 0 ||
          toPort < 0 || resourceFilters == null || !Double.isFinite(fraction) || fraction < 0.0 ||
          fraction > 1.0 || !Double.isFinite(carried) || carried < 0.0 || carried >= 1.0) {
         throw new IllegalArgumentException("Invalid runtime link");
      }
      // Copy and sort exactly once. Membership later remains O(log filters)
      // without hashing or exposing external mutation.
      int[] sorted = resourceFilters.clone();
      Arrays.sort(sorted);
      for (int i = 0; i < sorted.length; i++) {
         // Because the array is sorted, duplicates sit side by side and negatives come first.
         if (sorted[i] < 0 || i > 0 && sorted[i] == sorted[i - 1]) {
            throw new IllegalArgumentException("Invalid or duplicate runtime filter");
         }
      }
      ensure(size + 1);
      int index = size++;
      line[index] = lineIndex;
      phase[index] = stage;
      source[index] = from;
      target[index] = to;
      sourcePort[index] = fromPort;
      targetPort[index] = toPort;
      filters[index] = sorted;
      ratio[index] = fraction;
      remainder[index] = carried;
      return index;
   }

   public boolean accepts(int index, int resource) {
      // An empty filter accepts every resource.
      return filters[index].length == 0 ||
             java.util.Arrays.binarySearch(filters[index], resource) >= 0;
   }

   public long allowance(int index, long available) {
      if (available <= 0L || ratio[index] <= 0.0) {
         return 0L;
      }
      // A ratio of 1 passes the full amount and leaves the remainder untouched.
      if (ratio[index] >= 1.0) {
         return available;
      }
      // Example: available 10, ratio 0.25 and remainder 0.6 give quota 3.1, so 3 is returned, 0.1
      // is carried, and version rises because the remainder changed.
      double quota = available * ratio[index] + remainder[index];
      double whole = Math.floor(quota);
      double next = quota - whole;
      if (remainder[index] != next) {
         version++;
      }
      remainder[index] = next;
      return Math.max(0L, Math.min(available, (long) whole));
   }

   public void clear() {
      // Filter arrays are released; the other arrays keep their capacity and old values, which add
      // overwrites.
      Arrays.fill(filters, 0, size, null);
      size = 0;
      version = 0L;
   }

   private void ensure(int required) {
      if (required <= source.length) {
         return;
      }
      // Capacity at least doubles, e.g. 32 to 64 when the 33rd link is added.
      int count = Math.max(required, source.length * 2);
      source = Arrays.copyOf(source, count);
      target = Arrays.copyOf(target, count);
      sourcePort = Arrays.copyOf(sourcePort, count);
      targetPort = Arrays.copyOf(targetPort, count);
      filters = Arrays.copyOf(filters, count);
      line = Arrays.copyOf(line, count);
      phase = Arrays.copyOf(phase, count);
      ratio = Arrays.copyOf(ratio, count);
      remainder = Arrays.copyOf(remainder, count);
   }
}
