/*
 * Checks in a booted StandInGame that a configurator click turns a cloud input port and that a
 * sneak click packs it into an item. The item keeps the port's id, items and gas. Alex is made op
 * and enabled for Cloudworks first, and the port is loaded with 40 paper and 300 hydrogen.
 */
package mekanism.cloudworks.common.tile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.cloudworks.StandInGame;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import org.junit.jupiter.api.Test;

class WrenchPortTest {

    @Test
    void wrenchTurnsThePortAndSneakWrenchPacksItWithItsContents() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Alex", "op Alex", "/cloudworks enable Alex true", "give cloud_input", "place 0 64 0", "tick",
              "push 0 64 0 north paper 40", "push 0 64 0 up gas:hydrogen 300", "tick 20", "select 1", "give configurator");
        TileEntityCloudInput before = (TileEntityCloudInput) game.host.actor().field_70170_p.func_175625_s(new BlockPos(0, 64, 0));
        // The id is read from the tile's saved tag, so it can be matched against the packed item
        // and the placed-again port.
        String id = before.func_189515_b(new NBTTagCompound()).func_74779_i("cwPortId");
        assertEquals(EnumFacing.NORTH, before.getOrientation());
        game.run("click 0 64 0");
        // A single click turns the port from NORTH to EAST.
        assertEquals(EnumFacing.EAST, before.getOrientation(), "the wrench turns the port about the clicked side");

        String packed = game.run("sneak true", "click 0 64 0", "sneak false", "pickup", "inv");
        assertNull(game.host.actor().field_70170_p.func_175625_s(new BlockPos(0, 64, 0)));
        assertTrue(packed.contains("slot 0: 1 x cloudworks:cloud_input") && packed.contains("cwPortId:\"" + id + "\""), packed);

        // The packed item is in slot 0. Placing it again restores the 40 paper, the 300 hydrogen
        // and the same id.
        game.run("select 0", "place 3 64 0", "tick");
        TileEntityCloudInput after = (TileEntityCloudInput) game.host.actor().field_70170_p.func_175625_s(new BlockPos(3, 64, 0));
        assertEquals(40, after.getInventorySlots(null).get(0).getCount());
        assertEquals(300, after.portTanks().get(0).getGasAmount());
        assertEquals(id, after.func_189515_b(new NBTTagCompound()).func_74779_i("cwPortId"));
    }
}
