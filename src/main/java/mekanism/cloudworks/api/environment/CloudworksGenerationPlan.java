/*
 * Holds one precomputed generation value together with its source kind, the fraction that is
 * electricity, up to 64 resource outputs and an active time window. The factories create the base
 * plan, and the with and during methods return modified copies; every copy passes through the
 * validating constructor again. Callers supply a clock tick to active, generation or
 * solarBrightness. generation returns zero outside the window, the flat peak for non-solar
 * sources, and the peak scaled by the day curve for solar ones.
 */
package mekanism.cloudworks.api.environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.api.qio.resource.QIOResourceDescriptor;

/**
 * Frozen generation value computed by the source contributor.
 *
 * <p>This object holds no environment state; callers pass the clock tick and context in.</p>
 */
public final class CloudworksGenerationPlan {

    public enum Source {
        CONSTANT,
        SOLAR,
        WIND,
        HEAT,
        UNSUPPORTED,
    }

    /**
     * Shared instances: constant(0.0) and unsupported() return these instead of creating new
     * plans.
     */
    private static final CloudworksGenerationPlan ZERO = new CloudworksGenerationPlan(0.0, Source.CONSTANT);
    private static final CloudworksGenerationPlan UNSUPPORTED = new CloudworksGenerationPlan(0.0, Source.UNSUPPORTED);

    private final double peak;
    private final Source source;
    private final double electricityFraction;
    private final List<ResourceOutput> resourceOutputs;
    private final int startTick;
    private final int endTick;

    private CloudworksGenerationPlan(double peak, Source source) {
        // A base plan is fully electric, has no resource outputs and has a window of 0..24000,
        // which active treats as always on.
        this(peak, source, 1.0, Collections.<ResourceOutput>emptyList(), 0, 24000);
    }

    private CloudworksGenerationPlan(
            double peak,
            Source source,
            double electricityFraction,
            List<ResourceOutput> outputs,
            int startTick,
            int endTick
    ) {
        // Rejects NaN, infinities and negative values, so every factory throws for such amounts.
        if (!Double.isFinite(peak) || peak < 0.0) {
            throw new IllegalArgumentException("Invalid frozen generation");
        }
        this.peak = peak;
        this.source = source;
        if (!Double.isFinite(electricityFraction) || electricityFraction < 0.0 || electricityFraction > 1.0) {
            throw new IllegalArgumentException("Invalid electric generation fraction");
        }
        this.electricityFraction = electricityFraction;
        // Copied and then wrapped, so the caller's list cannot change this plan later.
        this.resourceOutputs = Collections.unmodifiableList(new ArrayList<>(outputs));
        this.startTick = startTick;
        this.endTick = endTick;
    }

    public static CloudworksGenerationPlan constant(double amount) {
        return amount == 0.0 ? ZERO : new CloudworksGenerationPlan(amount, Source.CONSTANT);
    }

    public static CloudworksGenerationPlan unsupported() {
        return UNSUPPORTED;
    }

    public static CloudworksGenerationPlan solar(double peak) {
        return new CloudworksGenerationPlan(peak, Source.SOLAR);
    }

    public static CloudworksGenerationPlan wind(double amount) {
        return new CloudworksGenerationPlan(amount, Source.WIND);
    }

    public static CloudworksGenerationPlan heat(double amount) {
        return new CloudworksGenerationPlan(amount, Source.HEAT);
    }

    public Source source() {
        return source;
    }

    public double peak() {
        return peak;
    }

    public double electricityFraction() {
        return electricityFraction;
    }

    public List<ResourceOutput> resourceOutputs() {
        return resourceOutputs;
    }

    public CloudworksGenerationPlan withElectricityFraction(double fraction) {
        return new CloudworksGenerationPlan(peak, source, fraction, resourceOutputs, startTick, endTick);
    }

    public CloudworksGenerationPlan withResourceOutput(QIOResourceDescriptor resource, double unitsPerEnergy) {
        return withResourceOutput(resource, unitsPerEnergy, "");
    }

