/*
 * Draws a fixed-size toast with a translated title and one message line chosen by an int kind, and
 * hides it after a fixed span. KIND_RECYCLE_OVERFLOW shows the recycle overflow text. The
 * team-dissolved kind adds the leader's face and passes team and leader names into its message.
 * Any other kind falls back to a generic line under the recycle title.
 */
package mekanism.cloudworks.client.toast;

import java.util.UUID;

import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.common.network.CloudworksNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.toasts.GuiToast;
import net.minecraft.client.gui.toasts.IToast;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * One-line notice toast. Kind 1 (team dissolved) also draws the leader's face.
 */
@SideOnly(Side.CLIENT)
public class CloudworksNoticeToast implements IToast, IFancyFontRenderer {

    /** Recycle overflow notice. */
    public static final int KIND_RECYCLE_OVERFLOW = 0;

    private static final ResourceLocation TEXTURE_TOASTS = new ResourceLocation("textures/gui/toasts.png");

    private final int kind;
    private final UUID leader;
    private final String leaderName;
    private final String teamName;
    /**
     * Delta of the first draw; the visibility span is measured from it.
     */
    private long firstDrawTime;
    private boolean newDisplay = true;

    public CloudworksNoticeToast(int kind) {
        this(kind, null, "", "");
    }

    public CloudworksNoticeToast(int kind, UUID leader, String leaderName, String teamName) {
        this.kind = kind;
        this.leader = leader;
        // Null names become empty strings, so the translation arguments are never null.
        this.leaderName = leaderName == null ? "" : leaderName;
        this.teamName = teamName == null ? "" : teamName;
    }

    @Override
    public IToast.Visibility func_193653_a(GuiToast toastGui, long delta) {
        if (newDisplay) {
            // The first draw captures the starting delta, so the display span counts from when the
            // toast first appears rather than from construction.
            firstDrawTime = delta;
            newDisplay = false;
        }
        Minecraft minecraft = toastGui.func_192989_b();
        minecraft.func_110434_K().func_110577_a(TEXTURE_TOASTS);
        GlStateManager.func_179124_c(1.0F, 1.0F, 1.0F);
        toastGui.func_73729_b(0, 0, 0, 32, 160, 32);
        if (kind == CloudworksNetwork.Notice.TEAM_DISSOLVED && leader != null) {
            NetworkPlayerInfo info = minecraft.func_147114_u() == null ? null : minecraft.func_147114_u().func_175102_a(leader);
            // Without a connection or a player info entry for the leader, the default skin for
            // that UUID is used.
            ResourceLocation skin = info == null ? DefaultPlayerSkin.func_177334_a(leader) : info.func_178837_g();
            minecraft.func_110434_K().func_110577_a(skin);
            // face layer, then hat layer
            Gui.func_146110_a(8, 8, 8.0F, 8.0F, 8, 8, 64.0F, 64.0F);
            // The hat layer comes from u 40 of the 64x64 skin and is drawn at the same 8x8 spot as
            // the face from u 8, so it overlays it.
            Gui.func_146110_a(8, 8, 40.0F, 8.0F, 8, 8, 64.0F, 64.0F);
        }
        String title = kind == CloudworksNetwork.Notice.TEAM_DISSOLVED ? "cloudworks.toast.team_title" : "cloudworks.toast.recycle_title";
        String line = kind == KIND_RECYCLE_OVERFLOW ? "cloudworks.toast.recycle_overflow"
              : kind == CloudworksNetwork.Notice.TEAM_DISSOLVED ? "cloudworks.toast.team_dissolved" : "cloudworks.toast.generic";
        drawScrollingString(new TextComponentTranslation(title), 30.0F, 7.0F, IFancyFontRenderer.TextAlignment.LEFT, -11534256, 122.0F, 0.0F, false);
        TextComponentTranslation message = kind == CloudworksNetwork.Notice.TEAM_DISSOLVED
              ? new TextComponentTranslation(line, teamName, leaderName)
              : new TextComponentTranslation(line);
        drawScrollingString(message, 30.0F, 18.0F, IFancyFontRenderer.TextAlignment.LEFT, -16777216, 122.0F, 0.0F, false);
        RenderHelper.func_74520_c();
        // Stays visible while less than 5000 has passed since the first draw's delta.
        return delta - firstDrawTime < 5000L ? IToast.Visibility.SHOW : IToast.Visibility.HIDE;
    }

    @Override
    public int getXSize() {
        // Width matches the 160-wide background strip copied from the toast texture.
        return 160;
    }

    @Override
    public FontRenderer getFont() {
        return Minecraft.func_71410_x().field_71466_p;
    }
}
