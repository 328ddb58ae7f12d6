/*
 * Runs the per-tick heat simulation for the thermal machines of one player runtime. produce()
 * creates heat from wood, lava, fusion fuel, fission fuel and sunlight, then moves energy between
 * fusion plasma and its casing. consumeAndGenerate() first runs link exchange, then turns casing
 * heat into electricity, coolant, steam or evaporation work, cools each machine toward 300 and
 * reports metrics. powered() adds resistive heat once the caller knows which power lines are
 * supplied. The produced, consumed and loss counters are zeroed only at the start of produce(), so
 * the metrics reported later cover everything added since that call.
 */
package mekanism.cloudworks.common.runtime;

import mekanism.cloudworks.api.environment.CloudworksGenerationPlan;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.common.service.CloudworksQuantities;

final class CloudworksRuntimeThermalSystem {
    private final CloudworksRuntimeProgram program;
    private final CloudworksRuntimeMachineStore machines;
    private final CloudworksRuntimeResourceStore stock;
    private final CloudworksRuntimeThermalStore thermal;
    private final CloudworksRuntimeLinkStore links;
    private final CloudworksRuntimeSimulation simulation;
    /**
     * Read once from the thermal store; when false every array below has length zero and each
     * entry point returns before touching them.
     */
    private final boolean present;
    /**
     * Scratch buffers indexed by machine, refilled by exchange() and handed to
     * CloudworksRuntimeThermalExchange on each call.
     */
    private final double[] temperature;
    private final double[] minimum;
    private final double[] maximum;
    private final double[] outgoing;
    private final double[] incoming;
    /**
     * Indexed by link rather than by machine, so it is sized from the link store.
     */
    private final double[] requested;
    /**
     * Per-tick heat accounting indexed by machine, passed to thermal.metrics at the end of each
     * cycle.
     */
    private final double[] produced;
    private final double[] consumed;
    private final double[] loss;

    CloudworksRuntimeThermalSystem(CloudworksPlayerRuntime runtime, CloudworksRuntimeProgram program, CloudworksRuntimeSimulation simulation) {
        this.program = program;
        this.simulation = simulation;
        this.machines = runtime.machines();
        this.stock = runtime.resources();
        this.thermal = runtime.thermal();
        this.links = runtime.links();
        this.present = thermal.present();
        // Sized by the total machine count rather than the thermal node count, so the machine
        // indices in program.thermalNodes can index these arrays directly.
        int thermalMachines = present ? machines.size() : 0;
        temperature = new double[thermalMachines];
        minimum = new double[thermalMachines];
        maximum = new double[thermalMachines];
        outgoing = new double[thermalMachines];
        incoming = new double[thermalMachines];
        produced = new double[thermalMachines];
        consumed = new double[thermalMachines];
        loss = new double[thermalMachines];
        requested = new double[present ? links.size() : 0];
    }

