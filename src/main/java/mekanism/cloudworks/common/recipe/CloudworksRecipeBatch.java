/*
 * Collects a recipe's consumed inputs, non-consumed configuration requirements, outputs and flags
 * through chained calls, each of which mutates this builder and returns it. Every input keeps two
 * predicates: a live one used by allocate() on this builder, and a supplier of a captured one that
 * freeze() turns into an immutable FrozenView. specification() first checks that freeze()
 * succeeds, then rebuilds the recipe from each input's declared matcher into a
 * CloudworksRecipeSpec. allocateFor() is shared by the builder and the view; it models stock types
 * and inputs as a flow network and pushes augmenting paths until every input is covered.
 */
package mekanism.cloudworks.common.recipe;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import mekanism.api.gas.GasStack;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.CloudworksInfuseResourceCodec;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.cloudworks.api.recipe.CloudworksResourceMatcher;
import mekanism.cloudworks.common.data.CloudworksResourceStack;
import mekanism.common.InfuseStorage;
import mekanism.common.OreDictCache;
import mekanism.common.config.MekanismConfig;
import mekanism.common.recipe.inputs.MachineInput;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fluids.FluidStack;

/** Builder for a recipe's inputs, configuration requirements and outputs, with a flow-based stock allocator. */
public final class CloudworksRecipeBatch {
	/**
	 * Only forwarded to the spec; when either is set, specification() also passes the configured
	 * randomized-consumption value as native secondary fuel.
	 */
	private boolean secondaryGasInputs;
	private boolean secondaryFluidInputs;

	public CloudworksRecipeBatch secondaryGasInputs() { secondaryGasInputs = true; return this; }
	public CloudworksRecipeBatch secondaryFluidInputs() { secondaryFluidInputs = true; return this; }
	/**
	 * Consumed per operation and scaled by the batch size in allocateFor(); configuration entries
	 * are only matched against templates and never reach the allocator.
	 */
	private final List<Input> inputs = new ArrayList<>();
	private final List<Input> configuration = new ArrayList<>();
	/**
	 * outputs, outputPorts and scalableOutputs are parallel lists; addOutput() appends one entry
	 * to each, so an index in one names the same output in the others.
	 */
	private final List<CloudworksResourceStack> outputs = new ArrayList<>();
	private final List<String> outputPorts = new ArrayList<>();
	private final List<Boolean> scalableOutputs = new ArrayList<>();
	/**
	 * Cleared by decay(), energy() and unscaledOutputs(); a frozen view reports an output as
	 * scalable only when this and its own per-output flag are both true.
	 */
	private boolean outputMultiplierEnabled = true;
	private final List<ChanceOutput> chanceOutputs = new ArrayList<>();
	/**
	 * Exclusive pool of which one is produced; chooseItemOutput() and chooseResourceOutput()
	 * reject a second pool, so all candidates share the one amount.
	 */
	private final List<CloudworksResourceStack> choiceOutputs = new ArrayList<>();
	private boolean sunlightRequired;
	/**
	 * Negative means no decay; specification() emits decay only for values of zero or more.
	 */
	private long decayAmount = -1;
	private double extraEnergyPerTick;
	private double energyPerOperation;

	/**
	 * Residual-graph arc: remaining is the capacity still usable, and pushing flow along it adds
	 * the same amount to its paired reverse arc so a later path can undo that routing.
	 */
	private static final class Edge {
		final int to;
		long remaining;
		Edge reverse;

		Edge(int to, long remaining) {
			this.to = to;
			this.remaining = remaining;
		}
	}

	/**
	 * Builds a payload-based matcher for freeze(), or returns null when the stack cannot be
	 * captured this way: empty stacks, stacks with a custom machine matcher, and stacks whose ore
	 * dictionary names include treeSapling either as given or with damage 32767. A null here makes
	 * freeze() return empty. The id, damage and tag are read once, so later changes to the
	 * caller's stack do not alter the predicate.
	 */
	private static Predicate<QIOResourceDescriptor> frozenItemMatcher(ItemStack wanted) {
		if (wanted.func_190926_b() || MachineInput.hasCustomItemMatcher(wanted)
				|| OreDictCache.getOreDictName(wanted).contains("treeSapling")
				|| OreDictCache.getOreDictName(new ItemStack(wanted.func_77973_b(), 1, 32767)).contains("treeSapling")) {
			return null;
		}
		NBTTagCompound payload = QIOResourceCodecs.item(wanted).getPayload();
		String id = payload.func_74779_i("id");
		int damage = payload.func_74765_d("Damage");
		boolean hasTag = payload.func_150297_b("tag", 10);
		NBTTagCompound tag = hasTag ? payload.func_74775_l("tag").func_74737_b() : null;
		return candidate -> {
			if (!QIOResourceCodecs.ITEM_STACK_ID.equals(candidate.getCodecId())) return false;
			NBTTagCompound actual = candidate.getPayload();
			// Damage 32767 on either side accepts any damage; tag presence must agree, and when
			// present the tags must be equal.
			return id.equals(actual.func_74779_i("id"))
					&& (damage == 32767 || damage == actual.func_74765_d("Damage")
					|| actual.func_74765_d("Damage") == 32767)
					&& hasTag == actual.func_150297_b("tag", 10)
					&& (!hasTag || tag.equals(actual.func_74775_l("tag")));
		};
	}

