// Stand-in for Mekanism 1.12.2's mekanism.api.qio.resource.QIOResourceCodecs (outside code, served by no registry): only what the mod calls.
package mekanism.api.qio.resource;

import mekanism.api.gas.Gas;
import mekanism.api.gas.GasRegistry;
import mekanism.api.gas.GasStack;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/** The built-in item, fluid and gas codecs, and shortcuts that build descriptors with them. */
public final class QIOResourceCodecs {
    public static final ResourceLocation ITEM_STACK_ID = new ResourceLocation("mekanism", "item_stack");
    public static final ResourceLocation FLUID_STACK_ID = new ResourceLocation("mekanism", "fluid_stack");
    public static final ResourceLocation GAS_STACK_ID = new ResourceLocation("mekanism", "gas_stack");

    public static final QIOResourceCodec<ItemStack> ITEM_STACK = new ItemCodec();
    public static final QIOResourceCodec<FluidStack> FLUID_STACK = new FluidCodec();
    public static final QIOResourceCodec<GasStack> GAS_STACK = new GasCodec();

    private QIOResourceCodecs() {
    }

    public static QIOResourceDescriptor item(ItemStack stack) {
        return QIOResourceDescriptor.of(ITEM_STACK, stack);
    }

    public static QIOResourceDescriptor item(Item item) {
        return item(new ItemStack(item));
    }

    public static QIOResourceDescriptor fluid(FluidStack stack) {
        return QIOResourceDescriptor.of(FLUID_STACK, stack);
    }

    public static QIOResourceDescriptor fluid(Fluid fluid) {
        return fluid(new FluidStack(fluid, 1));
    }

    public static QIOResourceDescriptor gas(GasStack stack) {
        return QIOResourceDescriptor.of(GAS_STACK, stack);
    }

    public static QIOResourceDescriptor gas(Gas gas) {
        return gas(new GasStack(gas, 1));
    }

    /** Shared equality and hashing: two values are the same type when their templates are equal. */
    private abstract static class TemplateCodec<T> implements QIOResourceCodec<T> {
        @Override
        public boolean sameType(T first, T second) {
            return writeTemplate(first).equals(writeTemplate(second));
        }

        @Override
        public int typeHash(T value) {
            return writeTemplate(value).hashCode();
        }

        static void requireVersion(int version) {
            if (version != 1) {
                throw new IllegalArgumentException("Unsupported codec version " + version);
            }
        }
    }

    /** Item, metadata and tag; the count is always 1. */
    private static final class ItemCodec extends TemplateCodec<ItemStack> {
        @Override
        public ResourceLocation getCodecId() {
            return ITEM_STACK_ID;
        }

        @Override
        public String getFamily() {
            return QIOResourceFamily.ITEM;
        }

        @Override
        public Class<ItemStack> getValueClass() {
            return ItemStack.class;
        }

        @Override
        public ItemStack normalize(ItemStack value) {
            if (value == null) {
                throw new NullPointerException("Item resource cannot be null");
            }
            if (value.func_190926_b()) {
                throw new IllegalArgumentException("Item resource cannot be empty");
            }
            ItemStack copy = value.func_77946_l();
            copy.func_190920_e(1);
            return copy;
        }

        @Override
        public NBTTagCompound writeTemplate(ItemStack value) {
            return normalize(value).func_77955_b(new NBTTagCompound());
        }

        @Override
        public ItemStack readTemplate(NBTTagCompound payload, int codecVersion) {
            requireVersion(codecVersion);
            ItemStack stack = new ItemStack(payload);
            if (stack.func_190926_b()) {
                throw new IllegalArgumentException("Unknown item in QIO resource");
            }
            stack.func_190920_e(1);
            return stack;
        }
    }

    /** Fluid name and tag; the amount is always 1. */
    private static final class FluidCodec extends TemplateCodec<FluidStack> {
        @Override
        public ResourceLocation getCodecId() {
            return FLUID_STACK_ID;
        }

        @Override
        public String getFamily() {
            return QIOResourceFamily.FLUID;
        }

        @Override
        public Class<FluidStack> getValueClass() {
            return FluidStack.class;
        }

        @Override
        public FluidStack normalize(FluidStack value) {
            if (value == null) {
                throw new NullPointerException("Fluid resource cannot be null");
            }
            if (value.getFluid() == null || value.amount <= 0) {
                throw new IllegalArgumentException("Fluid resource cannot be empty");
            }
            FluidStack copy = new FluidStack(value.getFluid(), 1);
            copy.tag = value.tag == null ? null : value.tag.func_74737_b();
            return copy;
        }

        @Override
        public NBTTagCompound writeTemplate(FluidStack value) {
            FluidStack normal = normalize(value);
            NBTTagCompound payload = new NBTTagCompound();
            payload.func_74778_a("fluid", normal.getFluid().getName());
            if (normal.tag != null) {
                payload.func_74782_a("tag", normal.tag);
            }
            return payload;
        }

        @Override
        public FluidStack readTemplate(NBTTagCompound payload, int codecVersion) {
            requireVersion(codecVersion);
            Fluid fluid = FluidRegistry.getFluid(payload.func_74779_i("fluid"));
            if (fluid == null) {
                throw new IllegalArgumentException("Unknown fluid in QIO resource");
            }
            FluidStack stack = new FluidStack(fluid, 1);
            if (payload.func_150297_b("tag", 10)) {
                stack.tag = payload.func_74775_l("tag").func_74737_b();
            }
            return stack;
        }
    }

    /** Gas name; the amount is always 1. */
    private static final class GasCodec extends TemplateCodec<GasStack> {
        @Override
        public ResourceLocation getCodecId() {
            return GAS_STACK_ID;
        }

        @Override
        public String getFamily() {
            return QIOResourceFamily.GAS;
        }

        @Override
        public Class<GasStack> getValueClass() {
            return GasStack.class;
        }

        @Override
        public GasStack normalize(GasStack value) {
            if (value == null) {
                throw new NullPointerException("Gas resource cannot be null");
            }
            if (value.getGas() == null || value.amount <= 0) {
                throw new IllegalArgumentException("Gas resource cannot be empty");
            }
            return new GasStack(value.getGas(), 1);
        }

        @Override
        public NBTTagCompound writeTemplate(GasStack value) {
            NBTTagCompound payload = new NBTTagCompound();
            payload.func_74778_a("gas", normalize(value).getGas().getName());
            return payload;
        }

        @Override
        public GasStack readTemplate(NBTTagCompound payload, int codecVersion) {
            requireVersion(codecVersion);
            Gas gas = GasRegistry.getGas(payload.func_74779_i("gas"));
            if (gas == null) {
                throw new IllegalArgumentException("Unknown gas in QIO resource");
            }
            return new GasStack(gas, 1);
        }
    }
}
