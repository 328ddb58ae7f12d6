// Stand-in for Minecraft 1.12.2's net.minecraft.entity.EntityLivingBase (outside code, served by no registry): only what the mod calls.
package net.minecraft.entity;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;

/** A living entity: health and what it holds in each hand. */
public abstract class EntityLivingBase extends Entity {
    private final ItemStack[] hands = {ItemStack.field_190927_a, ItemStack.field_190927_a};
    private float health = 20.0F;

    public EntityLivingBase(World world) {
        super(world);
    }

    /** getHeldItem */
    public ItemStack func_184586_b(EnumHand hand) {
        return hands[hand.ordinal()];
    }

    /** setHeldItem */
    public void func_184611_a(EnumHand hand, ItemStack stack) {
        hands[hand.ordinal()] = stack;
    }

    /** getHeldItemMainhand */
    public ItemStack func_184614_ca() {
        return func_184586_b(EnumHand.MAIN_HAND);
    }

    /** getHeldItemOffhand */
    public ItemStack func_184592_cb() {
        return func_184586_b(EnumHand.OFF_HAND);
    }

    public float func_110143_aJ() {
        return health;
    }

    public void func_70606_j(float value) {
        health = value;
    }

    @Override
    protected void func_70037_a(NBTTagCompound compound) {
        health = compound.func_150297_b("Health", 99) ? compound.func_74760_g("Health") : 20.0F;
    }

    @Override
    protected void func_70014_b(NBTTagCompound compound) {
        compound.func_74776_a("Health", health);
    }
}