	/**
	 * Accepts a candidate only when codec, family, codec version and payload all equal those read
	 * from the captured descriptor.
	 */
	private static Predicate<QIOResourceDescriptor> exactMatcher(QIOResourceDescriptor captured) {
		ResourceLocation codec = captured.getCodecId();
		String family = captured.getFamily();
		int version = captured.getCodecVersion();
		NBTTagCompound payload = captured.getPayload();
		return candidate -> codec.equals(candidate.getCodecId()) && family.equals(candidate.getFamily())
				&& version == candidate.getCodecVersion() && payload.equals(candidate.getPayload());
	}

	/**
	 * Max-flow allocation from stock types to inputs. Returns the amount taken from each stock type, or null if the
	 * stock cannot cover every input for the given number of operations.
	 */
	private static Map<QIOResourceDescriptor, Long> allocateFor(List<Input> inputs,
			Map<QIOResourceDescriptor, Long> stock, int operations) {
		if (operations < 1) throw new IllegalArgumentException("Nonpositive batch");
		List<QIOResourceDescriptor> types = new ArrayList<>(stock.keySet());
		// Sorting fixes node order, so breadth-first search explores types in the same order for
		// the same stock and the allocation is repeatable.
		types.sort(Comparator.naturalOrder());
		int source = 0;
		int sink = 1 + types.size() + inputs.size();
		List<List<Edge>> graph = new ArrayList<>();
		for (int i = 0; i <= sink; i++) graph.add(new ArrayList<>());
		long required = 0;
		for (int i = 0; i < inputs.size(); i++) {
			// Each input needs amount times operations; multiplyExact and addExact throw
			// ArithmeticException instead of wrapping on overflow.
			long amount = Math.multiplyExact(inputs.get(i).amount, (long) operations);
			required = Math.addExact(required, amount);
			edge(graph, 1 + types.size() + i, sink, amount);
		}
		List<Edge> supplies = new ArrayList<>();
		for (int i = 0; i < types.size(); i++) {
			long amount = stock.get(types.get(i));
			// The exception is thrown while the graph is half built; nothing has been taken from
			// stock yet, so callers see no partial result.
			if (amount < 0) throw new IllegalArgumentException("Negative stock");
			supplies.add(edge(graph, source, 1 + i, amount));
			for (int j = 0; j < inputs.size(); j++) {
				if (inputs.get(j).matches.test(types.get(i))) {
					// A type may feed any input it matches, capped at its stock and the total
					// need; the real limit is still the source arc carrying that stock.
					edge(graph, 1 + i, 1 + types.size() + j, Math.min(amount, required));
				}
			}
		}
		long flow = 0;
		// With no inputs required is zero, the loop never runs, and an empty allocation is
		// returned. Worked case: inputs A need 2 and B need 1, operations 3, so 9; stock X=5
		// matches A and B, Y=4 matches only A. Paths X→A take 5 and Y→A take 1, then
		// Y→A→(reverse)X→B takes 3, rerouting X's stock to B, giving {X=5, Y=4}.
		while (flow < required) {
			// Breadth-first search for an augmenting path in the residual graph.
			Edge[] path = new Edge[graph.size()];
			int[] from = new int[graph.size()];
			Arrays.fill(from, -1);
			from[source] = source;
			ArrayDeque<Integer> queue = new ArrayDeque<>();
			queue.add(source);
			// Search stops as soon as the sink is reached; from[] doubles as the visited set, and
			// path[] keeps the arc used to enter each node.
			while (!queue.isEmpty() && from[sink] < 0) {
				int at = queue.removeFirst();
				for (Edge e : graph.get(at)) if (e.remaining > 0 && from[e.to] < 0) {
					from[e.to] = at;
					path[e.to] = e;
					queue.add(e.to);
				}
			}
			// No augmenting path while flow is short means the stock cannot cover every input for
			// this batch size.
			if (from[sink] < 0) return null;
			long take = required - flow;
			// Bottleneck of the path, bounded also by the flow still missing so no more than
			// required is ever pushed.
			for (int at = sink; at != source; at = from[at]) take = Math.min(take, path[at].remaining);
			for (int at = sink; at != source; at = from[at]) {
				Edge e = path[at];
				e.remaining -= take;
				e.reverse.remaining += take;
			}
			flow += take;
		}
		Map<QIOResourceDescriptor, Long> allocation = new TreeMap<>();
		// Flow on a supply arc equals its reverse arc's remaining capacity, which is the amount
		// drawn from that stock type; unused types are left out of the sorted map.
		for (int i = 0; i < supplies.size(); i++) if (supplies.get(i).reverse.remaining > 0) {
			allocation.put(types.get(i), supplies.get(i).reverse.remaining);
		}
		return allocation;
	}

	/**
	 * Adds an arc and its zero-capacity twin in one step so every forward arc always has a reverse
	 * for augmentation; returns the forward arc so callers can read its flow later.
	 */
	private static Edge edge(List<List<Edge>> graph, int from, int to, long amount) {
		Edge forward = new Edge(to, amount);
		Edge reverse = new Edge(from, 0);
		forward.reverse = reverse;
		reverse.reverse = forward;
		graph.get(from).add(forward);
		graph.get(to).add(reverse);
		return forward;
	}

	/**
	 * Null, empty or nonpositive-chance stacks are skipped silently; a chance above 1 reaches the
	 * ChanceOutput constructor, which throws.
	 */
	public CloudworksRecipeBatch chanceOutput(ItemStack item, double chance) {
		if (item != null && !item.func_190926_b() && chance > 0) {
			chanceOutputs.add(new ChanceOutput(QIOResourceCodecs.item(item), item.func_190916_E(), chance));
		}
		return this;
	}

