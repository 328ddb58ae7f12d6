/*
 * Describes one machine operation: how many runs, the duration of each run, extra energy, resource
 * inputs and outputs, and chance outputs, plus tracking values for module power, lifecycle id,
 * parallel units, output sequence and environment axis. The with methods leave the receiver
 * unchanged: each builds a new instance through withModulePower, which reruns every constructor
 * check and then carries the mutable extras over. read checks an NBT compound, rebuilds the
 * operation through the constructor and the with chain, and fills defaults for absent keys. write
 * emits schema 1 and leaves out keys that hold their default.
 */
package mekanism.cloudworks.common.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.ResourceLocation;

public final class CloudworksOperation {

    /**
     * Identifies the operation and, unless replaced later, seeds lifecycleId from its low 64 bits.
     */
    private final UUID id;
    private final int operations;
    private final int duration;
    private final double extraEnergyPerTick;
    private double modulePower = 1;
    private long lifecycleId;
    /**
     * Starts equal to operations; withParallelism keeps it between 1 and operations.
     */
    private int parallelUnits;
    /**
     * -1 means no sequence yet; write then omits the key, and read restores -1.
     */
    private long outputSequence = -1;
    /**
     * null means no axis is required; write omits it then.
     */
    private ResourceLocation requiredEnvironmentAxis;
    private final boolean completionPrepared;
    private final String recipeId;
    private final List<CloudworksResourceStack> inputs;
    private final List<CloudworksResourceStack> outputs;
    private final List<CloudworksResourceStack> chanceOutputs;

    public CloudworksOperation(int operations, int duration, List<CloudworksResourceStack> inputs, List<CloudworksResourceStack> outputs) {
        this(operations, duration, inputs, outputs, 0);
    }

    public CloudworksOperation(int operations, int duration, List<CloudworksResourceStack> inputs, List<CloudworksResourceStack> outputs, double extraEnergyPerTick) {
        // The public constructors draw a random UUID, and those without a chanceOutputs list use
        // an empty one.
        this(UUID.randomUUID(), operations, duration, inputs, outputs, extraEnergyPerTick, false, "");
    }

    public CloudworksOperation(int operations, int duration, List<CloudworksResourceStack> inputs, List<CloudworksResourceStack> outputs, double extraEnergyPerTick, boolean completionPrepared) {
        this(UUID.randomUUID(), operations, duration, inputs, outputs, extraEnergyPerTick, completionPrepared, "");
    }

    public CloudworksOperation(int operations, int duration, List<CloudworksResourceStack> inputs, List<CloudworksResourceStack> outputs, double extraEnergyPerTick,
          boolean completionPrepared, String recipeId) {
        this(UUID.randomUUID(), operations, duration, inputs, outputs, extraEnergyPerTick, completionPrepared, recipeId);
    }

    private CloudworksOperation(UUID id, int operations, int duration, List<CloudworksResourceStack> inputs, List<CloudworksResourceStack> outputs,
          double extraEnergyPerTick, boolean completionPrepared, String recipeId) {
        this(id, operations, duration, inputs, outputs, Collections.emptyList(), extraEnergyPerTick, completionPrepared, recipeId);
    }

    public CloudworksOperation(int operations, int duration, List<CloudworksResourceStack> inputs, List<CloudworksResourceStack> outputs,
          List<CloudworksResourceStack> chanceOutputs, double extraEnergyPerTick, boolean completionPrepared, String recipeId) {
        this(UUID.randomUUID(), operations, duration, inputs, outputs, chanceOutputs, extraEnergyPerTick, completionPrepared, recipeId);
    }

    public CloudworksOperation(UUID id, int operations, int duration, List<CloudworksResourceStack> inputs, List<CloudworksResourceStack> outputs,
          List<CloudworksResourceStack> chanceOutputs, double extraEnergyPerTick, boolean completionPrepared, String recipeId) {
        // Both counts must be at least 1, and extra energy must be finite and not negative, or
        // construction fails.
        if (operations < 1 || duration < 1) {
            throw new IllegalArgumentException("Invalid operation");
        }
        if (!Double.isFinite(extraEnergyPerTick) || extraEnergyPerTick < 0) {
            throw new IllegalArgumentException("Invalid operation energy");
        }
        this.id = Objects.requireNonNull(id);
        this.lifecycleId = id.getLeastSignificantBits();
        this.operations = operations;
        this.parallelUnits = operations;
        this.duration = duration;
        this.extraEnergyPerTick = extraEnergyPerTick;
        this.completionPrepared = completionPrepared;
        // A null recipe id becomes the empty string, which write then leaves out.
        this.recipeId = recipeId == null ? "" : recipeId;
        this.inputs = copy(inputs);
        this.outputs = copy(outputs);
        this.chanceOutputs = copy(chanceOutputs);
    }

