/*
 * Holds the decoded lines of one VirtualSnapshot along with per-line caches of machine projections
 * and channel inventories. Runtime code fills those caches through cacheMachine and cacheChannel,
 * then turns them into immutable CloudworksRuntimeLineSnapshot objects with snapshot. Every
 * per-line list is indexed by the line's position in the decoded list, so any line index passed in
 * must follow that order. The page lists keep the last capture of each line and hand it back to
 * the next capture of that line. Every channel slot of a line must be cached before that line is
 * snapshotted.
 */
package mekanism.cloudworks.common.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import mekanism.cloudworks.common.data.CloudworksAuxiliaryNodeData;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.data.ProductionLineLink;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;

/// Cold projections shared by every immutable line snapshot owned by one Runtime.
final class CloudworksRuntimeColdData {

   private final CloudworksData cloud;
   private final List<ProductionLineData> lines;
   private final CloudworksPlayerDataManager.VirtualSnapshot origin;
   /**
    * One array per line, sized to its machine count; slots stay null until cached, except for
    * frozen nodes, which the constructor fills.
    */
   private final List<MachineNodeData.RuntimeProjection[]> machines = new ArrayList<>();
   /**
    * One array per line, sized to its channel count; a slot stays null until cacheChannel fills
    * it.
    */
   private final List<CloudworksRuntimeLineSnapshot.InventoryValue[]> channels = new ArrayList<>();
   /**
    * Last captured pages of each line, null until that line's first snapshot.
    */
   private final List<CloudworksRuntimeObjectSnapshot<MachineNodeData.RuntimeProjection>> machinePages = new ArrayList<>();
   private final List<CloudworksRuntimeObjectSnapshot<CloudworksRuntimeLineSnapshot.InventoryValue>> channelPages = new ArrayList<>();
   private final List<CloudworksRuntimeObjectSnapshot<CloudworksRuntimeLineSnapshot.AuxiliaryValue>> auxiliaryPages = new ArrayList<>();

   CloudworksRuntimeColdData(CloudworksPlayerDataManager.VirtualSnapshot origin) {
      // Uses the lines already held by the origin snapshot.
      this(origin, origin.lines());
   }

   CloudworksRuntimeColdData(CloudworksPlayerDataManager.VirtualSnapshot origin, List<ProductionLineData> decodedLines) {
      this.cloud = origin.cloud();
      this.origin = origin;
      this.lines = decodedLines;
      for (ProductionLineData line : lines) {
         MachineNodeData.RuntimeProjection[] initial = new MachineNodeData.RuntimeProjection[line.machines().size()];
         for (int index = 0; index < initial.length; index++) {
            MachineNodeData node = line.machines().get(index);
            // Nodes frozen by a missing mod get their projection only here, with every change flag
            // set, because cacheMachine skips them.
            if (node.frozenByMissingMod()) {
               initial[index] = node.runtimeProjection(null, true, true, true);
            }
         }
         machines.add(initial);
         channels.add(new CloudworksRuntimeLineSnapshot.InventoryValue[line.channels().size()]);
         // Null placeholders keep the page lists as long as the line list, so set(index, ...) in
         // snapshot works from the first call.
         machinePages.add(null);
         channelPages.add(null);
         auxiliaryPages.add(null);
      }
   }

   CloudworksData cloud() {
      // Each call returns a new copyForRuntime result rather than the shared field.
      return cloud.copyForRuntime();
   }

   ProductionLineData cachedLine(int index) {
      return lines.get(index);
   }

   void cacheMachine(int line, int node, MachineNodeData value, boolean inputChanged,
                     boolean outputChanged, boolean operationChanged, boolean templateChanged) {
      MachineNodeData.RuntimeProjection[] values = machines.get(line);
      if (!value.frozenByMissingMod()) {
         // The slot's previous projection, null on the first call, is passed in with the input,
         // output and template flags.
         values[node] = value.runtimeProjection(values[node], inputChanged, outputChanged,
               templateChanged);
      }
   }

   void cacheChannel(int line, int node, CloudworksChannelNode value) {
      // Replaces the slot on every call; snapshot reads whatever value the slot holds at that
      // moment.
      channels.get(line)[node] = new CloudworksRuntimeLineSnapshot.InventoryValue(value.buffer());
   }

   CloudworksRuntimeLineSnapshot snapshot(int index, ProductionLineData projection) {
      MachineNodeData.RuntimeProjection[] nodes = machines.get(index);
      CloudworksRuntimeLineSnapshot.InventoryValue[] buffers = channels.get(index);
      CloudworksRuntimeObjectSnapshot<MachineNodeData.RuntimeProjection> nodePages =
            CloudworksRuntimeObjectSnapshot.capture(nodes.length, node -> nodes[node],
                  machinePages.get(index));
      CloudworksRuntimeObjectSnapshot<CloudworksRuntimeLineSnapshot.InventoryValue> bufferPages =
            CloudworksRuntimeObjectSnapshot.capture(buffers.length,
                  node -> Objects.requireNonNull(buffers[node]), channelPages.get(index));
      CloudworksRuntimeObjectSnapshot<CloudworksRuntimeLineSnapshot.AuxiliaryValue> supportPages =
            CloudworksRuntimeObjectSnapshot.capture(projection.auxiliaries().size(), node -> {
               CloudworksAuxiliaryNodeData value = projection.auxiliaries().get(node);
               return new CloudworksRuntimeLineSnapshot.AuxiliaryValue(value.input(), value.costRemainders());
            }, auxiliaryPages.get(index));
      // Storing the new captures lets the next snapshot of this line pass them back as the
      // previous pages.
      machinePages.set(index, nodePages);
      channelPages.set(index, bufferPages);
      auxiliaryPages.set(index, supportPages);
      // Link ratio remainders are copied into a new array in link order.
      double[] remainders = new double[projection.links().size()];
      for (int link = 0; link < remainders.length; link++) {
         remainders[link] = projection.links().get(link).ratioRemainder();
      }
      return new CloudworksRuntimeLineSnapshot(origin, projection, nodePages, bufferPages,
            supportPages, remainders);
   }
}
