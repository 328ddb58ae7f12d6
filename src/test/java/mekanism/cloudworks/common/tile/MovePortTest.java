/*
 * Checks that breaking a filled cloud input port and placing its drop elsewhere keeps both its
 * contents and its "cwPortId" identity. The id is read from the port's written NBT before the
 * break, from the dropped stack's tag, and again from the port placed at the new spot.
 */
package mekanism.cloudworks.common.tile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.cloudworks.StandInGame;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.BlockPos;
import org.junit.jupiter.api.Test;

class MovePortTest {

    @Test
    void brokenPortPlacedAgainKeepsItsIdentityAndContents() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Alex", "op Alex", "/cloudworks enable Alex true", "give cloud_input", "place 0 64 0", "tick",
              "push 0 64 0 north paper 40", "push 0 64 0 north fluid:water 700", "tick 20");
        TileEntityCloudInput before = (TileEntityCloudInput) game.host.actor().field_70170_p.func_175625_s(new BlockPos(0, 64, 0));
        String id = before.func_189515_b(new net.minecraft.nbt.NBTTagCompound()).func_74779_i("cwPortId");

        assertTrue(game.run("break 0 64 0").contains("broken cloudworks:cloud_input"));
        assertNull(game.host.actor().field_70170_p.func_175625_s(new BlockPos(0, 64, 0)));
        // The drop is expected in inventory slot 0, and the later place command uses it from
        // there.
        ItemStack drop = game.host.actor().field_71071_by.func_70301_a(0);
        assertEquals(id, drop.func_77978_p().func_74779_i("cwPortId"), "the drop carries the port's identity");

        game.run("place 5 64 0", "tick");
        TileEntityCloudInput after = (TileEntityCloudInput) game.host.actor().field_70170_p.func_175625_s(new BlockPos(5, 64, 0));
        // 40 paper and 700 water come back with the port at its new position.
        assertEquals(40, after.getInventorySlots(null).get(0).getCount());
        assertEquals(700, after.portTanks().get(0).getFluidAmount());
        assertEquals(id, after.func_189515_b(new net.minecraft.nbt.NBTTagCompound()).func_74779_i("cwPortId"));
    }
}
