// Stand-in for Mekanism's mekanism.client.gui.qio.QIOResourceSelection (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.qio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import mekanism.api.qio.client.QIOResourceSelectionAdapterRegistry;
import mekanism.api.qio.resource.QIOResourceCodec;
import mekanism.api.qio.resource.QIOResourceCodecRegistry;
import mekanism.api.qio.resource.QIOResourceDescriptor;

import net.minecraft.item.ItemStack;

/** Turns what the player points at (a carried stack, a recipe-viewer ingredient) into QIO resource descriptors. */
public final class QIOResourceSelection {

    private QIOResourceSelection() {
    }

    /** The carried stack; an empty hand resolves to nothing. */
    public static Resolution fromCarried(@Nullable ItemStack carried, int button) {
        if (carried == null || carried.func_190926_b()) {
            return Resolution.NONE;
        }
        return fromIngredient(carried);
    }

    /**
     * A descriptor resolves to itself; anything else goes through the registered selection adapters and,
     * failing those, through every registered codec whose value class matches.
     */
    public static Resolution fromIngredient(@Nullable Object ingredient) {
        if (ingredient == null) {
            return Resolution.NONE;
        }
        if (ingredient instanceof QIOResourceDescriptor) {
            return new Resolution(Collections.singletonList((QIOResourceDescriptor) ingredient));
        }
        if (ingredient instanceof ItemStack && ((ItemStack) ingredient).func_190926_b()) {
            return Resolution.NONE;
        }
        Set<QIOResourceDescriptor> found = new LinkedHashSet<>(QIOResourceSelectionAdapterRegistry.INSTANCE.getIngredientCandidates(ingredient));
        if (found.isEmpty()) {
            for (QIOResourceCodec<?> codec : QIOResourceCodecRegistry.INSTANCE.getCodecs().values()) {
                QIOResourceDescriptor descriptor = describe(codec, ingredient);
                if (descriptor != null) {
                    found.add(descriptor);
                }
            }
        }
        return new Resolution(new ArrayList<>(found));
    }

    @Nullable
    private static <T> QIOResourceDescriptor describe(QIOResourceCodec<T> codec, Object ingredient) {
        if (!codec.getValueClass().isInstance(ingredient)) {
            return null;
        }
        try {
            return QIOResourceDescriptor.of(codec, codec.getValueClass().cast(ingredient));
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    /** The descriptors an ingredient stands for; unique when there is exactly one. */
    public static final class Resolution {

        public static final Resolution NONE = new Resolution(Collections.emptyList());

        private final List<QIOResourceDescriptor> candidates;

        public Resolution(List<QIOResourceDescriptor> candidates) {
            this.candidates = Collections.unmodifiableList(new ArrayList<>(candidates));
        }

        public boolean isUnique() {
            return candidates.size() == 1;
        }

        public boolean isEmpty() {
            return candidates.isEmpty();
        }

        @Nullable
        public QIOResourceDescriptor getDescriptor() {
            return candidates.isEmpty() ? null : candidates.get(0);
        }

        public List<QIOResourceDescriptor> getCandidates() {
            return candidates;
        }
    }
}