    /**
     * Rebuilds every stack from its descriptor and amount, so the lists never share stack objects
     * with callers; a non-positive amount or a nonzero reserved amount throws. The accessors reuse
     * this to hand out copies.
     */
    private static List<CloudworksResourceStack> copy(List<CloudworksResourceStack> values) {
        List<CloudworksResourceStack> result = new ArrayList<>();
        for (CloudworksResourceStack stack : values) {
            if (stack.amount() <= 0 || stack.reserved() != 0) {
                throw new IllegalArgumentException("Invalid operation quantity");
            }
            result.add(new CloudworksResourceStack(stack.descriptor(), stack.amount()));
        }
        return result;
    }

    private static NBTTagList writeList(List<CloudworksResourceStack> values) {
        NBTTagList list = new NBTTagList();
        for (CloudworksResourceStack value : values) {
            list.func_74742_a(value.write());
        }
        return list;
    }

    private static List<CloudworksResourceStack> readList(NBTTagList list) {
        List<CloudworksResourceStack> values = new ArrayList<>();
        for (int i = 0; i < list.func_74745_c(); i++) {
            values.add(CloudworksResourceStack.read(list.func_150305_b(i)));
        }
        return values;
    }

    /**
     * Requires id, operations and duration with their expected tag types, plus schema 1. Optional
     * keys that are missing or of another type fall back to defaults: modulePower 1, lifecycleId
     * taken from the id's low bits, parallelUnits equal to operations, outputSequence -1, and no
     * chance outputs.
     */
    public static CloudworksOperation read(NBTTagCompound tag) {
        CloudworksDataChecks.fields(tag, 8, "id");
        CloudworksDataChecks.fields(tag, 3, "operations", "duration");
        CloudworksDataChecks.schema(tag, 1);
        // Type-checked only when present; when absent it reads as 0, and the constructor still
        // rejects negative or non-finite values.
        if (tag.func_74764_b("extraEnergyPerTick")) {
            CloudworksDataChecks.field(tag, "extraEnergyPerTick", 6);
        }
        return new CloudworksOperation(UUID.fromString(tag.func_74779_i("id")), tag.func_74762_e("operations"), tag.func_74762_e("duration"),
              readList(CloudworksDataChecks.list(tag, "inputs", 10)), readList(CloudworksDataChecks.list(tag, "outputs", 10)),
              tag.func_150297_b("chanceOutputs", 9) ? readList(tag.func_150295_c("chanceOutputs", 10)) : Collections.emptyList(),
              tag.func_74769_h("extraEnergyPerTick"), tag.func_74767_n("completionPrepared"), tag.func_74779_i("recipeId"))
              .withModulePower(tag.func_150297_b("modulePower", 6) ? tag.func_74769_h("modulePower") : 1)
              .withLifecycleId(tag.func_150297_b("lifecycleId", 4) ? tag.func_74763_f("lifecycleId") : UUID.fromString(tag.func_74779_i("id")).getLeastSignificantBits())
              .withParallelism(tag.func_150297_b("parallelUnits", 3) ? tag.func_74762_e("parallelUnits") : tag.func_74762_e("operations"),
                    tag.func_150297_b("outputSequence", 4) ? tag.func_74763_f("outputSequence") : -1)
              .withEnvironmentAxis(readEnvironmentAxis(tag));
    }

    /**
     * The axis must be non-empty, at most 128 characters, and come back unchanged from
     * ResourceLocation; a value without a namespace, such as stone, turns into minecraft:stone and
     * is rejected.
     */
    private static ResourceLocation readEnvironmentAxis(NBTTagCompound tag) {
        if (!tag.func_74764_b("requiredEnvironmentAxis")) {
            return null;
        }
        CloudworksDataChecks.field(tag, "requiredEnvironmentAxis", 8);
        String axis = tag.func_74779_i("requiredEnvironmentAxis");
        if (axis.isEmpty() || axis.length() > 128 || !axis.equals(new ResourceLocation(axis).toString())) {
            throw new IllegalArgumentException("Invalid operation environment axis");
        }
        return new ResourceLocation(axis);
    }

