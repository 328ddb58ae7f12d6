/*
 * Describes one kind of machine upgrade as an immutable value. The two native kinds sit in the
 * SPEED and ENERGY slots with a zero limit and no sources. CUSTOM kinds carry a per-machine limit,
 * an item template, a behavior object, allowed sources, optional environment and area data,
 * description keys and the upgrade axes they take over. Static factories build a base instance,
 * and the with* and allowedSources methods each return a new copy through the widest private
 * constructor, so earlier instances keep their values. That constructor copies mutable inputs,
 * checks the limits and works out once, by reflection, whether the behavior overrides onRecipes.
 */
package mekanism.cloudworks.api.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import mekanism.cloudworks.api.environment.EnvironmentAxis;
import mekanism.cloudworks.api.environment.EnvironmentAxisRegistry;
import mekanism.cloudworks.api.recipe.RecipeFreezeContext;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/**
 * A registered machine-upgrade definition. Native speed/energy map onto the host's existing fixed
 * slots; custom upgrades carry their own id, item and a separate behavior object.
 */
public final class MachineModuleType<MODULE extends ICustomMachineModule<MODULE>> {

    /**
     * Where an installed upgrade counts: one of the two native slots, or CUSTOM, which is the only
     * slot that limits, items, upgrade axes and a restricted source set apply to.
     */
    public enum Slot { SPEED, ENERGY, CUSTOM }

    public static final ResourceLocation SPEED_ID = new ResourceLocation("mekanism", "speed");
    public static final ResourceLocation ENERGY_ID = new ResourceLocation("mekanism", "energy");
    /**
     * Ids of the two built-in environment modules that lavaHeat and height create.
     */
    public static final ResourceLocation LAVA_HEAT_ID = new ResourceLocation("cloudworks", "lava_heat_module");
    public static final ResourceLocation HEIGHT_ID = new ResourceLocation("cloudworks", "height_module");
    public static final ResourceLocation MEK_SPEED_MODULE_ID
            = new ResourceLocation("cloudworks", "mekanism_speed_upgrade");
    public static final ResourceLocation MEK_ENERGY_MODULE_ID
            = new ResourceLocation("cloudworks", "mekanism_energy_upgrade");
    /**
     * One shared behavior instance reused by every type built here that declares only metadata.
     */
    private static final EmptyModule EMPTY_MODULE = new EmptyModule();

    private final ResourceLocation id;
    private final Slot slot;
    private final int maxPerMachine;
    private final String displayKey;
    private final ItemStack itemTemplate;
    private final MODULE module;
    private final EnumSet<MachineModuleSource> sources;
    /**
     * Both stay null unless set through withEnvironment or withArea, and the getters then return
     * null.
     */
    private final ModuleEnvironment environment;
    private final ModuleArea area;
    private final List<String> descriptionKeys;
    private final EnumSet<UpgradeAxis> upgradeAxes;
    /**
     * Result of the reflection check in the constructor, cached so hasRecipeHook does no
     * reflection per call.
     */
    private final boolean recipeHook;

    /**
     * The shorter constructors only fill trailing arguments with defaults: no environment, no
     * area, no description keys and no upgrade axes.
     */
    private MachineModuleType(final ResourceLocation id, final Slot slot, final int maxPerMachine,
                              final String displayKey, final ItemStack itemTemplate, final MODULE module,
                              final EnumSet<MachineModuleSource> sources) {
        this(id, slot, maxPerMachine, displayKey, itemTemplate, module, sources, null);
    }

    private MachineModuleType(final ResourceLocation id, final Slot slot, final int maxPerMachine,
                              final String displayKey, final ItemStack itemTemplate, final MODULE module,
                              final EnumSet<MachineModuleSource> sources,
                              final ModuleEnvironment environment) {
        this(id, slot, maxPerMachine, displayKey, itemTemplate, module, sources, environment, null);
    }

    private MachineModuleType(final ResourceLocation id, final Slot slot, final int maxPerMachine,
                              final String displayKey, final ItemStack itemTemplate, final MODULE module,
                              final EnumSet<MachineModuleSource> sources,
                              final ModuleEnvironment environment, final ModuleArea area) {
        this(id, slot, maxPerMachine, displayKey, itemTemplate, module, sources, environment, area,
                Collections.emptyList());
    }