	public CloudworksRecipeBatch chanceOutput(GasStack gas, double chance) {
		if (gas != null && gas.amount > 0 && chance > 0) {
			chanceOutputs.add(new ChanceOutput(QIOResourceCodecs.gas(gas), gas.amount, chance));
		}
		return this;
	}

	/**
	 * Each candidate becomes an item descriptor with the same amount; a second call throws because
	 * the pool is already set.
	 */
	public CloudworksRecipeBatch chooseItemOutput(List<ItemStack> candidates, long amount) {
		if (!choiceOutputs.isEmpty() || candidates.isEmpty() || amount <= 0) {
			throw new IllegalArgumentException("Invalid exclusive output pool");
		}
		for (ItemStack candidate : candidates) {
			if (candidate == null || candidate.func_190926_b()) throw new IllegalArgumentException("Empty exclusive output candidate");
			choiceOutputs.add(new CloudworksResourceStack(QIOResourceCodecs.item(candidate), amount));
		}
		return this;
	}

	public CloudworksRecipeBatch requireSunlight() {
		sunlightRequired = true;
		return this;
	}

	/**
	 * Also disables the output multiplier for the whole recipe, so scalableOutput() reports false
	 * for every output in views frozen afterwards.
	 */
	public CloudworksRecipeBatch decay(long amount) {
		if (amount < 0) throw new IllegalArgumentException("Negative decay quantity");
		decayAmount = amount;
		outputMultiplierEnabled = false;
		return this;
	}

	public CloudworksRecipeBatch extraEnergy(double perTick) {
		if (!Double.isFinite(perTick) || perTick < 0) throw new IllegalArgumentException("Invalid recipe energy");
		extraEnergyPerTick = perTick;
		return this;
	}

	public double extraEnergyPerTick() { return extraEnergyPerTick; }

	public double energyPerOperation() { return energyPerOperation; }

	/**
	 * Like decay(), this clears the output multiplier; values must be finite and strictly
	 * positive, unlike extraEnergy(), which accepts zero.
	 */
	public CloudworksRecipeBatch energy(double perOperation) {
		if (!Double.isFinite(perOperation) || perOperation <= 0) throw new IllegalArgumentException("Invalid fuel contract energy");
		energyPerOperation = perOperation;
		outputMultiplierEnabled = false;
		return this;
	}

	/** Adds an input matching exactly the given resolved descriptor. */
	public CloudworksRecipeBatch resource(QIOResourceDescriptor descriptor, long amount, String port) {
		if (descriptor == null || !descriptor.isResolved() || amount <= 0) {
			throw new IllegalArgumentException("Invalid exact resource ingredient");
		}
		// The port is passed unchanged to Input, whose constructor rejects null.
		Predicate<QIOResourceDescriptor> matcher = exactMatcher(descriptor);
		inputs.add(new Input(amount, matcher, () -> matcher, port, descriptor.getCodecId(),
				CloudworksResourceMatcher.exact(descriptor)));
		return this;
	}

	/** Adds one input satisfied by any of the given same-codec alternatives. */
	public CloudworksRecipeBatch resources(List<QIOResourceDescriptor> alternatives, long amount, String port) {
		// The first alternative's codec becomes the input's codec; every other alternative must
		// share it or the call throws.
		if (alternatives == null || alternatives.isEmpty() || amount <= 0) {
			throw new IllegalArgumentException("Empty resource alternatives");
		}
		List<Predicate<QIOResourceDescriptor>> matchers = new ArrayList<>();
		ResourceLocation codec = alternatives.get(0).getCodecId();
		for (QIOResourceDescriptor descriptor : alternatives) {
			if (descriptor == null || !descriptor.isResolved()) throw new IllegalArgumentException("Unresolved resource");
			if (!codec.equals(descriptor.getCodecId())) {
				throw new IllegalArgumentException("One alternative ingredient cannot span different resource codecs");
			}
			matchers.add(exactMatcher(descriptor));
		}
		// Accepts a descriptor when any alternative's exact matcher accepts it, so a stock type
		// matching several alternatives still yields one arc to this input.
		Predicate<QIOResourceDescriptor> matcher = descriptor -> {
			for (Predicate<QIOResourceDescriptor> alternative : matchers) if (alternative.test(descriptor)) return true;
			return false;
		};
		inputs.add(new Input(amount, matcher, () -> matcher, port, codec,
				CloudworksResourceMatcher.alternatives(alternatives)));
		return this;
	}

	/** Adds an input matching any resource of the given codec. */
	public CloudworksRecipeBatch any(ResourceLocation codec, long amount, String port) {
		// Unlike resource(), a null port here becomes the empty string.
		if (codec == null || amount <= 0) throw new IllegalArgumentException("Invalid codec ingredient");
		Predicate<QIOResourceDescriptor> matcher = descriptor -> codec.equals(descriptor.getCodecId());
		inputs.add(new Input(amount, matcher, () -> matcher, port == null ? "" : port, codec,
				CloudworksResourceMatcher.codec(codec)));
		return this;
	}

	/** Adds a configuration requirement that is matched but not consumed. */
	public CloudworksRecipeBatch template(QIOResourceDescriptor descriptor, String port) {
		if (descriptor == null || !descriptor.isResolved()) throw new IllegalArgumentException("Invalid resource template");
		Predicate<QIOResourceDescriptor> matcher = exactMatcher(descriptor);
		configuration.add(new Input(1, matcher, () -> matcher, port, descriptor.getCodecId(),
				CloudworksResourceMatcher.exact(descriptor)));
		return this;
	}

