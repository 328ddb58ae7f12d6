/*
 * A plain item for node upgrade modules whose only behaviour is its client-side tooltip. After the
 * base lines, it adds the subclass's translated key followed by a shared upload hint line.
 */
package mekanism.cloudworks.common.item.prefab;

import java.util.List;

import mekanism.common.item.ItemMekanism;
import mekanism.common.util.LangUtils;

import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

public class ItemCloudworksNodeUpgradeCard extends ItemMekanism {

    /**
     * A lang key that is localized each time the tooltip is built, not at construction.
     */
    private final String tooltip;

    protected ItemCloudworksNodeUpgradeCard(String tooltip) {
        this.tooltip = tooltip;
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void func_77624_a(ItemStack stack, World world, List<String> tooltips, ITooltipFlag flag) {
        super.func_77624_a(stack, world, tooltips, flag);
        tooltips.add(LangUtils.localize(tooltip));
        tooltips.add(LangUtils.localize("tooltip.cloudworks.node_module_upload"));
    }
}
