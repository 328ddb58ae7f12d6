/*
 * Builds the team-management window: it shows the current team's name, color, join mode, leader
 * and members, and lets the team owner change them through `container.sendAction`. Each tick
 * compares the container's view version with the last one applied. When the version changed,
 * `refresh` copies the new team snapshot, drops stale selections and closes child windows that no
 * longer apply. `updateControls` then shows, hides and enables controls according to ownership.
 * Tabs and buttons open the requests, operations, transfer and color windows, one of each at most,
 * and each child closes itself once the viewer is no longer owner.
 */
package mekanism.cloudworks.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import mekanism.client.gui.GuiMekanism;
import mekanism.client.gui.GuiUtils;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiColorPickerSlot;
import mekanism.client.gui.element.GuiInsetElement;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.button.MekanismImageButton;
import mekanism.client.gui.element.text.GuiTextField;
import mekanism.client.gui.element.window.GuiColorWindow;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.client.render.MekanismRenderer;
import mekanism.cloudworks.client.gui.team.CloudworksTeamGui;
import mekanism.cloudworks.client.gui.team.GuiCloudTeamPlayerList;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.common.lib.Color;
import mekanism.common.util.LangUtils;
import mekanism.common.util.MekanismUtils;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentString;

public final class GuiCloudTeamWindow extends GuiWindow {

    /**
     * The window size is also used by `childX` and `childY` to center child windows over this one.
     */
    public static final int WIDTH = 150;
    public static final int HEIGHT = 240;
    private static final int CONTENT_WIDTH = 134;
    /**
     * Shared height of the requests and transfer windows.
     */
    private static final int MEMBER_WINDOW_HEIGHT = 210;
    /**
     * Left edge of the value column, used both by the owner's controls and by the read-only values
     * drawn for other viewers.
     */
    private static final int FIELD_X = 58;
    private final ContainerCloudworks container;
	private final GuiTextField teamName;
    private final MekanismButton rename;
    private final MekanismButton mode;
    private final MekanismButton remove;
    private final GuiColorPickerSlot color;
    private final TeamTab requestsTab;
    private final TeamTab operationsTab;
	/**
	 * Starts as the `EMPTY` team so `isOwner` and the first `refresh` can read fields before any
	 * snapshot is applied.
	 */
	private CloudworksGuiData.Team team = CloudworksGuiData.Team.EMPTY;
    /**
     * Cleared by `refresh` when the selected member no longer appears in the snapshot.
     */
    private UUID selectedMember;
	/**
	 * Color being edited. It follows `team.color` only while no color window is open, so an edit
	 * in progress is not overwritten by updates.
	 */
	private int selectedColor;
    /**
     * View version last applied by `refresh`. The constructor's `refresh` replaces this initial
     * value straight away.
     */
    private long seenVersion = -1L;
    /**
     * Child window references are non-null only while that window is open, and each close listener
     * sets its own back to null.
     */
    private RequestsWindow requestsWindow;
    private OperationsWindow operationsWindow;
    private TransferWindow transferWindow;
    private GuiColorWindow colorWindow;

