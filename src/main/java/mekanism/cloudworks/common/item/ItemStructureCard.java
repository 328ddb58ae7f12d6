/*
 * An environment card variant for structures that supplies ItemEnvironmentCard with the structure
 * axes, their display words and the shared environment-card name key. A player matches an axis
 * when CloudworksStructureSampler reports the player's block position as inside that structure.
 */
package mekanism.cloudworks.common.item;

import java.util.List;

import mekanism.cloudworks.api.environment.EnvironmentAxis;
import mekanism.cloudworks.api.environment.StructureAxes;
import mekanism.cloudworks.common.util.CloudworksStructureSampler;
import mekanism.cloudworks.common.util.StructureAxisNames;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class ItemStructureCard extends ItemEnvironmentCard {

    /**
     * The no-argument constructor leaves the id setup to ItemEnvironmentCard's own default
     * constructor.
     */
    public ItemStructureCard() {
    }

    public ItemStructureCard(ResourceLocation id) {
        super(id);
    }

    @Override
    protected List<EnvironmentAxis> axes() {
        return StructureAxes.ALL;
    }

    @Override
    protected String shellKey() {
        return "cloudworks.environment_card.name";
    }

    @Override
    protected String axisWord(EnvironmentAxis axis) {
        return StructureAxisNames.word(axis);
    }

    @Override
    protected boolean matches(EnvironmentAxis axis, World world, EntityPlayer player) {
        // The check samples the single block at the player's position and asks whether that block
        // lies inside the structure for the given axis.
        return CloudworksStructureSampler.inside(world, new BlockPos(player), axis);
    }
}
