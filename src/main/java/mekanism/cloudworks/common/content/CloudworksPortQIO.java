/*
 * Moves resources between a QIO frequency and a port's item slots and hybrid tanks, using
 * CloudworksPortIo for planning and index mapping. download walks the filters from a rotating
 * cursor, simulates an extraction capped per family, plans what fits, then extracts only that much
 * and inserts it. upload walks every buffer position, simulates an insert, executes the smaller of
 * the content and the accepted amount, and shrinks the position by what went in. The cursor is the
 * only field kept between download calls.
 */
package mekanism.cloudworks.common.content;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import mekanism.api.Action;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.common.content.qio.QIOFrequency;

public final class CloudworksPortQIO {

    //Round-robin cursor: which filter goes first on the next download
    private int nextFilter;

    /** Pulls each filter's share into the buffers, starting from a round-robin filter. */
    public void download(QIOFrequency frequency, List<QIOResourceDescriptor> filters, List<IInventorySlot> itemSlots, List<CloudworksHybridTank> tanks) {
        if (filters.isEmpty()) {
            return;
        }
        // Taking the modulo on read keeps the cursor valid when the filter list has shrunk; e.g.
        // cursor 5 with 3 filters starts at 2, and the next start is 0.
        int start = this.nextFilter % filters.size();
        this.nextFilter = (start + 1) % filters.size(); //filtered set may have changed; clamped on next use
        for (int offset = 0; offset < filters.size(); offset++) {
            QIOResourceDescriptor filter = filters.get((start + offset) % filters.size());
            // Per-type limits for each pass.
            long perTypeLimit = "item".equals(filter.getFamily()) ? CloudworksPortInputSlot.LIMIT
                  : "fluid".equals(filter.getFamily()) ? CloudworksHybridTank.FLUID_CAPACITY : CloudworksHybridTank.GAS_CAPACITY;
            // The simulated extraction sizes the offer, buildRequest trims it to what the buffers
            // can hold, and only that planned amount is extracted for real.
            Map<QIOResourceDescriptor, Long> available = Collections.singletonMap(filter, frequency.massExtract(filter, perTypeLimit, Action.SIMULATE));
            Map<QIOResourceDescriptor, Long> request = CloudworksPortIo.buildRequest(available, itemSlots, tanks);
            long planned = request.getOrDefault(filter, 0L);
            // When nothing fits, the execute step is skipped and nothing is pulled for this
            // filter.
            if (planned <= 0) {
                continue;
            }
            long extracted = frequency.massExtract(filter, planned, Action.EXECUTE);
            // insertPlanned plans again against current capacity, which reflects what earlier
            // filters in this loop already inserted.
            CloudworksPortIo.insertPlanned(itemSlots, tanks, filter, extracted);
        }
    }

    /** Pushes each buffer position's contents into the frequency, as far as it accepts them. */
    public void upload(QIOFrequency frequency, List<IInventorySlot> itemSlots, List<CloudworksHybridTank> tanks) {
        int bufferSize = itemSlots.size() + tanks.size();
        for (int i = 0; i < bufferSize; i++) {
            QIOResourceDescriptor descriptor = CloudworksPortIo.bufferDescriptor(itemSlots, tanks, i);
            long available = CloudworksPortIo.bufferContent(itemSlots, tanks, i);
            if (descriptor == null || available <= 0) {
                continue;
            }
            // The simulated insert tells how much the frequency would take; the real insert uses
            // at most the content, and the position shrinks only by the amount actually inserted.
            long units = frequency.massInsert(descriptor, available, Action.SIMULATE);
            if (units <= 0) {
                continue;
            }
            long inserted = frequency.massInsert(descriptor, Math.min(available, units), Action.EXECUTE);
            if (inserted > 0) {
                // Positions below itemSlots.size() are item slots; tanks shrink fluid or gas by
                // the descriptor's family, which matches the fluid-first choice in
                // bufferDescriptor.
                if (i < itemSlots.size()) {
                    itemSlots.get(i).shrinkStack((int) inserted, Action.EXECUTE);
                } else if ("fluid".equals(descriptor.getFamily())) {
                    tanks.get(i - itemSlots.size()).shrinkFluid((int) inserted);
                } else {
                    tanks.get(i - itemSlots.size()).shrinkGas((int) inserted);
                }
            }
        }
    }
}