    public GuiCloudTeamWindow(IGuiWrapper gui, int x, int y, ContainerCloudworks container) {
        super(gui, x, y, WIDTH, HEIGHT, CloudworksWindowTypes.CLOUD_TEAM);
        this.container = container;
		// The 64-character limit caps what the owner can type before `rename` validates it.
		this.teamName = addChild(new GuiTextField(gui, relativeX + FIELD_X, relativeY + 22, 62, 18).setMaxLength(64));
        // Sends the trimmed field text. `send` drops it for non-owners, and `updateControls` keeps
        // the button active only for a valid, changed name.
        rename = addChild(new MekanismImageButton(gui, relativeX + WIDTH - 26, relativeY + 22, 18,
	            new ResourceLocation("mekanism", "gui/button/checkmark.png"),
	            () -> send(CloudworksNetwork.Operation.TEAM_RENAME, teamName.getText().trim())));
        rename.setTooltip(CloudworksTeamGui.text("rename"));
        // The slot reads and writes `selectedColor`, but clicking it opens the full color window
        // instead.
        color = addChild(new GuiColorPickerSlot(gui, relativeX + FIELD_X, relativeY + 44, true,
                () -> Color.argb(selectedColor), value -> selectedColor = value.argb()) {
            public void onClick(double mouseX, double mouseY) {
                openColor();
            }
        });
        // The initial label is replaced every tick by `updateControls` with the current join mode.
        mode = button(FIELD_X, 66, 84, "mode_approval", this::cycleMode);
        addChild(new GuiCloudTeamPlayerList(gui, relativeX + 8, relativeY + 124, CONTENT_WIDTH, 86, this::members,
                () -> selectedMember, entry -> {
                    // Selections from non-owners are ignored, so only the owner can pick a member
                    // to remove.
                    if (isOwner()) {
                        selectedMember = entry == null ? null : entry.id;
                    }
                }, CloudworksTeamGui.text("no_members")));
        remove = button(8, 214, CONTENT_WIDTH, "remove", () -> {
            CloudworksGuiData.Member member = selected();
            // Rechecked at click time because the snapshot may have changed since controls were
            // last updated. The owner can never remove themself.
            if (member != null && isOwner() && !member.id.equals(team.owner)) {
                container.sendAction(CloudworksNetwork.Operation.TEAM_REMOVE, member.id, "");
            }
        });
        // The tabs hang off the window's left side at x minus 26.
        requestsTab = addChild(new TeamTab(gui, relativeX - 26, relativeY + 24, "amplifier_entity.png", "requests", this::openRequests));
        operationsTab = addChild(new TeamTab(gui, relativeX - 26, relativeY + 54, "stats.png", "operations", this::openOperations));
		// Runs last so that every control `updateControls` touches already exists.
		refresh();
	}

    private MekanismButton button(int x, int y, int width, String key, Runnable action) {
        return addChild(new MekanismButton(gui(), relativeX + x, relativeY + y, width, 18, CloudworksTeamGui.text(key), action, null));
    }

    private void send(CloudworksNetwork.Operation operation, String value) {
        if (isOwner()) {
            // Team-level operations carry no member id, only the string value.
            container.sendAction(operation, null, value);
        }
    }

    private boolean isOwner() {
        // Null owner covers the empty team, so a player without a team is never treated as owner.
        return team.owner != null && team.owner.equals(container.player().func_110124_au());
    }

    /**
     * Looks the selection up in the current snapshot. A null or departed id matches nothing and
     * yields null.
     */
    private CloudworksGuiData.Member selected() {
        for (CloudworksGuiData.Member member : team.members) {
            if (member.id.equals(selectedMember)) {
                return member;
            }
        }
        return null;
    }

    /**
     * Rebuilt on every call from the snapshot. Online members are tinted green and offline ones
     * gray, and each entry also receives the viewer's ownership.
     */
    private List<GuiCloudTeamPlayerList.Entry> members() {
        List<GuiCloudTeamPlayerList.Entry> entries = new ArrayList<>();
        for (CloudworksGuiData.Member member : team.members) {
            // The role and online state are joined with a middle dot, for example a leader who is
            // online gets both words in one line.
            String role = CloudworksTeamGui.text(member.id.equals(team.owner) ? "leader_label" : "member_label").func_150260_c();
            String online = CloudworksTeamGui.text(member.online ? "online" : "offline").func_150260_c();
            entries.add(new GuiCloudTeamPlayerList.Entry(member.id, member.id, member.name,
                    role + " \u00b7 " + online, member.online ? 0xFF72CE8C : 0xFFB8BEC2, isOwner()));
        }
        return entries;
    }

    private void cycleMode() {
        if (!isOwner()) {
            return;
        }
        // Cycles AUTO_JOIN to APPROVAL to DISABLED and back to AUTO_JOIN, and any other value maps
        // to AUTO_JOIN. The button text only changes once the server's next snapshot arrives.
        String next = "AUTO_JOIN".equals(team.joinMode) ? "APPROVAL"
                : "APPROVAL".equals(team.joinMode) ? "DISABLED"
                : "AUTO_JOIN";
        send(CloudworksNetwork.Operation.TEAM_SET_MODE, next);
    }

