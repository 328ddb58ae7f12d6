/*
 * Captures one production line for Runtime work. It holds scalar settings and energy from
 * ProductionLineData, the line's baseline from the origin snapshot, and the paged machine, channel
 * and auxiliary values and link remainders prepared by CloudworksRuntimeColdData. overview and
 * configuredChannels return copies of baseline parts. write rebuilds the persistence tag by
 * copying the baseline and overwriting per-node fields by index. Because entries are matched by
 * position, each paged collection must have exactly as many entries as its baseline list, or write
 * throws.
 */
package mekanism.cloudworks.common.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import mekanism.cloudworks.common.data.CloudworksInventory;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/**
 * Immutable line view consumed by Runtime work. The persistence image is materialized only
 * when {@link #write()} is called.
 */
public final class CloudworksRuntimeLineSnapshot {

   /**
    * Counts write calls that completed, across all snapshots.
    */
   public static final AtomicLong DEBUG_MATERIALIZATIONS = new AtomicLong();
   /**
    * Name of the thread that last completed write.
    */
   public static volatile String DEBUG_LAST_MATERIALIZATION_THREAD = "";

   /**
    * Looked up by line id in the origin snapshot at construction.
    */
   private final CloudworksPlayerDataManager.VirtualSnapshot.LineBaseline baseline;
   private final UUID id;
   private final UUID owner;
   private final boolean enabled;
   private final boolean explicitRouting;
   private final boolean runWhileOwnerOffline;
   private final double energy;
   private final double capacity;
   private final CloudworksRuntimeObjectSnapshot<MachineNodeData.RuntimeProjection> machines;
   private final CloudworksRuntimeObjectSnapshot<InventoryValue> channels;
   private final CloudworksRuntimeObjectSnapshot<AuxiliaryValue> auxiliaries;
   /**
    * Ratio remainders in link order, written onto the baseline's links list.
    */
   private final double[] linkRemainders;

   CloudworksRuntimeLineSnapshot(CloudworksPlayerDataManager.VirtualSnapshot origin, ProductionLineData line,
                                 CloudworksRuntimeObjectSnapshot<MachineNodeData.RuntimeProjection> machines,
                                 CloudworksRuntimeObjectSnapshot<InventoryValue> channels,
                                 CloudworksRuntimeObjectSnapshot<AuxiliaryValue> auxiliaries,
                                 double[] linkRemainders) {
      this.baseline = origin.lineBaseline(line.lineId());
      this.id = line.lineId();
      this.owner = line.owner();
      this.enabled = line.enabled();
      this.explicitRouting = line.explicitRouting();
      this.runWhileOwnerOffline = line.runWhileOwnerOffline();
      this.energy = line.energy();
      this.capacity = line.maxEnergy();
      this.machines = machines;
      this.channels = channels;
      this.auxiliaries = auxiliaries;
      this.linkRemainders = linkRemainders;
   }

   public UUID lineId() {
      return id;
   }

   public UUID owner() {
      return owner;
   }

   public boolean enabled() {
      return enabled;
   }

   public boolean explicitRouting() {
      return explicitRouting;
   }

   public boolean runWhileOwnerOffline() {
      return runWhileOwnerOffline;
   }

   public NBTTagCompound overview() {
      NBTTagCompound tag = baseline.copyOverview();
      // The baseline copy's energy values are replaced by those captured here.
      tag.func_74780_a("energy", energy);
      tag.func_74780_a("maxEnergy", capacity);
      return tag;
   }

   public NBTTagList configuredChannels() {
      return baseline.copyChannels();
   }

   public NBTTagCompound write() {
      NBTTagCompound tag = baseline.copyTag();
      // Generation is left out of the materialized image.
      tag.func_82580_o("generation");
      tag.func_74780_a("energy", energy);
      tag.func_74780_a("maxEnergy", capacity);
      // Type 10 is the NBT compound tag, so each list entry is a node tag that the loop below
      // edits in place.
      NBTTagList nodes = tag.func_150295_c("machines", 10);
      // Shape checks stop values captured for one layout from being written onto a baseline with a
      // different node count.
      if (nodes.func_74745_c() != machines.size()) {
         throw new IllegalStateException("Runtime machine snapshot shape changed");
      }
      for (int node = 0; node < machines.size(); node++) {
         MachineNodeData.RuntimeProjection value = machines.get(node);
         // A null projection leaves the baseline's machine tag as it is.
         if (value != null) {
            value.writeOnto(nodes.func_150305_b(node));
         }
      }
      NBTTagList channelTags = tag.func_150295_c("channels", 10);
      if (channelTags.func_74745_c() != channels.size()) {
         throw new IllegalStateException("Runtime channel snapshot shape changed");
      }
      for (int node = 0; node < channels.size(); node++) {
         // Each channel tag's buffer is replaced whole by the captured inventory.
         channelTags.func_150305_b(node).func_74782_a("buffer", channels.get(node).write());
      }
      NBTTagList auxiliaryTags = tag.func_150295_c("auxiliaries", 10);
      if (auxiliaryTags.func_74745_c() != auxiliaries.size()) {
         throw new IllegalStateException("Runtime auxiliary snapshot shape changed");
      }
      for (int node = 0; node < auxiliaries.size(); node++) {
         auxiliaries.get(node).writeOnto(auxiliaryTags.func_150305_b(node));
      }
      NBTTagList links = tag.func_150295_c("links", 10);
      if (links.func_74745_c() != linkRemainders.length) {
         throw new IllegalStateException("Runtime link snapshot shape changed");
      }
      for (int link = 0; link < linkRemainders.length; link++) {
         links.func_150305_b(link).func_74780_a("ratioRemainder", linkRemainders[link]);
      }
      // The counters are only touched after every shape check has passed, so a write that throws
      // is not counted.
      DEBUG_MATERIALIZATIONS.incrementAndGet();
      DEBUG_LAST_MATERIALIZATION_THREAD = Thread.currentThread().getName();
      return tag;
   }

   static final class InventoryValue {

      private final CloudworksInventory inventory;

      InventoryValue(CloudworksInventory inventory) {
         // copy() is taken at construction, and write serializes that copy.
         this.inventory = inventory.copy();
      }

      NBTTagCompound write() {
         return inventory.write();
      }
   }

   static final class AuxiliaryValue {

      private final InventoryValue input;
      private final Map<String, Double> costs;

      AuxiliaryValue(CloudworksInventory input, Map<String, Double> costs) {
         this.input = new InventoryValue(input);
         // Copying into a LinkedHashMap keeps the source map's iteration order, which fixes the
         // key order of costRemainders.
         this.costs = Collections.unmodifiableMap(new LinkedHashMap<>(costs));
      }

      void writeOnto(NBTTagCompound tag) {
         tag.func_74782_a("input", input.write());
         NBTTagCompound remainders = new NBTTagCompound();
         // Each cost becomes a double entry under its own key.
         costs.forEach(remainders::func_74780_a);
         tag.func_74782_a("costRemainders", remainders);
      }
   }
}