    private MachineModuleType(final ResourceLocation id, final Slot slot, final int maxPerMachine,
                              final String displayKey, final ItemStack itemTemplate, final MODULE module,
                              final EnumSet<MachineModuleSource> sources,
                              final ModuleEnvironment environment, final ModuleArea area,
                              final List<String> descriptionKeys) {
        this(id, slot, maxPerMachine, displayKey, itemTemplate, module, sources, environment, area,
                descriptionKeys, EnumSet.noneOf(UpgradeAxis.class));
    }

    /**
     * Every other constructor and every with* method ends here, so all of these checks run again
     * on each copy.
     */
    private MachineModuleType(final ResourceLocation id, final Slot slot, final int maxPerMachine,
                              final String displayKey, final ItemStack itemTemplate, final MODULE module,
                              final EnumSet<MachineModuleSource> sources,
                              final ModuleEnvironment environment, final ModuleArea area,
                              final List<String> descriptionKeys, final EnumSet<UpgradeAxis> upgradeAxes) {
        this.id = Objects.requireNonNull(id, "id");
        this.slot = Objects.requireNonNull(slot, "slot");
        this.displayKey = Objects.requireNonNull(displayKey, "displayKey");
        if (maxPerMachine < 0) {
            throw new IllegalArgumentException("Negative module limit");
        }
        this.maxPerMachine = maxPerMachine;
        // The template is stored as a copy, so later changes to the caller's stack do not reach
        // this type; null becomes the empty stack.
        this.itemTemplate = itemTemplate == null ? ItemStack.field_190927_a : itemTemplate.func_77946_l();
        this.module = Objects.requireNonNull(module, "module");
        // The sets are cloned for the same reason, which means sources and upgradeAxes must not be
        // null.
        this.sources = sources.clone();
        this.environment = environment;
        this.area = area;
        // Null or empty keys collapse to the shared empty list; otherwise an unmodifiable copy is
        // kept, so the descriptionKeys getter can hand it out directly.
        this.descriptionKeys = descriptionKeys == null || descriptionKeys.isEmpty()
                ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(descriptionKeys));
        this.upgradeAxes = upgradeAxes.clone();
        try {
            // getMethod finds the public onRecipes seen from the behavior's class; if it is still
            // declared by ICustomMachineModule itself, the behavior did not override it and
            // recipeHook is false, while any other declaring class or interface makes it true.
            recipeHook = module.getClass()
                    .getMethod("onRecipes", IMachineModule.class, RecipeFreezeContext.class)
                    .getDeclaringClass() != ICustomMachineModule.class;
        } catch (final NoSuchMethodException impossible) {
            throw new IllegalArgumentException("Invalid module implementation", impossible);
        }
        // Runs last, after every field is set; native slots must be built with a limit of zero,
        // which nativeType passes.
        if (slot != Slot.CUSTOM && maxPerMachine != 0) {
            throw new IllegalArgumentException("Native upgrade slots do not use custom module limits");
        }
    }

    public static MachineModuleType<EmptyModule> speed() {
        return nativeType(SPEED_ID, Slot.SPEED, "upgrade.cloudworks.speed");
    }

    public static MachineModuleType<EmptyModule> energy() {
        return nativeType(ENERGY_ID, Slot.ENERGY, "upgrade.cloudworks.energy");
    }

    /**
     * Native types get no item, no sources and the empty behavior; acceptsSource still returns
     * true for them because it checks the slot first.
     */
    private static MachineModuleType<EmptyModule> nativeType(final ResourceLocation id, final Slot slot,
                                                             final String key) {
        return new MachineModuleType<>(id, slot, 0, key, ItemStack.field_190927_a, EMPTY_MODULE,
                EnumSet.noneOf(MachineModuleSource.class));
    }

    public static <M extends ICustomMachineModule<M>> MachineModuleType<M> custom(
            final ResourceLocation id, final int maxPerMachine, final String displayKey, final M module) {
        // Third-party types may not use the two namespaces that the built-in ids use, and the full
        // id string, namespace included, may be at most 128 characters.
        if ("mekanism".equals(id.func_110624_b()) || "cloudworks".equals(id.func_110624_b())) {
            throw new IllegalArgumentException("Reserved module namespace: " + id.func_110624_b());
        }
        if (displayKey.isEmpty()) {
            throw new IllegalArgumentException("Empty display key");
        }
        if (id.toString().length() > 128) {
            throw new IllegalArgumentException("Module id too long");
        }
        // Custom types start with only the UPGRADE source, which allowedSources can replace.
        return new MachineModuleType<>(id, Slot.CUSTOM, maxPerMachine, displayKey, ItemStack.field_190927_a, module,
                EnumSet.of(MachineModuleSource.UPGRADE));
    }

    public static MachineModuleType<EmptyModule> lavaHeat() {
        // Limit 7, allowed both as an upgrade and as an environment node; withEnvironment then
        // returns a second instance that carries the given ModuleEnvironment.
        return builtInEnvironment(LAVA_HEAT_ID, 7, "upgrade.cloudworks.lava_heat")
                .withEnvironment(new ModuleEnvironment(Collections.emptySet(), 0, 1));
    }

    /**
     * Same pattern as lavaHeat, with a limit of 256 and different ModuleEnvironment numbers.
     */
    public static MachineModuleType<EmptyModule> height() {
        return builtInEnvironment(HEIGHT_ID, 256, "upgrade.cloudworks.height")
                .withEnvironment(new ModuleEnvironment(Collections.emptySet(), 1, 0));
    }

    /**
     * Built-in types that only take over upgrade axes: the empty behavior and the UPGRADE source,
     * after which withUpgradeAxes copies the axes into a new instance.
     */
    public static MachineModuleType<EmptyModule> builtInAxisModule(
            final ResourceLocation id, final int maxPerMachine, final String displayKey,
            final UpgradeAxis... axes) {
        return new MachineModuleType<>(id, Slot.CUSTOM, maxPerMachine, displayKey, ItemStack.field_190927_a,
                EMPTY_MODULE, EnumSet.of(MachineModuleSource.UPGRADE)).withUpgradeAxes(axes);
    }

    /**
     * Unlike custom, this skips the namespace, display key and id length checks, so built-in ids
     * in the reserved namespaces can be created here.
     */
    public static <M extends ICustomMachineModule<M>> MachineModuleType<M> builtInModule(
            final ResourceLocation id, final int maximum, final String key, final M behavior) {
        return new MachineModuleType<>(id, Slot.CUSTOM, maximum, key, ItemStack.field_190927_a,
                behavior, EnumSet.of(MachineModuleSource.UPGRADE));
    }

    /**
     * Base for environment-capable types: the empty behavior, with both UPGRADE and
     * ENVIRONMENT_NODE allowed as sources.
     */
    private static MachineModuleType<EmptyModule> builtInEnvironment(
            final ResourceLocation id, final int maximum, final String key) {
        return new MachineModuleType<>(id, Slot.CUSTOM, maximum, key, ItemStack.field_190927_a, EMPTY_MODULE,
                EnumSet.of(MachineModuleSource.UPGRADE, MachineModuleSource.ENVIRONMENT_NODE));
    }

    public MachineModuleType<MODULE> withItem(final ItemStack stack) {
        // Only custom types bind an item; the stack that CloudworksUpgradeItems.concrete returns
        // is copied again by the constructor.
        if (slot != Slot.CUSTOM) {
            throw new IllegalArgumentException("Native slot items are bound via CloudworksUpgradeItems");
        }
        return new MachineModuleType<>(id, slot, maxPerMachine, displayKey,
                CloudworksUpgradeItems.concrete(stack), module, sources, environment, area, descriptionKeys,
                upgradeAxes);
    }

    public MachineModuleType<MODULE> withUpgradeAxes(final UpgradeAxis... axes) {
        if (slot != Slot.CUSTOM) {
            throw new IllegalArgumentException("Native slot types do not take over upgrade axes");
        }
        // Duplicates collapse in the EnumSet, and a null array yields an empty set, which clears
        // any axes taken over earlier.
        final EnumSet<UpgradeAxis> copy = EnumSet.noneOf(UpgradeAxis.class);
        if (axes != null) {
            for (final UpgradeAxis axis : axes) {
                copy.add(axis);
            }
        }
        return new MachineModuleType<>(id, slot, maxPerMachine, displayKey, itemTemplate, module, sources,
                environment, area, descriptionKeys, copy);
    }

    /**
     * False for every native slot, and false for any axis not given to withUpgradeAxes.
     */
    public boolean takesOver(final UpgradeAxis axis) {
        return slot == Slot.CUSTOM && upgradeAxes.contains(axis);
    }

    /**
     * Null and empty keys are dropped, but the array itself must not be null; unlike the other
     * with* methods, this one also works on native types.
     */
    public MachineModuleType<MODULE> withDescription(final String... keys) {
        final List<String> copy = new ArrayList<>();
        for (final String key : keys) {
            if (key != null && !key.isEmpty()) {
                copy.add(key);
            }
        }
        return new MachineModuleType<>(id, slot, maxPerMachine, displayKey, itemTemplate, module, sources,
                environment, area, copy, upgradeAxes);
    }

    public MachineModuleType<MODULE> allowedSources(final MachineModuleSource... allowed) {
        if (slot != Slot.CUSTOM) {
            throw new IllegalStateException("Native slots do not have module sources");
        }
        // Replaces the whole source set rather than adding to it; duplicates collapse, and an
        // empty or null argument is rejected, so this method never leaves a custom type without a
        // source.
        final EnumSet<MachineModuleSource> copy = EnumSet.noneOf(MachineModuleSource.class);
        if (allowed != null) {
            java.util.Collections.addAll(copy, allowed);
        }
        if (copy.isEmpty()) {
            throw new IllegalArgumentException("At least one module source is required");
        }
        return new MachineModuleType<>(id, slot, maxPerMachine, displayKey, itemTemplate, module, copy,
                environment, area, descriptionKeys, upgradeAxes);
    }

    /**
     * withEnvironment and withArea both reject null, so once a value is set these methods cannot
     * reset it to null.
     */
    public MachineModuleType<MODULE> withEnvironment(final ModuleEnvironment value) {
        return new MachineModuleType<>(id, slot, maxPerMachine, displayKey, itemTemplate, module, sources,
                Objects.requireNonNull(value), area, descriptionKeys, upgradeAxes);
    }

    public MachineModuleType<MODULE> withArea(final ModuleArea value) {
        return new MachineModuleType<>(id, slot, maxPerMachine, displayKey, itemTemplate, module, sources,
                environment, Objects.requireNonNull(value), descriptionKeys, upgradeAxes);
    }

    public ModuleArea area() {
        return area;
    }

    public List<String> descriptionKeys() {
        return descriptionKeys;
    }

    public ModuleEnvironment environment() {
        return environment;
    }

    /**
     * Builds one type per registered environment axis, in the order EnvironmentAxisRegistry.all()
     * yields, and reads the registry again on each call. Each type starts from builtInEnvironment
     * with a limit of 1 and is narrowed to the ENVIRONMENT_NODE source only. It then gets an
     * environment naming just its own axis id and an area with radius 390, threshold 0.5 and UNION
     * merging. An empty registry gives an empty list.
     */
    public static List<MachineModuleType<EmptyModule>> environmentSources() {
        final List<MachineModuleType<EmptyModule>> result = new ArrayList<>();
        for (final EnvironmentAxis axis : EnvironmentAxisRegistry.all()) {
            final ResourceLocation id = axis.id();
            result.add(builtInEnvironment(id, 1, "cloudworks.special." + id.func_110623_a())
                    .allowedSources(MachineModuleSource.ENVIRONMENT_NODE)
                    .withEnvironment(new ModuleEnvironment(Collections.singleton(id), 0, 0))
                    .withArea(new ModuleArea(390, .5, ModuleArea.MergeMode.UNION,
                            0x306E141B, 0xFFE65353)));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Native slots accept every source, while a custom type accepts only its own set: lavaHeat
     * accepts UPGRADE and ENVIRONMENT_NODE, and each environmentSources type accepts only
     * ENVIRONMENT_NODE.
     */
    public boolean acceptsSource(final MachineModuleSource source) {
        return slot != Slot.CUSTOM || sources.contains(source);
    }

    public ResourceLocation id() { return id; }
    public Slot slot() { return slot; }
    public int maxPerMachine() { return maxPerMachine; }
    public String displayKey() { return displayKey; }
    public MODULE module() { return module; }
    public boolean hasRecipeHook() { return recipeHook; }

    /**
     * Read-only view over the internal set, so callers cannot change the type through it.
     */
    public Set<MachineModuleSource> allowedSources() { return Collections.unmodifiableSet(sources); }

    /** Returns a fresh copy of the item template, or the empty stack when none is bound. */
    public ItemStack item() { return itemTemplate.func_190926_b() ? ItemStack.field_190927_a : itemTemplate.func_77946_l(); }

    /** Behavior object used by built-in upgrades that only declare metadata/resources. */
    public static final class EmptyModule implements ICustomMachineModule<EmptyModule> {
    }
}