    private void openColor() {
        if (isOwner() && colorWindow == null) {
            // Centered over this window using the color window's own size, and starts from the
            // team's stored color.
            colorWindow = new GuiColorWindow(gui(), childX(GuiColorWindow.getWindowWidth(true, false)),
                    childY(GuiColorWindow.getWindowHeight(true)), true, Color.argb(team.color),
                    value -> selectedColor = value.argb());
            colorWindow.setTabListeners(window -> {
                colorWindow = null;
                // The color is sent only when it changed, written as unsigned hex, so 0xFF72CE8C
                // becomes "ff72ce8c".
                if (isOwner() && selectedColor != team.color) {
                    send(CloudworksNetwork.Operation.TEAM_SET_COLOR, Integer.toUnsignedString(selectedColor, 16));
                }
            }, null);
            gui().addWindow(colorWindow);
        }
    }

    private void openRequests() {
        // The requests window exists only in APPROVAL mode, matching the tab's visibility.
        if (isOwner() && "APPROVAL".equals(team.joinMode) && requestsWindow == null) {
            requestsWindow = new RequestsWindow();
            requestsWindow.setTabListeners(window -> requestsWindow = null, null);
            gui().addWindow(requestsWindow);
            // Updated at once so the tab turns inactive without waiting for the next tick.
            updateControls();
        }
    }

    private void openOperations() {
        if (isOwner() && operationsWindow == null) {
            operationsWindow = new OperationsWindow();
            operationsWindow.setTabListeners(window -> operationsWindow = null, null);
            gui().addWindow(operationsWindow);
            updateControls();
        }
    }

    private void openTransfer() {
        if (isOwner() && transferWindow == null) {
            transferWindow = new TransferWindow();
            transferWindow.setTabListeners(window -> transferWindow = null, null);
            gui().addWindow(transferWindow);
        }
    }

    /**
     * Copies the latest team snapshot and reconciles local state with it. It must run after the
     * container's view version changes.
     */
    private void refresh() {
        CloudworksGuiData.Team previous = team;
        team = container.guiData().overview.team;
        // The text field is overwritten only when the team or its stored name changed, so the
        // owner's unsaved typing survives unrelated updates.
        if (!Objects.equals(previous.id, team.id) || !Objects.equals(previous.name, team.name)) {
            teamName.setText(team.name);
        }
        if (colorWindow == null) {
            selectedColor = team.color;
        }
        if (selected() == null) {
            selectedMember = null;
        }
        // A new owner or team invalidates every child window. Otherwise only the requests window
        // closes, and only once the mode leaves APPROVAL.
        if (!Objects.equals(previous.owner, team.owner) || !Objects.equals(previous.id, team.id)) {
            closeLater(transferWindow);
            closeLater(operationsWindow);
            closeLater(requestsWindow);
            closeLater(colorWindow);
        } else if (!"APPROVAL".equals(team.joinMode)) {
            closeLater(requestsWindow);
        }
        seenVersion = container.viewVersion();
        updateControls();
    }

    private void updateControls() {
        boolean owner = isOwner();
        // Non-owners get read-only text from `renderForeground` instead. Unfocusing keeps
        // keystrokes from reaching the hidden field.
        teamName.active = teamName.visible = owner;
        if (!owner) {
            teamName.setFocused(false);
        }
        rename.visible = owner;
        // Requires a valid name that differs from the stored one after trimming. For a stored name
        // of "Alpha", the text "Alpha " leaves the button inactive.
        rename.active = owner && CloudworksTeamGui.validName(teamName.getText())
                && !teamName.getText().trim().equals(team.name);
        color.active = color.visible = owner;
        mode.active = mode.visible = owner;
        mode.setMessage(CloudworksTeamGui.mode(team.joinMode));
        remove.visible = owner;
        CloudworksGuiData.Member selected = selected();
        remove.active = owner && selected != null && !selected.id.equals(team.owner);
        // The requests tab exists only in APPROVAL mode, and each tab is disabled while its window
        // is already open.
        requestsTab.visible = owner && "APPROVAL".equals(team.joinMode);
        requestsTab.active = requestsTab.visible && requestsWindow == null;
        operationsTab.visible = owner;
        operationsTab.active = owner && operationsWindow == null;
    }

