/*
 * Biome-family environment card that lists BiomeAxes.all() for the creative tab, names bound
 * stacks through BiomeAxisNames, and samples through BiomeAxisSampler instead of the base
 * first-match scan.
 */
package mekanism.cloudworks.common.item;

import java.util.List;

import mekanism.cloudworks.api.environment.BiomeAxes;
import mekanism.cloudworks.api.environment.EnvironmentAxis;
import mekanism.cloudworks.common.util.BiomeAxisNames;
import mekanism.cloudworks.common.util.BiomeAxisSampler;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

/**
 * 生物群系环境卡：空壳右键采样玩家所在的生物群系轴并绑定。
 */
public final class ItemBiomeCard extends ItemEnvironmentCard {

    /**
     * 空壳构造。
     */
    public ItemBiomeCard() {
    }

    /**
     * 绑定态构造：把物品实例钉死到一条生物群系轴。
     */
    public ItemBiomeCard(ResourceLocation fixedAxis) {
        super(fixedAxis);
    }

    @Override
    protected List<EnvironmentAxis> axes() {
        return BiomeAxes.all();
    }

    @Override
    protected String shellKey() {
        return "cloudworks.biome_card.name";
    }

    @Override
    protected String axisWord(EnvironmentAxis axis) {
        return BiomeAxisNames.word(axis);
    }

    @Override
    protected EnvironmentAxis sampleAxis(World world, EntityPlayer player) {
        // Replaces the base scan with one sampler lookup; a null result makes the base class
        // report a sampling failure to the player.
        return BiomeAxisSampler.find(world, player);
    }

    @Override
    protected boolean matches(EnvironmentAxis axis, World world, EntityPlayer player) {
        // Reference comparison with the sampler's answer, so only the single axis the sampler
        // returns for this position matches.
        return axis == BiomeAxisSampler.find(world, player);
    }
}