    void produce(int clock) {
        if (!present) {
            return;
        }
        // Only thermal nodes are reset, and they are the only indices the other methods write.
        for (int machine : program.thermalNodes) {
            produced[machine] = 0.0;
            consumed[machine] = 0.0;
            loss[machine] = 0.0;
        }
        for (int machine : program.thermalNodes) {
            CloudworksThermalPlan plan = program.thermalPlans[machine];
            // Inactive machines make no new heat here, but the plasma loop below has no active
            // check, so a fusion machine's plasma and casing keep equalising while it is inactive.
            if (plan == null || !machines.active(machine)) {
                continue;
            }
            switch (plan.kind) {
                // Resistive heaters get their heat in powered(); boilers gain heat in
                // consumeAndGenerate() through link exchange and coolant.
                case RESISTIVE -> { }
                case FUELWOOD -> burnWood(machine, plan);
                case HEAT_GENERATOR -> burnLava(machine, plan);
                case FUSION -> fusionFuel(machine, plan);
                case FISSION -> fissionFuel(machine, plan);
                case BOILER -> { }
                case EVAPORATION -> {
                    // Heat scales with the number of solar sources, the clock-dependent
                    // brightness, the casing heat capacity and the work rate.
                    double heat = plan.solarGain * program.thermalSolarCount[machine]
                            * CloudworksGenerationPlan.solarBrightness(clock)
                            * thermal.capacity(machine) * program.workRate;
                    addHeat(machine, heat);
                }
            }
        }
        // Equalise fusion plasma with the casing, limited by the transfer rate.
        for (int machine : program.thermalNodes) {
            CloudworksThermalPlan plan = program.thermalPlans[machine];
            if (plan == null || plan.kind != CloudworksThermalPlan.Kind.FUSION) {
                continue;
            }
            // Plasma capacity grows with the machine count, and plasma temperature is stored
            // plasma energy divided by that capacity.
            double capacity = plan.plasmaCapacity * machines.machineCount(machine);
            double plasmaTemperature = thermal.plasma(machine) / capacity;
            double delta = plasmaTemperature - thermal.temperature(machine);
            if (delta > 0.0) {
                // The second bound, delta / (1/cp + 1/cc), is the energy that makes two bodies of
                // capacities cp and cc reach the same temperature, so the move cannot overshoot.
                // For example, with both capacities at 1000 and a 100 gap, it is 50000, which
                // lowers the plasma by 50 and raises the casing by 50.
                double transfer = Math.min(delta * plan.transfer * machines.machineCount(machine) * program.workRate,
                        delta / (1.0 / capacity + 1.0 / thermal.capacity(machine)));
                thermal.setPlasma(machine, thermal.plasma(machine) - transfer);
                thermal.add(machine, transfer);
            } else if (delta < 0.0) {
                // In the reverse direction, heat is taken from the casing with 0.0 as the floor,
                // and only what take() actually returned is added to the plasma.
                double transfer = thermal.take(machine, Math.min(-delta * plan.transfer * machines.machineCount(machine)
                        * program.workRate, -delta / (1.0 / capacity + 1.0 / thermal.capacity(machine))), 0.0);
                thermal.setPlasma(machine, thermal.plasma(machine) + transfer);
            }
        }
    }

    /**
     * generation is indexed by power line; each converting machine adds its electrical output to
     * its own line's entry.
     */
    void consumeAndGenerate(double[] generation) {
        if (!present) {
            return;
        }
        // Exchange runs first, so every conversion below sees temperatures after heat has moved
        // along links.
        exchange();
        for (int machine : program.thermalNodes) {
            CloudworksThermalPlan plan = program.thermalPlans[machine];
            if (plan == null) {
                continue;
            }
            // Only active machines convert heat, but every node with a plan still dissipates and
            // reports metrics.
            if (machines.active(machine)) {
                switch (plan.kind) {
                    case RESISTIVE -> { }
                    case HEAT_GENERATOR -> {
                        double temp = thermal.temperature(machine);
                        // The draw is the excess over 300 times efficiency and units, at a
                        // conversion of 1 - 300/T. For example, at T = 600 with efficiency 2 and 3
                        // units, it requests 1800 heat and converts at 0.5, so at most 900 power
                        // before the processRate cap.
                        double heat = Math.max(0.0, temp - 300.0) * plan.efficiency * units(machine);
                        double eta = temp <= 300.0 ? 0.0 : 1.0 - 300.0 / temp;
                        generation[machines.line(machine)] += convert(machine, eta, heat);
                    }
                    case FUSION -> {
                        if (plan.cooled) {
                            // Coolant is processed before the electrical draw, so it takes its
                            // share of the heat first.
                            fusionCooling(machine, plan);
                        }
                        // The fusion draw falls as conduction rises and is converted at
                        // plan.efficiency.
                        double heat = Math.max(0.0, thermal.temperature(machine) - 300.0)
                                / plan.conduction * units(machine);
                        generation[machines.line(machine)] += convert(machine, plan.efficiency, heat);
                    }
                    case FISSION -> fissionCooling(machine, plan);
                    case BOILER -> boiler(machine, plan);
                    case EVAPORATION -> evaporation(machine, plan);
                    case FUELWOOD -> { }
                }
            }
            dissipate(machine, plan);
            thermal.metrics(machine, produced[machine], consumed[machine], loss[machine]);
        }
    }