    /**
     * Hides and deactivates the window at once so it stops drawing and taking input. Under a
     * `GuiMekanism` screen the actual close is queued rather than done immediately, since child
     * windows call this on themselves from their own tick.
     */
    private void closeLater(GuiWindow window) {
        if (window == null) {
            return;
        }
        window.active = false;
        window.visible = false;
        IGuiWrapper wrapper = gui();
        if (wrapper instanceof GuiMekanism) {
            @SuppressWarnings("unchecked")
            GuiMekanism<?> screen = (GuiMekanism<?>) wrapper;
            screen.queueWindowClose(window);
        } else {
            window.close();
        }
    }

    /**
     * Offset that centers a child window horizontally; width 150 gives 0.
     */
    private int childX(int width) {
        return relativeX + (WIDTH - width) / 2;
    }

    /**
     * For height 146 this gives relativeY plus (240 minus 146) divided by 2, which is relativeY
     * plus 47.
     */
    private int childY(int height) {
        return relativeY + (HEIGHT - height) / 2;
    }

    @Override
    public void tick() {
        super.tick();
        // A full refresh runs only when the data changed. Control states are recomputed every tick
        // because they also depend on the text field and on open child windows.
        if (seenVersion != container.viewVersion()) {
            refresh();
        }
        updateControls();
    }

    @Override
    public void close() {
        if (transferWindow != null) {
            transferWindow.close();
        }
        if (operationsWindow != null) {
            operationsWindow.close();
        }
        if (requestsWindow != null) {
            requestsWindow.close();
        }
        if (colorWindow != null) {
            colorWindow.close();
        }
        super.close();
    }

    private void label(String key, int x, int y, int width) {
        // Draws a scrolling label at 0.85 scale, clipped to the given width.
        drawScaledScrollingString(CloudworksTeamGui.text(key), x, y, IFancyFontRenderer.TextAlignment.LEFT, titleTextColor(), width, 0, false, 0.85F, 0L);
    }

	@Override
    public void renderForeground(int mouseX, int mouseY) {
		super.renderForeground(mouseX, mouseY);
        drawTitleText(CloudworksTeamGui.text("management"), 5);
        label("name_label", 8, 27, 46);
        label("color_label", 8, 49, 46);
        label("mode_label", 8, 71, 46);
        label("leader_label", 8, 94, 46);
        label("members", 8, 113, CONTENT_WIDTH);
        // Non-owners see plain values where the owner's controls would be: the name, a color
        // swatch with a gray border and the mode text.
        if (!isOwner()) {
            drawScaledScrollingString(new TextComponentString(team.name), FIELD_X, 27, IFancyFontRenderer.TextAlignment.LEFT, titleTextColor(), 84, 0, false, 0.9F, 0L);
            GuiUtils.fill(relativeX + FIELD_X, relativeY + 44, relativeX + FIELD_X + 18, relativeY + 62, 0xFF707070);
            GuiUtils.fill(relativeX + FIELD_X + 1, relativeY + 45, relativeX + FIELD_X + 17, relativeY + 61, team.color);
            drawScaledScrollingString(CloudworksTeamGui.mode(team.joinMode), FIELD_X, 71, IFancyFontRenderer.TextAlignment.LEFT, titleTextColor(), 84, 0, false, 0.9F, 0L);
        }
        // The leader's avatar is drawn for every viewer. The name stays blank if the owner is
        // missing from the member list.
        CloudworksTeamGui.avatar(team.owner, relativeX + FIELD_X, relativeY + 88, 18);
        String leader = "";
        for (CloudworksGuiData.Member member : team.members) {
            if (member.id.equals(team.owner)) {
                leader = member.name;
                break;
            }
        }
        drawScaledScrollingString(new TextComponentString(leader), 82, 94, IFancyFontRenderer.TextAlignment.LEFT, titleTextColor(), 60, 0, false, 0.9F, 0L);
        // For owners the message sits below the remove button, which spans y 214 to 232.
        // Non-owners have no button, so the message moves up.
        feedback(this, 8, isOwner() ? 233 : 219, CONTENT_WIDTH);
	}

