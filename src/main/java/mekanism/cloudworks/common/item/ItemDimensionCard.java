/*
 * Dimension-family environment card that keeps the base sampling scan. The first axis in
 * DimensionAxes.all() whose fallback dimension equals the player's current dimension is the one
 * bound.
 */
package mekanism.cloudworks.common.item;

import java.util.List;

import mekanism.cloudworks.api.environment.DimensionAxes;
import mekanism.cloudworks.api.environment.EnvironmentAxis;
import mekanism.cloudworks.api.environment.EnvironmentFallback;
import mekanism.cloudworks.common.util.DimensionAxisNames;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

/**
 * 维度环境卡：空壳右键以玩家所在维度绑定一条维度轴。
 */
public final class ItemDimensionCard extends ItemEnvironmentCard {

    /**
     * 空壳构造。
     */
    public ItemDimensionCard() {
    }

    /**
     * 绑定态构造：把物品实例钉死到一条维度轴。
     */
    public ItemDimensionCard(ResourceLocation fixedAxis) {
        super(fixedAxis);
    }

    @Override
    protected List<EnvironmentAxis> axes() {
        return DimensionAxes.all();
    }

    @Override
    protected String shellKey() {
        return "cloudworks.dimension_card.name";
    }

    @Override
    protected String axisWord(EnvironmentAxis axis) {
        return DimensionAxisNames.word(axis);
    }

    @Override
    protected boolean matches(EnvironmentAxis axis, World world, EntityPlayer player) {
        EnvironmentFallback fallback = axis.fallback();
        // False when the world has no provider or the axis has no fallback; otherwise the
        // fallback's dimension type must be the provider's dimension type, compared by reference.
        return world.field_73011_w != null && fallback != null && fallback.dimension() == world.field_73011_w.func_186058_p();
    }
}