    /**
     * powered is indexed by power line. Resistive heaters on a supplied line turn their configured
     * machine load times efficiency into heat. The others wait for power.
     */
    void powered(boolean[] powered) {
        if (!present) {
            return;
        }
        for (int machine : program.thermalNodes) {
            CloudworksThermalPlan plan = program.thermalPlans[machine];
            if (plan == null) {
                continue;
            }
            if (plan.kind == CloudworksThermalPlan.Kind.RESISTIVE && machines.active(machine)) {
                if (powered[machines.line(machine)]) {
                    double heat = program.machineLoad[machine] * plan.efficiency;
                    addHeat(machine, heat);
                    machines.setState(machine, CloudworksRuntimeMachineStore.RUNNING);
                } else {
                    machines.setState(machine, CloudworksRuntimeMachineStore.WAITING_POWER);
                }
                // Metrics are reported again so that resistive heat, added after
                // consumeAndGenerate(), is included.
                thermal.metrics(machine, produced[machine], consumed[machine], loss[machine]);
            }
        }
    }

    /**
     * Operation allowance for this tick, computed by CloudworksQuantities.operationLimit from the
     * machine count, the thread count and the work rate.
     */
    private long units(int machine) {
        return CloudworksQuantities.operationLimit(machines.machineCount(machine), program.threads[machine], program.workRate);
    }

    /**
     * Puts heat into the casing store and counts it as produced. Plasma heat in fusionFuel updates
     * produced directly instead, because it goes to the plasma rather than the casing.
     */
    private void addHeat(int machine, double heat) {
        thermal.add(machine, heat);
        produced[machine] = CloudworksRuntimeThermalStore.finite(produced[machine] + heat);
    }

    /**
     * Removes up to the requested heat with 300.0 as the floor argument and counts the removed
     * amount as consumed. Any part not turned into power is booked as loss. That includes power
     * clipped by the heat generator's processRate × units cap, so that clipped heat is still
     * removed.
     */
    private double convert(int machine, double efficiency, double requested) {
        double removed = thermal.take(machine, requested, 300.0);
        consumed[machine] += removed;
        double power = removed * efficiency;
        CloudworksThermalPlan plan = program.thermalPlans[machine];
        if (plan.kind == CloudworksThermalPlan.Kind.HEAT_GENERATOR) {
            power = Math.min(power, plan.processRate * units(machine));
        }
        loss[machine] += removed - power;
        if (removed > 0.0) {
            machines.setState(machine, CloudworksRuntimeMachineStore.GENERATING);
        }
        return CloudworksRuntimeThermalStore.finite(power);
    }

    /**
     * Keeps a fuel buffer measured in burn ticks and tops it up from the fuels in their listed
     * order until it covers units × rate. For example, with 100 requested, 30 buffered and a fuel
     * worth 50 ticks, ceil(70/50) = 2 items are taken; 100 is burned and 30 carries over to the
     * next tick.
     */
    private void burnWood(int machine, CloudworksThermalPlan plan) {
        CloudworksRuntimeHeatFuel heat = program.heat[machines.machineType(machine)];
        if (heat == null) {
            throw new IllegalStateException("Fuelwood inputs were not frozen");
        }
        double requested = units(machine) * (double) plan.rate;
        double fuel = thermal.fuel(machine);
        for (CloudworksRuntimeHeatFuel.Fuel candidate : heat.fuels) {
            if (fuel >= requested) {
                break;
            }
            long amount = Math.min(stock.available(machines.input(machine), candidate.resource),
                    (long) Math.ceil((requested - fuel) / candidate.burnTicks));
            if (candidate.container >= 0) {
                // Fuels that return a container are limited by the output room for those
                // containers, divided by the number returned per item.
                amount = Math.min(amount, outputRoom(machine, candidate.container) / candidate.containerCount);
            }
            if (amount <= 0) {
                continue;
            }
            stock.take(machines.input(machine), candidate.resource, amount);
            if (candidate.container >= 0) {
                // multiplyExact throws ArithmeticException on overflow instead of wrapping.
                stock.add(machines.output(machine), candidate.container, Math.multiplyExact(amount, candidate.containerCount));
            }
            fuel += amount * (double) candidate.burnTicks;
        }
        double burned = Math.min(fuel, requested);
        thermal.setFuel(machine, fuel - burned);
        addHeat(machine, burned * plan.heatPerUnit);
        machines.setState(machine, burned > 0.0 ? CloudworksRuntimeMachineStore.RUNNING : CloudworksRuntimeMachineStore.WAITING_FUEL);
    }