    private void feedback(GuiWindow window, int x, int y, int width) {
        String status = container.status();
        // Only status keys under the two error prefixes are shown, localized and in red. Any other
        // status draws nothing.
        if (status.startsWith("cloudworks.error.") || status.startsWith("cloudworks.team.error.")) {
            window.drawScaledScrollingString(new TextComponentString(LangUtils.localize(status)), x, y,
                    IFancyFontRenderer.TextAlignment.LEFT, 0xFFA03030, width, 0, false, 0.7F, 0L);
        }
    }

    /**
     * Lists pending join requests and approves or denies the selected one. It lives only while the
     * viewer owns a team in APPROVAL mode.
     */
    private final class RequestsWindow extends GuiWindow {
        private UUID selectedRequest;
        private final MekanismButton approve;
        private final MekanismButton deny;

        RequestsWindow() {
            super(GuiCloudTeamWindow.this.gui(), childX(WIDTH), childY(MEMBER_WINDOW_HEIGHT), WIDTH, MEMBER_WINDOW_HEIGHT,
                    CloudworksWindowTypes.CLOUD_TEAM_REQUESTS);
            // Entries are rebuilt from the current snapshot's requests each time the list asks.
            addChild(new GuiCloudTeamPlayerList(gui(), relativeX + 8, relativeY + 26, CONTENT_WIDTH, 142, () -> {
                List<GuiCloudTeamPlayerList.Entry> entries = new ArrayList<>();
                for (CloudworksGuiData.TeamRequest request : team.requests) {
                    entries.add(new GuiCloudTeamPlayerList.Entry(request.id, request.id, request.name,
                            CloudworksTeamGui.text("request").func_150260_c(), 0xFFB8BEC2, isOwner()));
                }
                return entries;
            }, () -> selectedRequest, entry -> selectedRequest = entry == null ? null : entry.id,
                    CloudworksTeamGui.text("no_requests")));
            approve = addChild(new MekanismButton(gui(), relativeX + 8, relativeY + 176, 65, 18,
                    CloudworksTeamGui.text("approve"), () -> act(CloudworksNetwork.Operation.TEAM_APPROVE_JOIN), null));
            deny = addChild(new MekanismButton(gui(), relativeX + 12 + 65, relativeY + 176, 65, 18,
                    CloudworksTeamGui.text("deny"), () -> act(CloudworksNetwork.Operation.TEAM_DENY_JOIN), null));
            // Both buttons stay disabled until a tick sees a selection that still exists.
            approve.active = deny.active = false;
        }

        /**
         * A selection whose request was already handled disappears from the snapshot, which
         * disables both buttons.
         */
        private boolean hasRequest() {
            for (CloudworksGuiData.TeamRequest request : team.requests) {
                if (request.id.equals(selectedRequest)) {
                    return true;
                }
            }
            return false;
        }

        private void act(CloudworksNetwork.Operation operation) {
            // Owner, mode and request are all rechecked at click time against the latest snapshot.
            if (isOwner() && "APPROVAL".equals(team.joinMode) && hasRequest()) {
                container.sendAction(operation, selectedRequest, "");
            }
        }

        @Override
        public void tick() {
            super.tick();
            // Closes itself once ownership or APPROVAL mode is lost, even between refreshes of the
            // parent.
            if (!isOwner() || !"APPROVAL".equals(team.joinMode)) {
                closeLater(this);
                return;
            }
            approve.active = deny.active = hasRequest();
        }

        @Override
        public void renderForeground(int mouseX, int mouseY) {
            super.renderForeground(mouseX, mouseY);
            drawTitleText(CloudworksTeamGui.text("requests"), 5);
            feedback(this, 8, 198, CONTENT_WIDTH);
        }
    }