	public CloudworksRecipeBatch templateResources(List<QIOResourceDescriptor> alternatives, String port) {
		if (alternatives == null || alternatives.isEmpty()) throw new IllegalArgumentException("Empty configuration alternatives");
		List<Predicate<QIOResourceDescriptor>> matchers = new ArrayList<>();
		ResourceLocation codec = alternatives.get(0).getCodecId();
		for (QIOResourceDescriptor descriptor : alternatives) {
			if (descriptor == null || !descriptor.isResolved() || !codec.equals(descriptor.getCodecId())) {
				throw new IllegalArgumentException("Invalid configuration alternatives");
			}
			matchers.add(exactMatcher(descriptor));
		}
		Predicate<QIOResourceDescriptor> matcher = descriptor -> {
			// Codec check first rejects other codecs before testing each exact alternative.
			if (!codec.equals(descriptor.getCodecId())) return false;
			for (Predicate<QIOResourceDescriptor> alternative : matchers) if (alternative.test(descriptor)) return true;
			return false;
		};
		configuration.add(new Input(1, matcher, () -> matcher, port == null ? "" : port, codec,
				CloudworksResourceMatcher.alternatives(alternatives)));
		return this;
	}

	/** Sets the pool of exclusive outputs, of which one is produced. */
	public CloudworksRecipeBatch chooseResourceOutput(List<QIOResourceDescriptor> candidates, long amount) {
		// Every candidate shares the amount; specification() later reads it from the first entry.
		if (!choiceOutputs.isEmpty() || candidates == null || candidates.isEmpty() || amount <= 0) {
			throw new IllegalArgumentException("Invalid exclusive output pool");
		}
		for (QIOResourceDescriptor candidate : candidates) {
			if (candidate == null || !candidate.isResolved()) throw new IllegalArgumentException("Invalid exclusive output candidate");
			choiceOutputs.add(new CloudworksResourceStack(candidate, amount));
		}
		return this;
	}

	/** Adds a deterministic output for a resolved descriptor. */
	public CloudworksRecipeBatch output(QIOResourceDescriptor descriptor, long amount, String port) {
		if (descriptor == null || !descriptor.isResolved() || amount <= 0) {
			throw new IllegalArgumentException("Invalid exact resource output");
		}
		addOutput(descriptor, amount, port);
		return this;
	}

	/** Adds an output that is not multiplied by the number of operations. */
	public CloudworksRecipeBatch unscaledOutput(QIOResourceDescriptor descriptor, long amount, String port) {
		output(descriptor, amount, port);
		// Relies on output() having appended exactly one entry to scalableOutputs via addOutput();
		// the other branches of output() never skip for resolved descriptors with positive
		// amounts.
		scalableOutputs.set(scalableOutputs.size() - 1, false);
		return this;
	}

	/** Disables the output multiplier for the whole recipe. */
	public CloudworksRecipeBatch unscaledOutputs() {
		outputMultiplierEnabled = false;
		return this;
	}

	public CloudworksRecipeBatch chanceOutput(QIOResourceDescriptor descriptor, long amount, double chance) {
		return chanceOutput(descriptor, amount, chance, "");
	}

	public CloudworksRecipeBatch chanceOutput(QIOResourceDescriptor descriptor, long amount, double chance,
			String port) {
		// Unlike the item and gas overloads, invalid values throw here; a chance of exactly 0
		// passes validation but adds nothing.
		if (descriptor == null || !descriptor.isResolved() || amount <= 0 || !Double.isFinite(chance)
				|| chance < 0 || chance > 1) {
			throw new IllegalArgumentException("Invalid resource chance output");
		}
		if (chance > 0) chanceOutputs.add(new ChanceOutput(descriptor, amount, chance, port));
		return this;
	}

	public CloudworksRecipeBatch item(ItemStack item) { return item(item, ""); }

	public CloudworksRecipeBatch item(ItemStack item, String port) {
		// Amount comes from the stack's count, and the Input constructor throws when it is not
		// positive.
		ItemStack wanted = item.func_77946_l();
		// The live matcher resolves each descriptor to a stack and defers to the machine item
		// rules, while freeze() substitutes frozenItemMatcher(), which may return null and make
		// the whole recipe unfreezable.
		inputs.add(new Input(wanted.func_190916_E(), descriptor -> {
			ItemStack actual = descriptor.resolveItemStackTemplate();
			return actual != null && !actual.func_190926_b() && MachineInput.inputItemMatches(actual, wanted);
		}, () -> frozenItemMatcher(wanted), port, QIOResourceCodecs.ITEM_STACK_ID, itemDeclaration(wanted)));
		return this;
	}

	/** Matches any single non-empty item resource. */
	public CloudworksRecipeBatch anyItem() {
		// Takes one unit; the live matcher also requires the resolved stack to be non-empty, while
		// the frozen one only checks the item codec.
		inputs.add(new Input(1, descriptor -> {
			ItemStack actual = descriptor.resolveItemStackTemplate();
			return actual != null && !actual.func_190926_b();
		}, () -> descriptor -> QIOResourceCodecs.ITEM_STACK_ID.equals(descriptor.getCodecId()), "",
				QIOResourceCodecs.ITEM_STACK_ID, CloudworksResourceMatcher.codec(QIOResourceCodecs.ITEM_STACK_ID)));
		return this;
	}