    /**
     * Each fuel candidate is first turned into the lava resource inside the input group, limited
     * by lava input room. The lava is then burned at heat.rate per operation.
     */
    private void burnLava(int machine, CloudworksThermalPlan plan) {
        CloudworksRuntimeHeatFuel heat = program.heat[machines.machineType(machine)];
        if (heat == null) {
            throw new IllegalStateException("Heat-generator inputs were not frozen");
        }
        int inputGroup = machines.input(machine);
        for (CloudworksRuntimeHeatFuel.Fuel candidate : heat.fuels) {
            // Candidates that yield no lava are skipped. This also keeps room / candidate.units
            // from dividing by zero.
            if (candidate.units <= 0) {
                continue;
            }
            // Room is read again for each candidate, because the previous candidate may have
            // filled it.
            long room = inputRoom(machine, heat.lava);
            long amount = Math.min(stock.available(inputGroup, candidate.resource), room / candidate.units);
            if (candidate.container >= 0) {
                amount = Math.min(amount, outputRoom(machine, candidate.container) / candidate.containerCount);
            }
            if (amount > 0) {
                stock.take(inputGroup, candidate.resource, amount);
                stock.add(inputGroup, heat.lava, Math.multiplyExact(amount, candidate.units));
                if (candidate.container >= 0) {
                    stock.add(machines.output(machine), candidate.container, Math.multiplyExact(amount, candidate.containerCount));
                }
            }
        }
        // For example, with 4 units, 250 lava and a rate of 100, two operations burn and 200 lava
        // is taken.
        long burned = Math.min(units(machine), stock.available(inputGroup, heat.lava) / heat.rate);
        stock.take(inputGroup, heat.lava, Math.multiplyExact(burned, heat.rate));
        // Environmental heat is added per unit even when no lava burns, so such a machine still
        // reports GENERATING.
        addHeat(machine, burned * plan.heatPerUnit + program.thermalEnvironmentHeat[machine] * units(machine));
        machines.setState(machine, burned > 0 || program.thermalEnvironmentHeat[machine] > 0.0
                ? CloudworksRuntimeMachineStore.GENERATING : CloudworksRuntimeMachineStore.WAITING_HEAT);
    }

    private void fusionFuel(int machine, CloudworksThermalPlan plan) {
        boolean hasFuel = false;
        for (CloudworksRuntimeRecipe fuel : program.fuels[machines.machineType(machine)]) {
            // Probes every fuel recipe for at least one operation's worth of gas ingredients.
            hasFuel |= gasFuelCount(machine, fuel, 1L) > 0;
        }
        if (!hasFuel) {
            thermal.setBurning(machine, false);
            machines.setState(machine, CloudworksRuntimeMachineStore.WAITING_FUEL);
            return;
        }
        double capacity = plan.plasmaCapacity * machines.machineCount(machine);
        double temperature = thermal.plasma(machine) / capacity;
        // Ignition draws power to lift the plasma just above the burn threshold.
        if (!thermal.burning(machine)) {
            // Energy needed to bring the plasma to one degree above the burn threshold. It is
            // drawn from the machine's power line and counted as produced.
            double ignition = Math.max(0.0, (plan.threshold + 1.0) * capacity - thermal.plasma(machine));
            if (ignition > 0.0) {
                if (!simulation.drawThermalPower(machines.line(machine), ignition)) {
                    machines.setState(machine, CloudworksRuntimeMachineStore.WAITING_POWER);
                    return;
                }
                thermal.setPlasma(machine, thermal.plasma(machine) + ignition);
                produced[machine] += ignition;
            }
            thermal.setBurning(machine, true);
        }
        // temperature was read before ignition, while the second term reads the plasma again.
        // After a successful ignition the plasma sits above the threshold, so this exit applies
        // only to a machine that was already burning and has cooled below it.
        if (temperature < plan.threshold && thermal.plasma(machine) / capacity < plan.threshold) {
            thermal.setBurning(machine, false);
            machines.setState(machine, CloudworksRuntimeMachineStore.WAITING_HEAT);
            return;
        }
        // Fuel recipes are used in order until the units allowance is spent. Every gas unit
        // consumed adds heatPerUnit of plasma energy.
        long remaining = units(machine);
        long consumed = 0;
        for (CloudworksRuntimeRecipe fuel : program.fuels[machines.machineType(machine)]) {
            int count = gasFuelCount(machine, fuel, remaining);
            if (count > 0) {
                for (int index = 0; index < fuel.demands.length; index++) {
                    if (!gasIngredient(fuel, index)) {
                        continue;
                    }
                    long units = Math.multiplyExact(fuel.demands[index], (long) count);
                    consumeMatching(machine, fuel.matches[index], units);
                    consumed = Math.addExact(consumed, units);
                }
                remaining -= count;
                if (remaining == 0) {
                    break;
                }
            }
        }
        double heat = consumed * plan.heatPerUnit;
        thermal.setPlasma(machine, thermal.plasma(machine) + heat);
        produced[machine] += heat;
        if (consumed == 0) {
            thermal.setBurning(machine, false);
        }
        machines.setState(machine, consumed > 0 ? CloudworksRuntimeMachineStore.GENERATING : CloudworksRuntimeMachineStore.WAITING_FUEL);
    }