    public ResourceLocation requiredEnvironmentAxis() {
        return requiredEnvironmentAxis;
    }

    /**
     * null clears the axis; unlike read, only the length is checked here, not whether the value is
     * normalized.
     */
    public CloudworksOperation withEnvironmentAxis(ResourceLocation axis) {
        if (axis != null && axis.toString().length() > 128) {
            throw new IllegalArgumentException("Invalid operation environment axis");
        }
        CloudworksOperation copy = withModulePower(modulePower);
        copy.requiredEnvironmentAxis = axis;
        return copy;
    }

    public UUID id() {
        return id;
    }

    public int operations() {
        return operations;
    }

    public int duration() {
        return duration;
    }

    public double extraEnergyPerTick() {
        return extraEnergyPerTick;
    }

    public double modulePower() {
        return modulePower;
    }

    /**
     * Builds the copy from the final fields, which reruns validation and copies the lists, then
     * carries over the mutable extras; the constructor resets lifecycleId from the id, so it must
     * be copied back here. The other with methods all build on this one.
     */
    public CloudworksOperation withModulePower(double value) {
        if (!Double.isFinite(value) || value < 0) {
            throw new IllegalArgumentException("Invalid module power");
        }
        CloudworksOperation copy = new CloudworksOperation(id, operations, duration, inputs, outputs, chanceOutputs, extraEnergyPerTick, completionPrepared, recipeId);
        copy.modulePower = value;
        copy.lifecycleId = lifecycleId;
        copy.parallelUnits = parallelUnits;
        copy.outputSequence = outputSequence;
        copy.requiredEnvironmentAxis = requiredEnvironmentAxis;
        return copy;
    }

    public int parallelUnits() {
        return parallelUnits;
    }

    public long outputSequence() {
        return outputSequence;
    }

    /**
     * units must lie between 1 and operations, and sequence must be at least -1; with 4
     * operations, 4 units is accepted and 5 throws.
     */
    public CloudworksOperation withParallelism(int units, long sequence) {
        if (units < 1 || units > operations || sequence < -1) {
            throw new IllegalArgumentException("Invalid operation parallelism");
        }
        CloudworksOperation copy = withModulePower(modulePower);
        copy.parallelUnits = units;
        copy.outputSequence = sequence;
        return copy;
    }

    public long lifecycleId() {
        return lifecycleId;
    }

    /**
     * Any long is accepted, with no range check.
     */
    public CloudworksOperation withLifecycleId(long value) {
        CloudworksOperation copy = withModulePower(modulePower);
        copy.lifecycleId = value;
        return copy;
    }

    public boolean completionPrepared() {
        return completionPrepared;
    }

    public String recipeId() {
        return recipeId;
    }

    public List<CloudworksResourceStack> inputs() {
        return copy(inputs);
    }

    public List<CloudworksResourceStack> outputs() {
        return copy(outputs);
    }

    public List<CloudworksResourceStack> chanceOutputs() {
        return copy(chanceOutputs);
    }

    /**
     * modulePower, lifecycleId and parallelUnits are always written; the other optional keys are
     * left out when they hold their default, and read supplies the same defaults back.
     */
    public NBTTagCompound write() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("schema", 1);
        tag.func_74778_a("id", id.toString());
        tag.func_74768_a("operations", operations);
        tag.func_74768_a("duration", duration);
        if (extraEnergyPerTick != 0) {
            tag.func_74780_a("extraEnergyPerTick", extraEnergyPerTick);
        }
        tag.func_74780_a("modulePower", modulePower);
        tag.func_74772_a("lifecycleId", lifecycleId);
        tag.func_74768_a("parallelUnits", parallelUnits);
        if (outputSequence >= 0) {
            tag.func_74772_a("outputSequence", outputSequence);
        }
        if (requiredEnvironmentAxis != null) {
            tag.func_74778_a("requiredEnvironmentAxis", requiredEnvironmentAxis.toString());
        }
        if (completionPrepared) {
            tag.func_74757_a("completionPrepared", true);
        }
        if (!recipeId.isEmpty()) {
            tag.func_74778_a("recipeId", recipeId);
        }
        tag.func_74782_a("inputs", writeList(inputs));
        tag.func_74782_a("outputs", writeList(outputs));
        if (!chanceOutputs.isEmpty()) {
            tag.func_74782_a("chanceOutputs", writeList(chanceOutputs));
        }
        return tag;
    }
}
