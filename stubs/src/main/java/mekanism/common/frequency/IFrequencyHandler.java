// Stand-in for Mekanism 1.12.2's mekanism.common.frequency.IFrequencyHandler (outside code, served by no registry): only what the mod calls.
package mekanism.common.frequency;

import java.util.List;

import mekanism.common.tile.component.TileComponentFrequency;

/** A tile that can be tuned to frequencies. */
public interface IFrequencyHandler {
    TileComponentFrequency getFrequencyComponent();

    default Frequency getFrequency(FrequencyType<?> type) {
        return getFrequencyComponent().getFrequency(type);
    }

    default <F extends Frequency> List<F> getPublicCache(FrequencyType<F> type) {
        return getFrequencyComponent().getPublicCache(type);
    }

    default <F extends Frequency> List<F> getTrustedCache(FrequencyType<F> type) {
        return getFrequencyComponent().getTrustedCache(type);
    }

    default <F extends Frequency> List<F> getPrivateCache(FrequencyType<F> type) {
        return getFrequencyComponent().getPrivateCache(type);
    }
}
