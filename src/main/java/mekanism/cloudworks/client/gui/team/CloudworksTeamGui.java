package mekanism.cloudworks.client.gui.team;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import mekanism.cloudworks.common.team.CloudworksTeam;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentTranslation;

/**
 * Texts and drawing shared by the team screens. Keys sit under {@code cloudworks.team.}, beside the
 * server's team keys.
 */
public final class CloudworksTeamGui {

    private CloudworksTeamGui() {
    }

    public static ITextComponent text(String key) {
        return new TextComponentTranslation("cloudworks.team." + key);
    }

    /** Label of a join mode name: AUTO_JOIN, APPROVAL or DISABLED. */
    public static ITextComponent mode(String joinMode) {
        return text("mode." + joinMode.toLowerCase(Locale.ROOT));
    }

    /** The rule the server applies to team names, checked before a name is sent. */
    public static boolean validName(String raw) {
        try {
            CloudworksTeam.checkedName(raw);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Draws the player's face, size pixels square. Without a player list entry, or without a
     * player, the default skin is used.
     */
    public static void avatar(@Nullable UUID player, int x, int y, int size) {
        Minecraft minecraft = Minecraft.func_71410_x();
        NetworkPlayerInfo info = player == null || minecraft.func_147114_u() == null ? null : minecraft.func_147114_u().func_175102_a(player);
        ResourceLocation skin = info != null ? info.func_178837_g() : player == null ? DefaultPlayerSkin.func_177335_a() : DefaultPlayerSkin.func_177334_a(player);
        minecraft.func_110434_K().func_110577_a(skin);
        GlStateManager.func_179124_c(1.0F, 1.0F, 1.0F);
        // face layer, then hat layer
        Gui.func_152125_a(x, y, 8, 8, 8, 8, size, size, 64, 64);
        Gui.func_152125_a(x, y, 40, 8, 8, 8, size, size, 64, 64);
    }
}
