/*
 * Client screen that lists the teams held by the container and lets the player join one or create
 * a new team. Joining, creating and refreshing all go through the container, and each calls
 * startRequest first. startRequest records the container's viewVersion and sets waiting, which
 * disables the controls until a tick sees a higher version. addGuiElements can run more than once,
 * so it carries the typed name and search text into the rebuilt fields. The first tick on which
 * the player's open container is this one sends the initial list request.
 */
package mekanism.cloudworks.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import mekanism.client.gui.GuiMekanism;
import mekanism.client.gui.GuiUtils;
import mekanism.client.gui.element.GuiColorPickerSlot;
import mekanism.client.gui.element.GuiElementHolder;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.text.GuiTextField;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.client.gui.team.CloudworksTeamGui;
import mekanism.cloudworks.client.gui.team.GuiCloudTeamPlayerList;
import mekanism.cloudworks.common.inventory.ContainerCloudTeamJoin;
import mekanism.cloudworks.common.network.PacketCloudTeamJoin;
import mekanism.common.lib.Color;
import mekanism.common.util.LangUtils;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class GuiCloudTeamJoin extends GuiMekanism<ContainerCloudTeamJoin> {
    private final ContainerCloudTeamJoin container;
    private GuiTextField search;
    private GuiTextField name;
    private MekanismButton refresh;
    private MekanismButton create;
    private final List<MekanismButton> modes = new ArrayList<>();
    /**
     * ARGB colour for a new team; the colour picker slot reads and writes it.
     */
    private int teamColor = 0xFF4F7FFF;
    /**
     * Must be one of the three strings in the values arrays, because updateControls marks the
     * button whose string equals it.
     */
    private String createMode = "APPROVAL";
    /**
     * Left edge of the create form, set in addGuiElements to field_146999_f minus 146, so 360
     * gives 214 and a list width of 194.
     */
    private int formX;
    /**
     * Makes sure the automatic list request is sent only once per screen instance.
     */
    private boolean requestedList;
    private boolean waiting;
    /**
     * The viewVersion taken when a request is sent; waiting ends only once the container reports a
     * larger value.
     */
    private long sentVersion;
    /**
     * Team joined locally while waiting, shown as requested until the reply arrives.
     */
    private UUID pendingTeam;

    public GuiCloudTeamJoin(InventoryPlayer inventory) {
        this(new ContainerCloudTeamJoin(inventory));
    }

    private GuiCloudTeamJoin(ContainerCloudTeamJoin container) {
        super(container);
        this.container = container;
        field_146999_f = 360;
        field_147000_g = 224;
    }

    @Override
    public void func_73866_w_() {
        // Clamps field_146294_l minus 16 into 280..360; for example 300 gives 284, anything up to
        // 296 gives 280, and 376 or more gives 360.
        field_146999_f = Math.min(360, Math.max(280, field_146294_l - 16));
        super.func_73866_w_();
    }

    @Override
    protected void addGuiElements() {
        super.addGuiElements();
        // A rebuild keeps the typed text; the first build defaults the name to the player's name
        // plus "'s Cloudworks".
        String oldName = name == null ? container.player().func_70005_c_() + "'s Cloudworks" : name.getText();
        String oldSearch = search == null ? "" : search.getText();
        formX = field_146999_f - 146;
        int listWidth = formX - 20;
        search = addButton(new GuiTextField(this, 10, 34, listWidth, 18).setMaxLength(64));
        search.setText(oldSearch);
        addButton(new GuiCloudTeamPlayerList(this, 10, 65, listWidth, 142,
              this::teamRows, () -> pendingTeam, this::joinTeam, CloudworksTeamGui.text("no_joinable")));
        addButton(new GuiElementHolder(this, formX, 25, 136, 182));
        name = addButton(new GuiTextField(this, formX + 8, 59, 120, 18).setMaxLength(64));
        name.setText(oldName);
        addButton(new GuiColorPickerSlot(this, formX + 110, 83, true, () -> Color.argb(teamColor),
              newColor -> teamColor = newColor.argb()));
        modes.clear();
        // This order must match the array in updateControls, which pairs buttons with modes by
        // index.
        String[] values = {"AUTO_JOIN", "APPROVAL", "DISABLED"};
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            modes.add(addButton(new MekanismButton(this, formX + 8, 117 + i * 18, 120, 16,
                  CloudworksTeamGui.mode(value), () -> createMode = value, null)));
        }
        create = addButton(new MekanismButton(this, formX + 8, 181, 120, 18, CloudworksTeamGui.text("confirm_create"), () -> {
            // Only a valid name and no request in flight lead to a send, and the name is trimmed
            // before it goes out.
            if (CloudworksTeamGui.validName(name.getText()) && !waiting) {
                startRequest();
                container.create(name.getText().trim(), teamColor, createMode);
            }
        }, null));
        refresh = addButton(new MekanismButton(this, 10 + listWidth - 42, 54, 42, 10,
              CloudworksTeamGui.text("refresh_short"), this::requestTeams, null));
        updateControls();
    }

    private List<GuiCloudTeamPlayerList.Entry> teamRows() {
        List<GuiCloudTeamPlayerList.Entry> rows = new ArrayList<>();
        // An empty filter keeps every team, because contains("") is always true.
        String filter = search.getText().trim().toLowerCase(Locale.ROOT);
        for (PacketCloudTeamJoin.TeamEntry team : container.teams()) {
            // Teams in DISABLED mode are never listed.
            if ("DISABLED".equals(team.mode) || !team.name.toLowerCase(Locale.ROOT).contains(filter)) {
                continue;
            }
            // A row counts as pending if the container marks it requested or it is the local
            // pendingTeam; pending colour wins over the auto and approval colours.
            boolean pending = team.requested || team.id.equals(pendingTeam);
            int color = pending ? GuiCloudTeamPlayerList.REQUESTED_COLOR : "AUTO_JOIN".equals(team.mode) ? GuiCloudTeamPlayerList.AUTO_COLOR : GuiCloudTeamPlayerList.APPROVAL_COLOR;
            String state = pending ? CloudworksTeamGui.text("requested").func_150260_c()
                  : CloudworksTeamGui.mode(team.mode).func_150260_c();
            // The final flag lets a row be picked only when it is not pending and no request is in
            // flight.
            rows.add(new GuiCloudTeamPlayerList.Entry(team.id, team.leader, team.name,
                  team.leaderName + " \u00b7 " + state, color, !pending && !waiting));
        }
        return rows;
    }

    private void joinTeam(GuiCloudTeamPlayerList.Entry selected) {
        if (selected == null || waiting) {
            return;
        }
        for (PacketCloudTeamJoin.TeamEntry entry : container.teams()) {
            // Checks the selection against the container's current entries rather than the row, so
            // a team that has since been requested or disabled sends nothing. The boolean passed
            // to join is true for every mode except AUTO_JOIN.
            if (entry.id.equals(selected.id) && !entry.requested && !"DISABLED".equals(entry.mode)) {
                pendingTeam = entry.id;
                startRequest();
                container.join(entry.id, !"AUTO_JOIN".equals(entry.mode));
                return;
            }
        }
    }

    private void startRequest() {
        waiting = true;
        // The version is taken before sending so that any later increase counts as the reply.
        sentVersion = container.viewVersion();
        updateControls();
    }

    private void requestTeams() {
        if (waiting) {
            return;
        }
        startRequest();
        container.requestList();
    }

    private void updateControls() {
        // Returns early while the widgets do not exist yet, before the first addGuiElements.
        if (create == null) {
            return;
        }
        create.active = !waiting && CloudworksTeamGui.validName(name.getText());
        refresh.active = !waiting;
        String[] values = {"AUTO_JOIN", "APPROVAL", "DISABLED"};
        for (int i = 0; i < modes.size(); i++) {
            // The selected mode's button is disabled and gets a filled circle; the others get an
            // empty one.
            modes.get(i).active = !waiting && !values[i].equals(createMode);
            modes.get(i).setMessage(new TextComponentString((values[i].equals(createMode) ? "\u25cf " : "\u25cb ")
                  + CloudworksTeamGui.mode(values[i]).func_150260_c()));
        }
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        // Waits until the player's open container is this screen's container before asking for the
        // list.
        if (!requestedList && field_146297_k.field_71439_g != null &&
            field_146297_k.field_71439_g.field_71070_bA == container) {
            requestedList = true;
            requestTeams();
        }
        // Any version increase ends waiting and clears pendingTeam, so requested state then comes
        // only from the container's entries.
        if (waiting && container.viewVersion() > sentVersion) {
            waiting = false;
            pendingTeam = null;
        }
        updateControls();
    }

    @Override
    protected void drawForegroundText(int mouseX, int mouseY) {
        drawTitleText(CloudworksTeamGui.text("join_or_create"), 7);
        drawString(CloudworksTeamGui.text("search_label"), 10, 23, titleTextColor());
        drawScaledScrollingString(CloudworksTeamGui.text("joinable_teams"), 10, 55,
              IFancyFontRenderer.TextAlignment.LEFT, titleTextColor(), formX - 66, 0, false, 0.8F, 0L);
        drawString(CloudworksTeamGui.text("create"), formX + 8, 31, titleTextColor());
        drawString(CloudworksTeamGui.text("name_label"), formX + 8, 47, titleTextColor());
        drawString(CloudworksTeamGui.text("color_label"), formX + 8, 88, titleTextColor());
        drawString(CloudworksTeamGui.text("mode_label"), formX + 8, 105, titleTextColor());
        // One-pixel divider between the team list and the create form.
        GuiUtils.fill(formX - 5, 26, formX - 4, 207, 0xFF8B8B8B);
        // The status is localised as a translation key; the waiting text takes priority, and an
        // empty status or the saved key shows nothing.
        String status = container.status();
        if (waiting) {
            drawScaledScrollingString(CloudworksTeamGui.text("waiting"), 10, 212,
                  IFancyFontRenderer.TextAlignment.LEFT, titleTextColor(), field_146999_f - 20, 0,
                  false, 0.75F, 0L);
        } else if (!status.isEmpty() && !"cloudworks.editor.saved".equals(status)) {
            drawScaledScrollingString(new TextComponentString(LangUtils.localize(status)), 10, 212,
                  IFancyFontRenderer.TextAlignment.LEFT, 0xFFA03030, field_146999_f - 20, 0,
                  false, 0.75F, 0L);
        }
    }
}