    /**
     * Number of operations the gas ingredients can supply: the minimum of available / demand over
     * the gas slots, capped by remaining and Integer.MAX_VALUE. For example, with demands 2 and 3,
     * 10 and 9 available and 8 remaining, it returns min(8, 5, 3) = 3. A recipe with no gas slot
     * returns 0.
     */
    private int gasFuelCount(int machine, CloudworksRuntimeRecipe fuel, long remaining) {
        long fuelCount = remaining;
        boolean gasInput = false;
        for (int index = 0; index < fuel.demands.length; index++) {
            if (!gasIngredient(fuel, index)) {
                continue;
            }
            gasInput = true;
            fuelCount = Math.min(fuelCount, available(machine, fuel.matches[index]) / fuel.demands[index]);
        }
        return gasInput ? (int) Math.min(Integer.MAX_VALUE, fuelCount) : 0;
    }

    private boolean gasIngredient(CloudworksRuntimeRecipe fuel, int index) {
        return fuel.gasInputs[index];
    }

    /**
     * Uses the first recipe's ingredient slot 0 and output slot 0 one to one. Credit builds by
     * units / rate each tick; with 1 unit and a rate of 4, one item is processed every fourth
     * tick.
     */
    private void fissionFuel(int machine, CloudworksThermalPlan plan) {
        CloudworksRuntimeRecipe fuel = first(machine);
        if (fuel == null) {
            machines.setState(machine, CloudworksRuntimeMachineStore.NO_RECIPE);
            return;
        }
        double credit = thermal.credit(machine) + units(machine) / (double) plan.rate;
        long amount = Math.min((long) credit, available(machine, fuel.matches[0]));
        amount = Math.min(amount, outputRoom(machine, fuel.outputIds[0]));
        if (amount > 0) {
            consumeMatching(machine, fuel.matches[0], amount);
            stock.add(machines.output(machine), fuel.outputIds[0], amount);
            addHeat(machine, amount * plan.heatPerUnit);
            credit -= amount;
        }
        // Capping the credit at the units allowance stops idle ticks from banking an unbounded
        // burst.
        thermal.setCredit(machine, Math.min(credit, units(machine)));
        machines.setState(machine, amount > 0 ? CloudworksRuntimeMachineStore.RUNNING
                : outputRoom(machine, fuel.outputIds[0]) == 0 ? CloudworksRuntimeMachineStore.WAITING_OUTPUT
                : CloudworksRuntimeMachineStore.WAITING_FUEL);
    }

    /**
     * Returns the first recipe of the machine's type, or null when the type has none.
     */
    private CloudworksRuntimeRecipe first(int machine) {
        CloudworksRuntimeRecipe[] recipes = program.recipes[machines.machineType(machine)];
        return recipes.length == 0 ? null : recipes[0];
    }