    public CloudworksGenerationPlan withResourceOutput(QIOResourceDescriptor resource, double unitsPerEnergy, String port) {
        // At most 64 outputs are allowed, so adding a 65th throws. A resource equal to one already
        // listed also throws, so each resource appears only once.
        if (resourceOutputs.size() >= 64) {
            throw new IllegalArgumentException("Too many generation outputs");
        }
        for (ResourceOutput output : resourceOutputs) {
            if (output.resource.equals(resource)) {
                throw new IllegalArgumentException("Duplicate generation resource");
            }
        }
        List<ResourceOutput> next = new ArrayList<>(resourceOutputs);
        next.add(new ResourceOutput(resource, unitsPerEnergy, port));
        return new CloudworksGenerationPlan(peak, source, electricityFraction, next, startTick, endTick);
    }

    public CloudworksGenerationPlan during(int startTick, int endTick) {
        // The start must be in 0..23999, the end in 0..24000, and the two must differ. A start
        // after the end is allowed and means the window wraps past the end of the day.
        if (startTick < 0 || startTick >= 24000 || endTick < 0 || endTick > 24000 || startTick == endTick) {
            throw new IllegalArgumentException("Invalid generation time window");
        }
        return new CloudworksGenerationPlan(peak, source, electricityFraction, resourceOutputs, startTick, endTick);
    }

    public boolean active(int clockTick) {
        // Clock ticks run from 1 to 24000, so tick 1 becomes window position 0. For example,
        // during(22000, 2000) wraps, so positions 22000..23999 and 0..1999 are active;
        // during(6000, 18000) covers only 6000..17999.
        int tick = Math.floorMod(clockTick - 1, 24000);
        return startTick < endTick ? tick >= startTick && tick < endTick : tick >= startTick || tick < endTick;
    }

    public static final class ResourceOutput {

        private final QIOResourceDescriptor resource;
        private final double unitsPerEnergy;
        private final String port;

        private ResourceOutput(QIOResourceDescriptor resource, double unitsPerEnergy, String port) {
            // Needs a resolved resource and a positive, finite rate. A null port is stored as an
            // empty string, and a port longer than 128 characters throws.
            if (resource == null || !resource.isResolved() || !Double.isFinite(unitsPerEnergy) || unitsPerEnergy <= 0) {
                throw new IllegalArgumentException("Invalid generation resource output");
            }
            this.resource = resource;
            this.unitsPerEnergy = unitsPerEnergy;
            this.port = port == null ? "" : port;
            if (this.port.length() > 128) {
                throw new IllegalArgumentException("Generation output port is too long");
            }
        }

        public QIOResourceDescriptor resource() {
            return resource;
        }

        public double unitsPerEnergy() {
            return unitsPerEnergy;
        }

        public String port() {
            return port;
        }
    }

    public double generation(int clockTick) {
        if (!active(clockTick)) {
            return 0;
        }
        if (source != Source.SOLAR) {
            return peak;
        }
        // For example, a peak of 100 at tick 12900 gives 100 * 0.5 = 50.
        return peak * solarBrightness(clockTick);
    }

    public static double solarBrightness(int clockTick) {
        int tick = Math.floorMod(clockTick - 1, 24_000) + 1;
        double brightness;
        // Brightness is full from tick 1 to 12000. It then falls linearly over 1800 ticks (tick
        // 12900 gives 0.5), is zero from 13801 to 22200, and rises linearly back to 1 at tick
        // 24000 (tick 23100 gives 0.5).
        if (tick <= 12_000) {
            brightness = 1;
        } else if (tick <= 13_800) {
            brightness = 1 - (tick - 12_000D) / 1_800D;
        } else if (tick <= 22_200) {
            brightness = 0;
        } else {
            brightness = (tick - 22_200D) / 1_800D;
        }
        return Math.max(0, Math.min(1, brightness));
    }

    public static boolean sunlightBlocked(
            int clockTick,
            CloudworksGenerationContext environment
    ) {
        // True at night, and also whenever rain or thunder is among the context's environment
        // types, whatever the brightness is.
        return solarBrightness(clockTick) <= 0 || environment.rainEnvironment()
                || environment.thunderEnvironment();
    }
}