	/** Matches any item except the given item descriptors. */
	public CloudworksRecipeBatch anyItemExcept(Collection<QIOResourceDescriptor> excluded) {
		List<Predicate<QIOResourceDescriptor>> exclusions = new ArrayList<>();
		if (excluded != null) for (QIOResourceDescriptor descriptor : excluded) {
			if (descriptor != null && QIOResourceCodecs.ITEM_STACK_ID.equals(descriptor.getCodecId())) {
				exclusions.add(itemDescriptorMatcher(descriptor));
			}
		}
		Predicate<QIOResourceDescriptor> matcher = descriptor -> {
			if (!QIOResourceCodecs.ITEM_STACK_ID.equals(descriptor.getCodecId())) return false;
			for (Predicate<QIOResourceDescriptor> exclusion : exclusions) if (exclusion.test(descriptor)) return false;
			return true;
		};
		inputs.add(new Input(1, matcher, () -> matcher, "", QIOResourceCodecs.ITEM_STACK_ID,
				CloudworksResourceMatcher.itemExclusionList(new ArrayList<>(
						excluded == null ? Collections.emptyList() : excluded))));
		return this;
	}

	/** Matches any item from the given allowlist of item descriptors. */
	public CloudworksRecipeBatch anyItemOnly(Collection<QIOResourceDescriptor> allowed) {
		List<Predicate<QIOResourceDescriptor>> matchers = new ArrayList<>();
		if (allowed != null) for (QIOResourceDescriptor descriptor : allowed) {
			if (descriptor != null && QIOResourceCodecs.ITEM_STACK_ID.equals(descriptor.getCodecId())) {
				matchers.add(itemDescriptorMatcher(descriptor));
			}
		}
		Predicate<QIOResourceDescriptor> matcher = descriptor -> {
			if (!QIOResourceCodecs.ITEM_STACK_ID.equals(descriptor.getCodecId())) return false;
			for (Predicate<QIOResourceDescriptor> candidate : matchers) if (candidate.test(descriptor)) return true;
			return false;
		};
		inputs.add(new Input(1, matcher, () -> matcher, "", QIOResourceCodecs.ITEM_STACK_ID,
				CloudworksResourceMatcher.itemAllowlist(new ArrayList<>(
						allowed == null ? Collections.emptyList() : allowed))));
		return this;
	}

	/**
	 * Same rules as frozenItemMatcher(), but read from a descriptor payload rather than a stack,
	 * and without any cases that return null.
	 */
	private static Predicate<QIOResourceDescriptor> itemDescriptorMatcher(QIOResourceDescriptor wanted) {
		NBTTagCompound payload = wanted.getPayload();
		String id = payload.func_74779_i("id");
		int damage = payload.func_74765_d("Damage");
		boolean hasTag = payload.func_150297_b("tag", 10);
		NBTTagCompound tag = hasTag ? payload.func_74775_l("tag").func_74737_b() : null;
		return candidate -> {
			if (!QIOResourceCodecs.ITEM_STACK_ID.equals(candidate.getCodecId())) return false;
			NBTTagCompound actual = candidate.getPayload();
			int actualDamage = actual.func_74765_d("Damage");
			return id.equals(actual.func_74779_i("id"))
					&& (damage == 32767 || actualDamage == 32767 || damage == actualDamage)
					&& hasTag == actual.func_150297_b("tag", 10)
					&& (!hasTag || tag.equals(actual.func_74775_l("tag")));
		};
	}

	public CloudworksRecipeBatch gas(GasStack gas, long amount) { return gas(gas, amount, ""); }

	/**
	 * The amount comes from the parameter, not from the gas stack; the live matcher compares only
	 * gas type, while the frozen one compares the whole descriptor built from the copied stack.
	 */
	public CloudworksRecipeBatch gas(GasStack gas, long amount, String port) {
		GasStack wanted = gas.copy();
		inputs.add(new Input(amount,
				descriptor -> { GasStack actual = descriptor.resolveGasStackTemplate(); return actual != null && actual.isGasEqual(wanted); },
				() -> exactMatcher(QIOResourceCodecs.gas(wanted)), port, QIOResourceCodecs.GAS_STACK_ID,
				CloudworksResourceMatcher.exact(QIOResourceCodecs.gas(wanted))));
		return this;
	}

	/** Adds an item configuration requirement that is matched but never consumed. */
	public CloudworksRecipeBatch template(ItemStack item, String port) {
		ItemStack wanted = item.func_77946_l();
		wanted.func_190920_e(1);
		configuration.add(new Input(1, descriptor -> {
			ItemStack actual = descriptor.resolveItemStackTemplate();
			return actual != null && MachineInput.inputItemMatches(actual, wanted);
		}, () -> frozenItemMatcher(wanted), port, QIOResourceCodecs.ITEM_STACK_ID, itemDeclaration(wanted)));
		return this;
	}

	public CloudworksRecipeBatch template(GasStack gas, String port) {
		QIOResourceDescriptor wanted = QIOResourceCodecs.gas(gas);
		configuration.add(new Input(1, exactMatcher(wanted), () -> exactMatcher(wanted), port,
				QIOResourceCodecs.GAS_STACK_ID, CloudworksResourceMatcher.exact(wanted)));
		return this;
	}

	/**
	 * Returns null for items without a registry name; specification() then fails on
	 * Objects.requireNonNull for that input.
	 */
	private static CloudworksResourceMatcher itemDeclaration(ItemStack item) {
		return item.func_77973_b().getRegistryName() == null ? null
				: CloudworksResourceMatcher.item(QIOResourceCodecs.item(item));
	}

	public CloudworksRecipeBatch template(FluidStack fluid, String port) {
		QIOResourceDescriptor wanted = QIOResourceCodecs.fluid(fluid);
		configuration.add(new Input(1, exactMatcher(wanted), () -> exactMatcher(wanted), port,
				QIOResourceCodecs.FLUID_STACK_ID, CloudworksResourceMatcher.exact(wanted)));
		return this;
	}