    /**
     * Coolant uses recipe slot 1. Only heat above threshold × capacity is usable, scaled by
     * processRate × workRate up to a factor of 1. Each operation costs processHeat.
     */
    private void fissionCooling(int machine, CloudworksThermalPlan plan) {
        CloudworksRuntimeRecipe recipe = first(machine);
        if (recipe == null) {
            machines.setState(machine, CloudworksRuntimeMachineStore.NO_RECIPE);
            return;
        }
        double available = Math.max(0.0, thermal.heat(machine) - plan.threshold * thermal.capacity(machine))
                * Math.min(1.0, plan.processRate * program.workRate);
        long limit = (long) Math.min(Long.MAX_VALUE, available / plan.processHeat);
        limit = Math.min(limit, Math.min(available(machine, recipe.matches[1]), outputRoom(machine, recipe.outputIds[1])));
        if (limit > 0) {
            double removed = thermal.take(machine, limit * plan.processHeat, plan.threshold);
            // The count is recomputed from the heat actually removed. The 1e-9 keeps a result such
            // as 2.9999999999 operations from flooring to 2.
            limit = Math.min(limit, (long) Math.floor(removed / plan.processHeat + 1.0e-9));
            consumeMatching(machine, recipe.matches[1], limit);
            stock.add(machines.output(machine), recipe.outputIds[1], limit);
            consumed[machine] += limit * plan.processHeat;
        }
    }

    /**
     * First stage: coolant in slot 1 is converted and its coolantHeat warms the boiler. Second
     * stage: heat above the threshold converts slot 0, limited by transfer capacity and by a rate
     * credit.
     */
    private void boiler(int machine, CloudworksThermalPlan plan) {
        CloudworksRuntimeRecipe recipe = first(machine);
        if (recipe == null) {
            machines.setState(machine, CloudworksRuntimeMachineStore.NO_RECIPE);
            return;
        }
        long steam = Math.min(available(machine, recipe.matches[1]), outputRoom(machine, recipe.outputIds[1]));
        // Scales available coolant by min(1, coolantEfficiency × workRate) and by a factor that
        // drops to zero at 100000. For example, 1000 available at 0.5 and T = 20000 gives
        // round(1000 × 0.5 × 0.8) = 400.
        steam = Math.min(steam, Math.round(steam * Math.min(1.0, plan.coolantEfficiency * program.workRate)
                * Math.max(0.0, 1.0 - thermal.temperature(machine) / 100_000.0)));
        if (steam > 0) {
            consumeMatching(machine, recipe.matches[1], steam);
            stock.add(machines.output(machine), recipe.outputIds[1], steam);
            addHeat(machine, steam * plan.coolantHeat);
        }
        double available = Math.max(0.0, thermal.heat(machine) - plan.threshold * thermal.capacity(machine));
        available = Math.min(available * plan.processRate, plan.transfer * machines.machineCount(machine) * program.workRate);
        long limit = (long) Math.min(Long.MAX_VALUE, available / plan.processHeat);
        // Expected operations per tick from the rate, the units and the base ticks. The divisor is
        // at least 1, so a base of zero does not divide by zero.
        double expected = (double) plan.rate * units(machine) / Math.max(1, program.baseTicks[machine]);
        double value = thermal.credit(machine) + expected;
        limit = Math.min(limit, (long) value);
        long count = Math.min(limit, Math.min(available(machine, recipe.matches[0]), outputRoom(machine, recipe.outputIds[0])));
        if (count > 0) {
            double removed = thermal.take(machine, count * plan.processHeat, plan.threshold);
            count = Math.min(count, (long) Math.floor(removed / plan.processHeat + 1.0e-9));
            consumeMatching(machine, recipe.matches[0], count);
            stock.add(machines.output(machine), recipe.outputIds[0], count);
            consumed[machine] += count * plan.processHeat;
        }
        // The leftover credit is capped at max(1, expected), so a fraction below one operation can
        // still build up between ticks.
        thermal.setCredit(machine, Math.min(value - count, Math.max(1.0, expected)));
        machines.setState(machine, count > 0 ? CloudworksRuntimeMachineStore.RUNNING
                : limit == 0 ? CloudworksRuntimeMachineStore.WAITING_HEAT
                : outputRoom(machine, recipe.outputIds[0]) == 0 ? CloudworksRuntimeMachineStore.WAITING_OUTPUT
                : CloudworksRuntimeMachineStore.WAITING_INPUT);
    }