    /**
     * Holds the FTB import, ownership transfer and dissolve actions. It closes itself when the
     * viewer stops being owner.
     */
    private final class OperationsWindow extends GuiWindow {
        /**
         * The field initializer runs right after the super constructor, so `relativeX` and
         * `relativeY` are already set when this button is placed.
         */
        private final MekanismButton importFtb = operationButton(8, 44, CONTENT_WIDTH, "import_ftb",
                () -> send(CloudworksNetwork.Operation.TEAM_IMPORT, ""));
        private final MekanismButton transfer;
        private final MekanismButton dissolve;
        private boolean confirmDissolve;

        OperationsWindow() {
            super(GuiCloudTeamWindow.this.gui(), childX(WIDTH), childY(146), WIDTH, 146,
                    CloudworksWindowTypes.CLOUD_TEAM_OPERATIONS);
            // Opens the parent's transfer window, which the parent tracks in `transferWindow`.
            transfer = operationButton(8, 76, CONTENT_WIDTH, "owner", GuiCloudTeamWindow.this::openTransfer);
            dissolve = operationButton(8, 100, CONTENT_WIDTH, "dissolve", this::dissolveTeam);
        }

        // The first click only arms the button; the second one dissolves the team.
        private void dissolveTeam() {
            // Once armed, `confirmDissolve` stays set for the rest of this window's life.
            if (!isOwner()) {
                return;
            }
            if (confirmDissolve) {
                send(CloudworksNetwork.Operation.TEAM_DISSOLVE, "");
            } else {
                confirmDissolve = true;
                dissolve.setMessage(CloudworksTeamGui.text("confirm_dissolve"));
            }
        }

        private MekanismButton operationButton(int x, int y, int width, String key, Runnable action) {
            return addChild(new MekanismButton(gui(), relativeX + x, relativeY + y, width, 18,
                    CloudworksTeamGui.text(key), action, null));
        }

        @Override
        public void tick() {
            super.tick();
            if (!isOwner()) {
                closeLater(this);
                return;
            }
            // Import depends on the snapshot's `ftbAvailable` flag. Transfer needs at least one
            // member besides the owner and no transfer window already open.
            importFtb.active = team.ftbAvailable;
            transfer.active = team.members.size() > 1 && transferWindow == null;
        }

        @Override
        public void renderForeground(int mouseX, int mouseY) {
            super.renderForeground(mouseX, mouseY);
            drawTitleText(CloudworksTeamGui.text("operations"), 5);
            // Shows the native label when no FTB binding is set, otherwise the localized binding
            // text with the binding's name.
            drawScaledScrollingString(team.ftbBinding.isEmpty() ? CloudworksTeamGui.text("native")
                            : new TextComponentString(LangUtils.localizeWithFormat("cloudworks.team.binding", team.ftbBinding)),
                    8, 26, IFancyFontRenderer.TextAlignment.LEFT, titleTextColor(), CONTENT_WIDTH, 0, false, 0.8F, 0L);
            feedback(this, 8, 127, CONTENT_WIDTH);
        }
    }

    /**
     * Picks a non-owner member to receive ownership. It needs two clicks on the same target and
     * then waits for the server's next snapshot.
     */
    private final class TransferWindow extends GuiWindow {
        private UUID selectedTarget;
        /**
         * Target armed by the first click. It is cleared when the selection changes, the target
         * leaves, or a reply arrives.
         */
        private UUID confirmedTarget;
        private boolean waiting;
        /**
         * View version at the moment of sending. Any later version counts as the server's reply.
         */
        private long submittedVersion;
        private final MekanismButton confirm;