	public boolean matchesConfiguration(Map<QIOResourceDescriptor, Long> templates) {
		return matchesConfiguration(configuration, templates);
	}

	/**
	 * Each requirement needs some template whose count is at least its amount and which it
	 * matches; two requirements may be satisfied by the same template, and an empty requirement
	 * list always matches.
	 */
	private static boolean matchesConfiguration(List<Input> requirements,
			Map<QIOResourceDescriptor, Long> templates) {
		for (Input requirement : requirements) {
			boolean matched = false;
			for (Map.Entry<QIOResourceDescriptor, Long> template : templates.entrySet()) {
				if (template.getValue() >= requirement.amount && requirement.matches.test(template.getKey())) {
					matched = true;
					break;
				}
			}
			if (!matched) return false;
		}
		return true;
	}

	public CloudworksRecipeBatch fluid(FluidStack fluid) { return fluid(fluid, ""); }

	public CloudworksRecipeBatch fluid(FluidStack fluid, String port) {
		FluidStack wanted = fluid.copy();
		inputs.add(new Input(wanted.amount,
				descriptor -> { FluidStack actual = descriptor.resolveFluidStackTemplate(); return actual != null && actual.isFluidEqual(wanted); },
				() -> exactMatcher(QIOResourceCodecs.fluid(wanted)), port == null ? "" : port,
				QIOResourceCodecs.FLUID_STACK_ID, CloudworksResourceMatcher.exact(QIOResourceCodecs.fluid(wanted))));
		return this;
	}

	/**
	 * The live matcher compares only infuse type; the amount comes from the copied storage and
	 * must be positive.
	 */
	public CloudworksRecipeBatch infuse(InfuseStorage infuse) {
		InfuseStorage wanted = new InfuseStorage(infuse.getType(), infuse.getAmount());
		inputs.add(new Input(wanted.getAmount(), descriptor -> {
			InfuseStorage actual = descriptor.resolve(CloudworksInfuseResourceCodec.INSTANCE);
			return actual != null && actual.getType() == wanted.getType();
		}, () -> exactMatcher(CloudworksInfuseResourceCodec.descriptor(wanted)), "", CloudworksInfuseResourceCodec.ID,
				CloudworksResourceMatcher.exact(CloudworksInfuseResourceCodec.descriptor(wanted))));
		return this;
	}

	/**
	 * One requirement line: amount per operation, live matcher, supplier for the captured matcher,
	 * port, codec and the declared matcher used by specification().
	 */
	public static final class Input {
		final long amount;
		final Predicate<QIOResourceDescriptor> matches;
		final Supplier<Predicate<QIOResourceDescriptor>> frozenMatcher;
		final String port;
		final ResourceLocation codec;
		final CloudworksResourceMatcher declaration;

		/**
		 * These shorter constructors leave codec and declaration null; freeze() relies on the
		 * five-argument one, so frozen inputs carry no declaration.
		 */
		Input(long amount, Predicate<QIOResourceDescriptor> matches,
				Supplier<Predicate<QIOResourceDescriptor>> frozenMatcher) {
			this(amount, matches, frozenMatcher, "");
		}

		Input(long amount, Predicate<QIOResourceDescriptor> matches,
				Supplier<Predicate<QIOResourceDescriptor>> frozenMatcher, String port) {
			this(amount, matches, frozenMatcher, port, null);
		}

		Input(long amount, Predicate<QIOResourceDescriptor> matches,
				Supplier<Predicate<QIOResourceDescriptor>> frozenMatcher, String port, ResourceLocation codec) {
			this(amount, matches, frozenMatcher, port, codec, null);
		}

		Input(long amount, Predicate<QIOResourceDescriptor> matches,
				Supplier<Predicate<QIOResourceDescriptor>> frozenMatcher, String port, ResourceLocation codec,
				CloudworksResourceMatcher declaration) {
			if (amount <= 0) throw new IllegalArgumentException("Nonpositive recipe input");
			this.amount = amount;
			this.matches = matches;
			// Supplies a captured matcher for freeze(); may return null when the input cannot be captured.
			this.frozenMatcher = frozenMatcher;
			// Null ports throw here, so builder methods that do not map null to the empty string
			// reject a null port.
			this.port = Objects.requireNonNull(port);
			this.codec = codec;
			this.declaration = declaration;
		}
	}

	/** Extra output produced with the given probability. */
	public static final class ChanceOutput {
		final QIOResourceDescriptor descriptor;
		final long amount;
		final double chance;
		final String port;

		ChanceOutput(QIOResourceDescriptor descriptor, long amount, double chance) {
			this(descriptor, amount, chance, "");
		}

		ChanceOutput(QIOResourceDescriptor descriptor, long amount, double chance, String port) {
			if (amount <= 0) throw new IllegalArgumentException("Nonpositive chance output");
			// Rejects zero, values above 1 and non-finite values; the NaN case fails the isFinite
			// test since comparisons with NaN are false.
			if (chance <= 0 || chance > 1 || !Double.isFinite(chance)) {
				throw new IllegalArgumentException("Invalid chance output probability");
			}
			this.descriptor = descriptor;
			this.amount = amount;
			this.port = port == null ? "" : port;
			this.chance = chance;
		}

		public String port() { return port; }

		public QIOResourceDescriptor descriptor() { return descriptor; }

		public long amount() { return amount; }

		public double chance() { return chance; }
	}

