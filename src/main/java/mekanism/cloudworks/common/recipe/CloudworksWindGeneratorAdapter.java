/*
 * Turns a height-dependent wind output into a frozen generation plan. freeze passes the context's
 * simulated height to generation, which adds rotorOffset, clamps the result into
 * minHeight..maxHeight and interpolates linearly from minimum to maximum for each operation.
 * heightLimit and effectiveHeight apply the same offset and bounds for callers that size or report
 * a height.
 */
package mekanism.cloudworks.common.recipe;

import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.api.environment.CloudworksGenerationPlan;
import mekanism.cloudworks.api.machine.CloudworksEnergyGenerator;
import mekanism.cloudworks.api.module.CloudworksMachineContext;

/** Freezes a wind generation plan interpolated between minimum and maximum by simulated height. */
public final class CloudworksWindGeneratorAdapter implements CloudworksEnergyGenerator {
  private final double minimum;
  private final double maximum;
  private final int minHeight;
  private final int maxHeight;
  private final int rotorOffset;

  public CloudworksWindGeneratorAdapter(final double minimum, final double maximum,
      final int minHeight, final int maxHeight, final int rotorOffset) {
    this.minimum = minimum;
    this.maximum = maximum;
    this.minHeight = minHeight;
    this.maxHeight = maxHeight;
    this.rotorOffset = rotorOffset;
  }

  /**
   * Returns 0 for no operations, a non-positive or non-finite minimum, a non-finite maximum or an
   * empty height range. Example: minimum 10, maximum 40, heights 0..100, simulated height 40 and
   * offset 10 give height 50 and ratio 0.5, so 25 per operation and 50 for two operations.
   */
  private double generation(final int operations, final CloudworksGenerationContext context) {
    if (operations <= 0 || minimum <= 0D || !Double.isFinite(minimum)
        || !Double.isFinite(maximum) || maxHeight <= minHeight) {
      return 0D;
    }
    // The long casts keep the sum and the range width from overflowing int before they are clamped
    // or divided.
    final double height = Math.min(maxHeight,
        Math.max(minHeight, (long) context.simulatedHeight() + rotorOffset));
    final double ratio = (height - minHeight) / ((long) maxHeight - minHeight);
    final double generation = ((1D - ratio) * minimum + ratio * maximum) * operations;
    return Double.isFinite(generation) ? Math.max(0D, generation) : 0D;
  }

  public int heightLimit() {
    // The installed height at which the offset reaches maxHeight, kept within 0..256.
    return (int) Math.max(0L, Math.min(256L, (long) maxHeight - rotorOffset));
  }

  public int effectiveHeight(final int installed) {
    return (int) Math.min(maxHeight,
        Math.max(minHeight, (long) Math.max(0, installed) + rotorOffset));
  }

  @Override
  public CloudworksGenerationPlan freeze(final CloudworksMachineContext node, final int operations,
      final CloudworksGenerationContext context) {
    return CloudworksGenerationPlan.wind(generation(operations, context));
  }
}
