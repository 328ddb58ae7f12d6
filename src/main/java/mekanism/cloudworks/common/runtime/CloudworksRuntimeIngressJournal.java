/*
 * Records external events in order, each under a caller-given revision and a self-assigned
 * sequence number that rises by one per record, keeping at most 8192 entries. covers checks
 * whether every revision in a range is still on record, and after returns the events past a given
 * sequence, or null when some of them have been trimmed or the sequence is out of range.
 */
package mekanism.cloudworks.common.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

public final class CloudworksRuntimeIngressJournal {
   private static final int MAX_ENTRIES = 8192;
   private final NavigableMap<Long, CloudworksExternalEvent> byRevision = new TreeMap<>();
   private final NavigableMap<Long, CloudworksExternalEvent> bySequence = new TreeMap<>();
   private long sequence;

   public long sequence() {
      return this.sequence;
   }

   public void record(long revision, CloudworksExternalEvent.Kind kind, int index, long localDelta, double remoteDelta) {
      // Math.addExact throws on overflow instead of wrapping to a negative sequence.
      long nextSequence = Math.addExact(this.sequence, 1L);
      CloudworksExternalEvent event = new CloudworksExternalEvent(nextSequence, kind, index, localDelta, remoteDelta);
      // A duplicate revision throws before any map or the sequence counter changes.
      if (this.byRevision.containsKey(revision)) {
         throw new IllegalArgumentException("Duplicate Runtime ingress revision");
      } else {
         this.byRevision.put(revision, event);
         this.bySequence.put(event.sequence(), event);
         this.sequence = event.sequence();

         // Trimming drops the lowest sequence and the lowest revision together so both maps keep
         // the same size.
         while (this.bySequence.size() > MAX_ENTRIES) {
            this.bySequence.pollFirstEntry();
            this.byRevision.pollFirstEntry();
         }
      }
   }

   public boolean covers(long previousRevision, long currentRevision) {
      if (previousRevision == currentRevision) {
         return true;
      } else if (previousRevision <= currentRevision && currentRevision - previousRevision <= MAX_ENTRIES) {
         // Keys are distinct, so the count equals the gap only if each revision is present: from
         // 10 to 13 requires 11, 12 and 13.
         return this.byRevision.subMap(previousRevision, false, currentRevision, true).size() == currentRevision - previousRevision;
      } else {
         return false;
      }
   }

   public List<CloudworksExternalEvent> after(long appliedSequence) {
      if (appliedSequence <= this.sequence && appliedSequence >= 0L) {
         // If the next needed sequence precedes the first retained one, for example applied 5 with
         // first key 7, events are missing and null is returned; applied equal to sequence gives
         // an empty list.
         return appliedSequence < this.sequence && (this.bySequence.isEmpty() || appliedSequence + 1L < this.bySequence.firstKey()) ? null : new ArrayList<>(this.bySequence.tailMap(appliedSequence, false).values());
      } else {
         return null;
      }
   }
}