	/** Immutable snapshot of a recipe with captured matchers. */
	public static final class FrozenView {
		private final List<Input> inputs;
		private final List<Input> configuration;
		private final List<CloudworksResourceStack> outputs;
		private final List<ChanceOutput> chanceOutputs;
		private final List<String> outputPorts;
		private final double energyPerOperation;
		private final List<CloudworksResourceStack> choiceOutputs;
		private final boolean sunlightRequired;
		private final long decayAmount;
		private final double extraEnergyPerTick;
		private final List<Boolean> scalableOutputs;
		private final boolean outputMultiplierEnabled;

		private FrozenView(List<Input> inputs, List<CloudworksResourceStack> outputs,
				List<ChanceOutput> chanceOutputs, List<String> outputPorts, double energyPerOperation,
				List<CloudworksResourceStack> choiceOutputs, boolean sunlightRequired,
				List<Input> configuration, long decayAmount, double extraEnergyPerTick,
				List<Boolean> scalableOutputs, boolean outputMultiplierEnabled) {
			this.inputs = Collections.unmodifiableList(inputs);
			this.outputs = Collections.unmodifiableList(outputs);
			// Other lists are copied here; inputs and configuration are fresh lists from freeze(),
			// so they are only wrapped.
			this.chanceOutputs = chanceOutputs; // already copied and wrapped by freeze()
			this.outputPorts = Collections.unmodifiableList(new ArrayList<>(outputPorts));
			this.energyPerOperation = energyPerOperation;
			this.choiceOutputs = Collections.unmodifiableList(new ArrayList<>(choiceOutputs));
			this.sunlightRequired = sunlightRequired;
			this.configuration = Collections.unmodifiableList(configuration);
			this.decayAmount = decayAmount;
			this.extraEnergyPerTick = extraEnergyPerTick;
			this.scalableOutputs = Collections.unmodifiableList(new ArrayList<>(scalableOutputs));
			this.outputMultiplierEnabled = outputMultiplierEnabled;
		}

		public Map<QIOResourceDescriptor, Long> allocate(Map<QIOResourceDescriptor, Long> stock,
				int operations) {
			return CloudworksRecipeBatch.allocateFor(inputs, stock, operations);
		}

		/**
		 * Scales every deterministic output by the batch size, ignoring scalableOutput flags;
		 * multiplyExact throws on overflow.
		 */
		public List<CloudworksResourceStack> outputs(int operations) {
			if (operations < 1) throw new IllegalArgumentException("Nonpositive batch");
			List<CloudworksResourceStack> result = new ArrayList<>(outputs.size());
			for (CloudworksResourceStack stack : outputs) {
				result.add(new CloudworksResourceStack(stack.descriptor(),
						Math.multiplyExact(stack.amount(), (long) operations)));
			}
			return result;
		}

		public int inputCount() { return inputs.size(); }
		public long inputAmount(int index) { return inputs.get(index).amount; }
		public Predicate<QIOResourceDescriptor> inputMatcher(int index) { return inputs.get(index).matches; }
		public String inputPort(int index) { return inputs.get(index).port; }

		public ResourceLocation inputCodec(int index) { return inputs.get(index).codec; }

		public ResourceLocation configurationCodec(int index) { return configuration.get(index).codec; }

		public int configurationCount() { return configuration.size(); }

		public Predicate<QIOResourceDescriptor> configurationMatcher(int index) {
			return configuration.get(index).matches;
		}

		public String configurationPort(int index) { return configuration.get(index).port; }

		public boolean matchesConfiguration(Map<QIOResourceDescriptor, Long> templates) {
			return CloudworksRecipeBatch.matchesConfiguration(configuration, templates);
		}

		/**
		 * Holds the amounts for a single operation, as produced by outputs(1) in freeze().
		 */
		public List<CloudworksResourceStack> outputTemplate() { return outputs; }

		public String outputPort(int index) { return outputPorts.get(index); }

		/**
		 * An output is scalable only when the recipe-wide multiplier is on and its own flag, set
		 * false by unscaledOutput(), is true.
		 */
		public boolean scalableOutput(int index) {
			return outputMultiplierEnabled && scalableOutputs.get(index);
		}

		public boolean outputMultiplierEnabled() { return outputMultiplierEnabled; }

		public List<ChanceOutput> chanceOutputTemplate() { return chanceOutputs; }

		public List<CloudworksResourceStack> choiceOutputTemplate() { return choiceOutputs; }

		public boolean sunlightRequired() { return sunlightRequired; }

		public long decayAmount() { return decayAmount; }

		public double extraEnergyPerTick() { return extraEnergyPerTick; }

		public double energyPerOperation() { return energyPerOperation; }
	}

	public CloudworksRecipeBatch output(ItemStack item) { return output(item, ""); }

	public CloudworksRecipeBatch output(ItemStack item, String portId) {
		// Empty stacks add nothing, so no port or scalable flag is appended either and the
		// parallel lists stay aligned.
		if (!item.func_190926_b()) addOutput(QIOResourceCodecs.item(item), item.func_190916_E(), portId);
		return this;
	}

	public CloudworksRecipeBatch output(GasStack gas) { return output(gas, ""); }

	public CloudworksRecipeBatch output(GasStack gas, String portId) {
		if (gas != null && gas.amount > 0) addOutput(QIOResourceCodecs.gas(gas), gas.amount, portId);
		return this;
	}

	public CloudworksRecipeBatch output(FluidStack fluid) { return output(fluid, ""); }

	public CloudworksRecipeBatch output(FluidStack fluid, String portId) {
		if (fluid != null && fluid.amount > 0) addOutput(QIOResourceCodecs.fluid(fluid), fluid.amount, portId);
		return this;
	}

