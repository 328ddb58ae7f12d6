/*
 * Single-stack item that opens the team view on the server when used and draws a half-size badge
 * over its inventory icon.
 */
package mekanism.cloudworks.common.item;

import mekanism.client.gui.GuiUtils;
import mekanism.cloudworks.common.CloudworksEntry;
import mekanism.common.interfaces.IOverlayRenderAware;
import mekanism.common.item.ItemMekanism;
import mekanism.common.util.MekanismUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;

import org.jetbrains.annotations.NotNull;

/**
 * 团队终端：右键打开团队界面，物品栏图标上叠加一枚角标。
 */
public final class ItemCloudworksTeamTerminal extends ItemMekanism implements IOverlayRenderAware {

    public ItemCloudworksTeamTerminal() {
        func_77625_d(1);
    }

    @Override
    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, EnumHand hand) {
        // Opening happens only on the server side, yet both sides return SUCCESS with the held
        // stack unchanged.
        if (!world.field_72995_K) {
            CloudworksEntry.openTeam(player);
        }

        return new ActionResult<>(EnumActionResult.SUCCESS, player.func_184586_b(hand));
    }

    @Override
    public boolean renderItemOverlayIntoGUI(@NotNull ItemStack stack, int xPosition, int yPosition) {
        // Draws nothing for stacks of other items and reports false.
        if (!(stack.func_77973_b() instanceof ItemCloudworksTeamTerminal)) {
            return false;
        }
        GlStateManager.func_179094_E();
        try {
            // Moves to the slot corner and forward 200 on z, then halves x and y. The 18×18
            // texture below therefore lands as a 9×9 badge at the top-left of the slot, and depth
            // testing is switched off so the item does not hide it.
            GlStateManager.func_179109_b(xPosition, yPosition, 200F);
            GlStateManager.func_179152_a(0.5F, 0.5F, 1F);
            GlStateManager.func_179097_i();
            Minecraft.func_71410_x().field_71446_o.func_110577_a(MekanismUtils.getResource("cloudworks", MekanismUtils.ResourceType.GUI, "amplifier_entity.png"));

            GuiUtils.blit(0, 0, 0F, 0F, 18, 18, 18, 18);
        } finally {
            // Placed in finally so depth testing and the pushed matrix are restored even if
            // binding or drawing throws.
            GlStateManager.func_179126_j();
            GlStateManager.func_179121_F();
        }
        return true;
    }
}
