/*
 * An environment card variant for weather that supplies ItemEnvironmentCard with the weather axes,
 * their display words and the shared environment-card name key. It also overrides sampleAxis, so
 * the axis found at the player comes from WeatherAxisSampler. Matching passes the biome axis
 * sampled at the player into the weather check, so the result also depends on that biome.
 */
package mekanism.cloudworks.common.item;

import java.util.List;

import mekanism.cloudworks.api.environment.EnvironmentAxis;
import mekanism.cloudworks.api.environment.WeatherAxes;
import mekanism.cloudworks.common.util.BiomeAxisSampler;
import mekanism.cloudworks.common.util.WeatherAxisNames;
import mekanism.cloudworks.common.util.WeatherAxisSampler;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

public final class ItemWeatherCard extends ItemEnvironmentCard {

    public ItemWeatherCard() {
    }

    public ItemWeatherCard(ResourceLocation id) {
        super(id);
    }

    @Override
    protected List<EnvironmentAxis> axes() {
        return WeatherAxes.ALL;
    }

    @Override
    protected String shellKey() {
        return "cloudworks.environment_card.name";
    }

    @Override
    protected String axisWord(EnvironmentAxis axis) {
        return WeatherAxisNames.word(axis);
    }

    @Override
    protected EnvironmentAxis sampleAxis(World world, EntityPlayer player) {
        // WeatherAxisSampler picks the weather axis for the player's current world and position.
        return WeatherAxisSampler.find(world, player);
    }

    @Override
    protected boolean matches(EnvironmentAxis axis, World world, EntityPlayer player) {
        // The biome is sampled again on every check and passed in together with the axis under
        // test.
        return WeatherAxisSampler.matches(axis, world, player, BiomeAxisSampler.find(world, player));
    }
}