	/**
	 * Appends one entry to each parallel list; unscaledOutput() depends on this being exactly one.
	 */
	private void addOutput(QIOResourceDescriptor descriptor, long amount, String portId) {
		outputs.add(new CloudworksResourceStack(descriptor, amount));
		outputPorts.add(portId == null ? "" : portId);
		scalableOutputs.add(true);
	}

	/**
	 * Same scaling as FrozenView.outputs(); with operations 1 it returns fresh copies of the
	 * stored amounts.
	 */
	public List<CloudworksResourceStack> outputs(int operations) {
		if (operations < 1) throw new IllegalArgumentException("Nonpositive batch");
		List<CloudworksResourceStack> result = new ArrayList<>();
		for (CloudworksResourceStack value : outputs) {
			result.add(new CloudworksResourceStack(value.descriptor(),
					Math.multiplyExact(value.amount(), (long) operations)));
		}
		return result;
	}

	/**
	 * Uses the live matchers, so inputs whose frozen matcher would be null can still be allocated
	 * here.
	 */
	public Map<QIOResourceDescriptor, Long> allocate(Map<QIOResourceDescriptor, Long> stock, int operations) {
		return allocateFor(inputs, stock, operations);
	}

	/** Captures every matcher; returns empty when any input or configuration matcher cannot be captured. */
	public Optional<FrozenView> freeze() {
		// Any input or configuration entry whose supplier yields null aborts the whole snapshot.
		List<Input> frozen = new ArrayList<>(inputs.size());
		for (Input input : inputs) {
			Predicate<QIOResourceDescriptor> matcher = input.frozenMatcher.get();
			if (matcher == null) return Optional.empty();
			// The rebuilt Input has no supplier or declaration; only amount, captured matcher,
			// port and codec survive.
			frozen.add(new Input(input.amount, matcher, null, input.port, input.codec));
		}
		List<Input> frozenConfiguration = new ArrayList<>(configuration.size());
		for (Input input : configuration) {
			Predicate<QIOResourceDescriptor> matcher = input.frozenMatcher.get();
			if (matcher == null) return Optional.empty();
			frozenConfiguration.add(new Input(input.amount, matcher, null, input.port, input.codec));
		}
		// Copies outputs at one operation's amounts so the view's list is independent of later
		// output() calls.
		List<CloudworksResourceStack> output = outputs(1);
		return Optional.of(new FrozenView(frozen, output, Collections.unmodifiableList(new ArrayList<>(chanceOutputs)),
				outputPorts, energyPerOperation, choiceOutputs, sunlightRequired, frozenConfiguration, decayAmount,
				extraEnergyPerTick, scalableOutputs, outputMultiplierEnabled));
	}

	public CloudworksRecipeSpec specification(String id, int duration) {
		// freeze() is run only as a check here; the spec is rebuilt from declarations, not from
		// the captured matchers.
		if (!freeze().isPresent()) {
			throw new IllegalArgumentException("Unfreezable recipe: " + id);
		}
		CloudworksRecipeSpec.Builder builder = CloudworksRecipeSpec.builder(id).duration(duration)
				.extraEnergyPerTick(extraEnergyPerTick).energyPerOperation(energyPerOperation);
		// Inputs added through the constructor overloads without a declaration throw here.
		for (Input input : inputs) builder.matcher(Objects.requireNonNull(input.declaration), input.amount, input.port);
		for (Input input : configuration) builder.configurationMatcher(Objects.requireNonNull(input.declaration), input.port);
		for (int index = 0; index < outputs.size(); index++) {
			CloudworksResourceStack output = outputs.get(index);
			// Scalable flags map per output onto output() or unscaledOutput() of the spec builder,
			// preserving port order by index.
			if (scalableOutputs.get(index)) {
				builder.output(output.descriptor(), output.amount(), outputPorts.get(index));
			} else {
				builder.unscaledOutput(output.descriptor(), output.amount(), outputPorts.get(index));
			}
		}
		for (ChanceOutput output : chanceOutputs) {
			builder.chanceOutput(output.descriptor(), output.amount(), output.chance(), output.port());
		}
		if (!choiceOutputs.isEmpty()) {
			List<QIOResourceDescriptor> choices = new ArrayList<>();
			for (CloudworksResourceStack output : choiceOutputs) choices.add(output.descriptor());
			// The pool's amount is taken from the first candidate, which holds because both pool
			// setters give all candidates one amount.
			builder.choiceOutput(choices, choiceOutputs.get(0).amount());
		}
		if (sunlightRequired) builder.requireSunlight();
		// The default of -1 keeps decay out of the spec; decay(0) still emits it.
		if (decayAmount >= 0) builder.decay(decayAmount);
		if (!outputMultiplierEnabled) builder.unscaledOutputs();
		if (secondaryGasInputs) builder.secondaryGasInputs();
		if (secondaryFluidInputs) builder.secondaryFluidInputs();
		// Either secondary flag pulls the current global randomized-consumption setting into the
		// spec at build time.
		if (secondaryGasInputs || secondaryFluidInputs) {
			builder.nativeSecondaryFuel(MekanismConfig.current().usage.randomizedConsumption.val());
		}
		return builder.build();
	}

	/** Adds an input, or a configuration requirement when template is set, from a declared matcher. */
	public CloudworksRecipeBatch matcher(CloudworksResourceMatcher matcher, long amount, String port,
			boolean template) {
		Input input = new Input(amount, matcher::matches, () -> matcher::matches, port, matcher.codec(), matcher);
		(template ? configuration : inputs).add(input);
		return this;
	}
}