    private void evaporation(int machine, CloudworksThermalPlan plan) {
        // Above maxTemperature, extra heat does not speed up evaporation.
        double temp = Math.min(plan.maxTemperature, thermal.temperature(machine));
        double rate = Math.max(0.0, temp - 300.0) * plan.processRate;
        double expected = rate * units(machine) / Math.max(1, program.baseTicks[machine]);
        // The credit is capped at Integer.MAX_VALUE before the int cast below.
        double value = Math.min(Integer.MAX_VALUE, thermal.credit(machine) + expected);
        int operations = (int) value;
        boolean worked = false;
        if (operations > 0) {
            // Recipes are tried in order through the simulation, and the first one that completes
            // any operation ends the loop.
            for (CloudworksRuntimeRecipe recipe : program.recipes[machines.machineType(machine)]) {
                int maximum = operations;
                int done = simulation.thermalRecipe(machine, recipe, maximum);
                if (done > 0) {
                    value -= done;
                    worked = true;
                    break;
                }
            }
        }
        thermal.setCredit(machine, Math.min(value, Math.max(1.0, expected)));
        // Status precedence: work done, then no usable heat, then empty input, and otherwise
        // blocked output.
        machines.setState(machine, worked ? CloudworksRuntimeMachineStore.RUNNING
                : rate <= 0.0 ? CloudworksRuntimeMachineStore.WAITING_HEAT
                : stock.total(machines.input(machine)) == 0 ? CloudworksRuntimeMachineStore.WAITING_INPUT
                : CloudworksRuntimeMachineStore.WAITING_OUTPUT);
    }

    /**
     * Coolant here comes from the non-gas ingredients of fuel recipes. The heat budget is the
     * excess over 300 × processRate × units, capped by casing heat above 300 × capacity.
     */
    private void fusionCooling(int machine, CloudworksThermalPlan plan) {
        double available = Math.max(0.0, thermal.temperature(machine) - 300.0) * plan.processRate * units(machine);
        available = Math.min(available, Math.max(0.0, thermal.heat(machine) - 300.0 * thermal.capacity(machine)));
        long limit = (long) Math.min(Long.MAX_VALUE, available / plan.processHeat);
        for (CloudworksRuntimeRecipe recipe : program.fuels[machines.machineType(machine)]) {
            if (recipe.outputIds.length == 0) {
                continue;
            }
            for (int index = 0; index < recipe.matches.length; index++) {
                if (gasIngredient(recipe, index)) {
                    continue;
                }
                // Integer division gives the output produced per consumed unit; slots where the
                // output is smaller than the demand give 0 and are skipped.
                long ratio = recipe.outputAmounts[0] / recipe.demands[index];
                if (ratio <= 0) {
                    continue;
                }
                long operations = Math.min(limit, Math.min(available(machine, recipe.matches[index]), outputRoom(machine, recipe.outputIds[0]) / ratio));
                if (operations > 0) {
                    thermal.take(machine, operations * plan.processHeat, 300.0);
                    consumeMatching(machine, recipe.matches[index], operations);
                    stock.add(machines.output(machine), recipe.outputIds[0], Math.multiplyExact(operations, ratio));
                    consumed[machine] += operations * plan.processHeat;
                    // Returns after the first ingredient that does any work, so at most one
                    // coolant conversion happens per tick.
                    return;
                }
            }
        }
    }

    /**
     * Total stock over all interchangeable ids in the machine's input group, summed with
     * CloudworksQuantities.addLimit.
     */
    private long available(int machine, int[] ids) {
        long total = 0;
        for (int id : ids) {
            total = CloudworksQuantities.addLimit(total, stock.available(machines.input(machine), id));
        }
        return total;
    }