        TransferWindow() {
            super(GuiCloudTeamWindow.this.gui(), childX(WIDTH), childY(MEMBER_WINDOW_HEIGHT), WIDTH, MEMBER_WINDOW_HEIGHT,
                    CloudworksWindowTypes.CLOUD_TEAM_TRANSFER);
            addChild(new GuiCloudTeamPlayerList(gui(), relativeX + 8, relativeY + 26, CONTENT_WIDTH, 142, () -> {
                List<GuiCloudTeamPlayerList.Entry> entries = new ArrayList<>();
                for (CloudworksGuiData.Member member : team.members) {
                    // The current owner is never offered as a target, and entries are passed a
                    // false flag while a request is pending.
                    if (!member.id.equals(team.owner)) {
                        entries.add(new GuiCloudTeamPlayerList.Entry(member.id, member.id, member.name,
                                CloudworksTeamGui.text(member.online ? "online" : "offline").func_150260_c(),
                                0xFFB8BEC2, isOwner() && !waiting));
                    }
                }
                return entries;
            }, () -> selectedTarget, entry -> {
                UUID target = entry == null ? null : entry.id;
                // Choosing a different target disarms the previous one, so a stale arming cannot
                // transfer to a new pick.
                if (!Objects.equals(target, selectedTarget)) {
                    selectedTarget = target;
                    confirmedTarget = null;
                }
            }, CloudworksTeamGui.text("no_transfer_members")));
            confirm = addChild(new MekanismButton(gui(), relativeX + 8, relativeY + 176, CONTENT_WIDTH, 18,
                    CloudworksTeamGui.text("confirm_transfer"), this::confirmTransfer, null));
            confirm.active = false;
        }

        /**
         * True only while the selected target is still a member and is not the owner.
         */
        private boolean hasTarget() {
            for (CloudworksGuiData.Member member : team.members) {
                if (member.id.equals(selectedTarget) && !member.id.equals(team.owner)) {
                    return true;
                }
            }
            return false;
        }

        // The first click on a target arms it; a second click on the same target sends the transfer.
        private void confirmTransfer() {
            if (!isOwner() || waiting || !hasTarget()) {
                return;
            }
            // The first click with a new target only arms it and relabels the button.
            if (!selectedTarget.equals(confirmedTarget)) {
                confirmedTarget = selectedTarget;
                confirm.setMessage(CloudworksTeamGui.text("confirm_again"));
            } else {
                waiting = true;
                submittedVersion = container.viewVersion();
                container.sendAction(CloudworksNetwork.Operation.TEAM_OWNER, selectedTarget, "");
            }
        }

        @Override
        public void tick() {
            super.tick();
            if (!isOwner()) {
                closeLater(this);
                return;
            }
            // For example, with a submitted version of 7, the next snapshot at 8 ends the wait and
            // disarms. If ownership did move, the `isOwner` check above closes the window first.
            if (waiting && container.viewVersion() > submittedVersion) {
                waiting = false;
                confirmedTarget = null;
            }
            if (!hasTarget()) {
                confirmedTarget = null;
            }
            confirm.active = !waiting && hasTarget();
            // The label is rebuilt every tick from the armed state, so it resets whenever arming
            // is cleared.
            confirm.setMessage(CloudworksTeamGui.text(confirmedTarget == null ? "confirm_transfer" : "confirm_again"));
        }

        @Override
        public void renderForeground(int mouseX, int mouseY) {
            super.renderForeground(mouseX, mouseY);
            drawTitleText(CloudworksTeamGui.text("owner"), 5);
            feedback(this, 8, 198, CONTENT_WIDTH);
        }
    }

    /**
     * Small 26 by 18 inset tab with an icon. It is tinted blue when active and gray otherwise,
     * runs its action only while active, and shows a localized tooltip.
     */
    private static final class TeamTab extends GuiInsetElement<Void> {
        private final String tooltip;
        private final Runnable action;

        TeamTab(IGuiWrapper gui, int x, int y, String icon, String tooltip, Runnable action) {
            super(MekanismUtils.getResource(MekanismUtils.ResourceType.GUI, icon), gui,
                    null, x, y, 26, 18, true);
            this.tooltip = tooltip;
            this.action = action;
        }

        protected void colorTab() {
            MekanismRenderer.color(active ? 0xFF76A6BA : 0xFF888888);
        }

        public void onClick(double mouseX, double mouseY, int button) {
            if (active) {
                action.run();
            }
        }

        @Override
        public void renderToolTip(int mouseX, int mouseY) {
            super.renderToolTip(mouseX, mouseY);
            displayTooltip(CloudworksTeamGui.text(tooltip), mouseX, mouseY);
        }
    }
}
