/*
 * Immutable snapshot of one execution branch: progress within a duration, a state string, an
 * output sequence, an optional operation, an optional thermal state and fractional generation
 * remainders per resource. The constructor enforces the invariants, so read checks only field
 * kinds and leaves bad values for the constructor to reject. The public static remainder helpers
 * validate, write and read the remainder list on their own, apart from any instance.
 */
package mekanism.cloudworks.common.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.service.CloudworksNativeContracts;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

public final class CloudworksExecutionState {
    public final int progress;
    public final int duration;
    public final String state;
    public final long outputSequence;
    public final CloudworksOperation operation;
    public final CloudworksThermalState thermal;
    /**
     * Unmodifiable; holds at most 64 entries, each a non-zero fraction below 1.
     */
    public final Map<QIOResourceDescriptor, Double> generationRemainders;

    public CloudworksExecutionState(int progress, int duration, String state, long outputSequence,
          CloudworksOperation operation, CloudworksThermalState thermal,
          Map<QIOResourceDescriptor, Double> generationRemainders) {
        // Requires duration of at least 1 and 0 <= progress < duration, so duration 20 allows
        // progress 0 through 19; an operation, when given, must report the same duration.
        if (progress < 0 || duration < 1 || progress >= duration ||
            outputSequence < 0 || operation != null && operation.duration() != duration) {
            throw new IllegalArgumentException("Invalid execution branch state");
        }
        this.progress = progress;
        this.duration = duration;
        this.state = Objects.requireNonNull(state);
        this.outputSequence = outputSequence;
        this.operation = operation;
        this.thermal = thermal;
        this.generationRemainders = remainders(generationRemainders);
    }

    public NBTTagCompound write() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("progress", progress);
        tag.func_74768_a("duration", duration);
        tag.func_74778_a("state", state);
        tag.func_74772_a("outputSequence", outputSequence);
        if (operation != null) {
            tag.func_74782_a("operation", operation.write());
        }
        if (thermal != null) {
            tag.func_74782_a("thermal", thermal.write());
        }
        writeRemainders(tag, generationRemainders);
        return tag;
    }

    public static CloudworksExecutionState read(NBTTagCompound tag) {
        CloudworksDataChecks.fields(tag, 3, "progress", "duration");
        CloudworksDataChecks.fields(tag, 8, "state");
        CloudworksDataChecks.fields(tag, 4, "outputSequence");
        // Optional sub-tags are checked for kind only when present, so a wrong kind throws instead
        // of reading as absent.
        if (tag.func_74764_b("operation")) {
            CloudworksDataChecks.field(tag, "operation", 10);
        }
        if (tag.func_74764_b("thermal")) {
            CloudworksDataChecks.field(tag, "thermal", 10);
        }
        return new CloudworksExecutionState(tag.func_74762_e("progress"), tag.func_74762_e("duration"),
              tag.func_74779_i("state"), tag.func_74763_f("outputSequence"),
              tag.func_150297_b("operation", 10) ? CloudworksOperation.read(tag.func_74775_l("operation")) : null,
              tag.func_150297_b("thermal", 10) ? CloudworksThermalState.read(tag.func_74775_l("thermal")) : null,
              readRemainders(tag)
        );
    }

    /**
     * Every entry needs a resolved descriptor and a finite amount in [0, 1); zeros are then
     * dropped. For example, {a: 0.25, b: 0.0} yields {a: 0.25}, while {a: 1.0} throws. The count
     * of 64 is checked before filtering, so 65 entries throw even if most are zero.
     */
    public static Map<QIOResourceDescriptor, Double> remainders(Map<QIOResourceDescriptor, Double> values) {
        if (values.size() > 64) {
            throw new IllegalArgumentException("Too many generation remainders");
        }
        Map<QIOResourceDescriptor, Double> result = new LinkedHashMap<>();
        values.forEach((resource, amount) -> {
            if (resource == null || !resource.isResolved() || amount == null ||
                !Double.isFinite(amount) || amount < 0 || amount >= 1) {
                throw new IllegalArgumentException("Invalid generation remainder");
            }
            if (amount > 0) {
                result.put(resource, amount);
            }
        });
        return Collections.unmodifiableMap(result);
    }

    public static void writeRemainders(NBTTagCompound tag, Map<QIOResourceDescriptor, Double> values) {
        // Any earlier list is removed first, so writing an empty map leaves no stale entries
        // behind.
        tag.func_82580_o("generationRemainders");
        if (values.isEmpty()) {
            return;
        }
        NBTTagList list = new NBTTagList();
        values.forEach((resource, amount) -> {
            NBTTagCompound entry = new NBTTagCompound();
            entry.func_74782_a("descriptor", resource.write());
            entry.func_74780_a("amount", amount);
            list.func_74742_a(entry);
        });
        tag.func_74782_a("generationRemainders", list);
    }

    public static Map<QIOResourceDescriptor, Double> readRemainders(NBTTagCompound tag) {
        Map<QIOResourceDescriptor, Double> result = new LinkedHashMap<>();
        // An absent list reads as empty; otherwise more than 64 entries or a repeated descriptor
        // throws, and the range check is left to remainders.
        if (!tag.func_74764_b("generationRemainders")) {
            return Collections.emptyMap();
        }
        NBTTagList list = CloudworksDataChecks.list(tag, "generationRemainders", 10);
        if (list.func_74745_c() > 64) {
            throw new IllegalArgumentException("Too many generation remainders");
        }
        for (int index = 0; index < list.func_74745_c(); index++) {
            NBTTagCompound entry = list.func_150305_b(index);
            CloudworksDataChecks.field(entry, "descriptor", 10);
            CloudworksDataChecks.field(entry, "amount", 6);
            // Decoding depends on CloudworksNativeContracts.isWorker(): when it is true the
            // contract's resource method decodes the descriptor, otherwise
            // QIOResourceDescriptor.read does.
            QIOResourceDescriptor resource = CloudworksNativeContracts.isWorker()
                  ? CloudworksNativeContracts.resource(entry.func_74775_l("descriptor"))
                  : QIOResourceDescriptor.read(entry.func_74775_l("descriptor"));
            if (result.put(resource, entry.func_74769_h("amount")) != null) {
                throw new IllegalArgumentException("Duplicate generation remainder");
            }
        }
        return remainders(result);
    }
}