    /**
     * Takes from the ids in order until the amount is met. Callers size amount from available()
     * first, so a shortfall means stock changed in between, and it throws.
     */
    private void consumeMatching(int machine, int[] ids, long amount) {
        for (int id : ids) {
            long taken = Math.min(amount, stock.available(machines.input(machine), id));
            stock.take(machines.input(machine), id, taken);
            amount -= taken;
            if (amount == 0) {
                return;
            }
        }
        if (amount != 0) {
            throw new IllegalStateException("Thermal resource allocation changed");
        }
    }

    /**
     * Free output space for id: the smaller of the per-resource cap left and the free space summed
     * over the output ports that accept id. Port fill is read from group totals at codecCount +
     * port. For example, 2 machines with a port capacity of 500 holding 300 leave 700.
     */
    private long outputRoom(int machine, int id) {
        int canonical = program.resourceCodec[id];
        CloudworksRuntimeProgram.MachineType type = program.types[machines.machineType(machine)];
        long resourceMaximum = CloudworksQuantities.multiplyLimit(type.outputCapacity[canonical], machines.machineCount(machine));
        long portMaximum = 0;
        for (int port = 0; port < type.portNames.length; port++) {
            if (type.input[port] || !type.accepted[port][id]) {
                continue;
            }
            long portLimit = CloudworksQuantities.multiplyLimit(type.portCapacity[port], machines.machineCount(machine));
            long portStored = stock.groupTotal(machines.output(machine), program.codecCount + port);
            portMaximum = CloudworksQuantities.addLimit(portMaximum, Math.max(0, portLimit - portStored));
        }
        return Math.max(0, Math.min(portMaximum, resourceMaximum - stock.groupTotal(machines.output(machine), canonical)));
    }

    /**
     * Input room counts only the per-resource capacity times the machine count, minus what is
     * stored under the canonical id; ports are not considered.
     */
    private long inputRoom(int machine, int id) {
        int canonical = program.resourceCodec[id];
        long limit = CloudworksQuantities.multiplyLimit(program.types[machines.machineType(machine)].inputCapacity[canonical], machines.machineCount(machine));
        return Math.max(0, limit - stock.groupTotal(machines.input(machine), canonical));
    }

    /**
     * Seeds temperature, minimum and maximum with the current temperature and zeroes the flow
     * buffers before the shared exchange routine fills them.
     */
    private void exchange() {
        for (int machine : program.thermalNodes) {
            temperature[machine] = minimum[machine] = maximum[machine] = thermal.temperature(machine);
            outgoing[machine] = incoming[machine] = 0.0;
        }
        CloudworksRuntimeThermalExchange.exchange(thermal, program.thermalPlans, links, program.thermalLinks,
                program.workRate, temperature, minimum, maximum, outgoing, incoming, requested);
    }

    // Moves the machine's temperature towards the 300 K ambient.
    private void dissipate(int machine, CloudworksThermalPlan plan) {
        // Evaporation machines lose heat in proportion to sqrt(T - 300) × dissipation. Others lose
        // heat in a straight line over 10000 + conduction + insulation. For example, at T = 400
        // with capacity 100, both terms zero and workRate 1, one unit is lost.
        double temp = thermal.temperature(machine);
        if (temp > 300.0) {
            double heat = plan.kind == CloudworksThermalPlan.Kind.EVAPORATION
                    ? program.thermalDissipation[machine] * Math.sqrt(temp - 300.0)
                    * thermal.capacity(machine) * program.workRate
                    : (temp - 300.0) * thermal.capacity(machine)
                    / (10000.0 + plan.conduction + plan.insulation)
                    * program.workRate;
            loss[machine] += thermal.take(machine, heat, 300.0);
        } else if (temp < 300.0) {
            double heat = (300.0 - temp) * thermal.capacity(machine)
                    / (10000.0 + plan.conduction + plan.insulation) * program.workRate;
            // Warming below ambient is capped at the deficit times capacity, the amount that
            // brings the temperature up to exactly 300.
            heat = Math.min(heat, (300.0 - temp) * thermal.capacity(machine));
            thermal.add(machine, heat);
            produced[machine] += heat;
        }
    }
}
