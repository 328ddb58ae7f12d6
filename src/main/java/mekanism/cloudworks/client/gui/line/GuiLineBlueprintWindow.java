/*
 * A client window for browsing, previewing, copying, deleting and pasting line blueprints, and for
 * handing a checked blueprint to a placement callback. Every action goes through
 * container.requestBlueprint. Replies come back later: tick notices a new reply when
 * container.blueprintVersion() differs from the stored version, then acts on it according to its
 * operation. The library arrives in pages that build up in all, and filter copies the matching
 * entries into shown, whose order matches the list rows. Placing takes two steps: a PRECHECK or
 * PARSE request sets placing, and a matching successful reply calls place and closes the window.
 */
package mekanism.cloudworks.client.gui.line;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.scroll.GuiTextScrollList;
import mekanism.client.gui.element.text.GuiTextField;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.client.gui.CloudworksViewport;
import mekanism.cloudworks.client.gui.element.GuiCloudQIOResourceGrid;
import mekanism.cloudworks.common.blueprint.CloudworksBlueprint;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.PacketCloudworksBlueprint;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.common.util.LangUtils;

import net.minecraft.util.text.TextComponentString;

public final class GuiLineBlueprintWindow extends GuiLineWindow {
    private final ContainerCloudworks container;
    private final UUID line;
    private boolean canPlace;
    private final Consumer<CloudworksBlueprint> place;
    private final GuiTextField playerFilter;
    private final GuiTextField nameFilter;
    private final GuiTextField code;
    private final GuiTextScrollList list;
    private final GuiLineCanvas preview;
    private final GuiCloudQIOResourceGrid markers;
    private final CloudworksLineEditorModel previewModel = new CloudworksLineEditorModel();
    private final MekanismButton mode;
    private final MekanismButton placeButton;
    private final MekanismButton copy;
    private final MekanismButton delete;
    private final MekanismButton parse;
    private final MekanismButton players;
    /**
     * all holds every entry received across LIST pages, while shown holds only the filtered
     * entries, index for index with the list rows, so a row index can be used directly on shown.
     */
    private final List<PacketCloudworksBlueprint.Metadata> all = new ArrayList<>();
    private final List<PacketCloudworksBlueprint.Metadata> shown = new ArrayList<>();
    /**
     * Last container blueprint version this window has handled; tick compares it with the
     * container to tell whether a new reply is waiting.
     */
    private long version;
    private UUID selected;
    private CloudworksBlueprint selectedBlueprint;
    /**
     * Key of the filter last applied, as player and name joined by a newline; filter skips its
     * rebuild while the key is unchanged.
     */
    private String query = "";
    private String feedback = "";
    private boolean pastePage;
    /**
     * Delete needs two clicks: the first only sets this flag and relabels the button, and any
     * change of selection resets it.
     */
    private boolean deleteConfirmed;
    /**
     * Set while a PARSE or PRECHECK reply is awaited; those replies are acted on only while it is
     * set.
     */
    private boolean placing;

    public GuiLineBlueprintWindow(IGuiWrapper gui, ContainerCloudworks container, UUID line, boolean canPlace, Consumer<CloudworksBlueprint> place) {
        // Width is min(500, gui width - 16), centred with at least 8 on the left; for a gui width
        // of 600 the width is 500 and x is 50. Height is gui height - 48, clamped to 150..264, so
        // a gui height of 250 gives 202.
        super(gui, Math.max(8, (gui.getWidth() - Math.min(500, gui.getWidth() - 16)) / 2), 24, Math.min(500, gui.getWidth() - 16),
              Math.max(150, Math.min(264, gui.getHeight() - 48)), "blueprint_library", type("blueprints"));
        this.container = container;
        this.line = line;
        this.canPlace = canPlace;
        this.place = place;
        // Width of the list column: for a window width of 500 it is min(170, 236) = 170, and for
        // 300 it is 136.
        int leftWidth = Math.min(170, (width - 28) / 2);
        playerFilter = addChild(new GuiTextField(gui, relativeX + 8, relativeY + 25, leftWidth - 21, 18).setMaxLength(64));
        players = addChild(new MekanismButton(gui, relativeX + leftWidth - 10, relativeY + 25, 18, 18, new TextComponentString(">"),
              this::nextPlayer, null));
        nameFilter = addChild(new GuiTextField(gui, relativeX + leftWidth + 12, relativeY + 25, Math.max(25, width - leftWidth - 100), 18)
              .setMaxLength(64));
        mode = addChild(new MekanismButton(gui, relativeX + width - 80, relativeY + 25, 72, 18,
              new TextComponentString(tr("blueprint_paste")), () -> {
            pastePage = !pastePage;
            updateVisibility();
        }, null));
        list = addChild(createBlueprintList(gui, relativeX + 8, relativeY + 59, leftWidth, height - 90, this::selectBlueprint));
        // Read-only preview: its edit callbacks do nothing, the graph is always the empty one, and
        // it draws whatever draft previewModel currently holds.
        preview = addChild(new GuiLineCanvas(gui, relativeX + leftWidth + 12, relativeY + 59, width - leftWidth - 20, height - 114, new CloudworksViewport(),
              previewModel, () -> previewModel.draft, () -> CloudworksGuiData.EMPTY.graph, () -> false, id -> {
        }, id -> {
        }, () -> -1L));
        preview.preview(true);
        // Column count is (width - leftWidth - 30) / 18, clamped to 1..10; 500 and 170 give 300 /
        // 18 = 16, so 10 columns. Each marker of the previewed draft is listed with an amount of
        // 1.
        markers = addChild(new GuiCloudQIOResourceGrid(gui, relativeX + leftWidth + 12, relativeY + height - 51, Math.min(10, Math.max(1, (width - leftWidth - 30) / 18)), 1,
              () -> {
                  List<GuiCloudQIOResourceGrid.Entry> entries = new ArrayList<>();
                  if (previewModel.draft != null) {
                      previewModel.draft.markers.forEach(marker -> entries.add(new GuiCloudQIOResourceGrid.Entry(marker, 1L)));
                  }
                  return entries;
              }));
        // Three equal buttons across the bottom with 3 pixel gaps; a window width of 500 gives 159
        // each.
        int buttonWidth = Math.max(30, (width - 22) / 3);
        placeButton = addChild(new MekanismButton(gui, relativeX + 8, relativeY + height - 25, buttonWidth, 18,
              new TextComponentString(tr("blueprint_place")), this::placeSelected, null));
        copy = addChild(new MekanismButton(gui, relativeX + 11 + buttonWidth, relativeY + height - 25, buttonWidth, 18,
              new TextComponentString(tr("blueprint_copy")), () -> request(PacketCloudworksBlueprint.COPY, selected, ""), null));
        delete = addChild(new MekanismButton(gui, relativeX + 14 + buttonWidth * 2, relativeY + height - 25, buttonWidth, 18,
              new TextComponentString(tr("blueprint_delete")), this::deleteSelected, null));
        // The code field sits where the list sits; updateVisibility shows only one page at a time,
        // so they never overlap on screen.
        code = addChild(new GuiTextField(gui, relativeX + 8, relativeY + 59, width - 16, 18).setMaxLength(36));
        parse = addChild(new MekanismButton(gui, relativeX + 8, relativeY + 83, Math.max(40, width - 16), 18,
              new TextComponentString(tr("blueprint_parse")), () -> {
            if (!canPlace) return;
            placing = true;
            request(PacketCloudworksBlueprint.PARSE, null, code.getText().trim());
        }, null));
        // Recording the current version before the first request keeps a reply already stored in
        // the container from being handled as this window's.
        version = container.blueprintVersion();
        requestList(0);
        updateVisibility();
    }

    /**
     * Plain requests carry no blueprint, zero offsets and an empty set; only placeSelected and
     * requestList send other values.
     */
    private void request(int operation, UUID entry, String text) {
        container.requestBlueprint(operation, line, entry, text, null, 0, 0, Collections.emptySet());
    }

    private void requestList(int offset) {
        container.requestBlueprint(PacketCloudworksBlueprint.LIST, line, null, "", null, offset, 0, Collections.emptySet());
    }

    /**
     * Forwards each selection change to onSelection after the list has updated its own selection.
     */
    static GuiTextScrollList createBlueprintList(IGuiWrapper gui, int x, int y, int width, int height, IntConsumer onSelection) {
        return new GuiTextScrollList(gui, x, y, width, height) {
            @Override
            protected void setSelected(int index) {
                super.setSelected(index);
                onSelection.accept(index);
            }
        };
    }

    /**
     * Cycles the player filter through "" and then each distinct exporter name in case-insensitive
     * order. With names ["", "a", "B"] and text "B", index 2 becomes 0, so the filter clears. Text
     * that is not in the list gives indexOf -1, which moves to index 0 as well.
     */
    private void nextPlayer() {
        List<String> names = new ArrayList<>();
        names.add("");
        all.stream().map(entry -> entry.exporterName).distinct().sorted(String.CASE_INSENSITIVE_ORDER).forEach(names::add);
        int current = names.indexOf(playerFilter.getText());
        playerFilter.setText(names.get((current + 1) % names.size()));
    }

    private void selectBlueprint(int index) {
        // Clicks while busy or outside shown are ignored. The previous blueprint and preview are
        // dropped, and the READ reply fills them in again in tick.
        if (container.blueprintBusy() || index < 0 || index >= shown.size()) return;
        selected = shown.get(index).id;
        selectedBlueprint = null;
        deleteConfirmed = false;
        delete.setMessage(new TextComponentString(tr("blueprint_delete")));
        previewModel.draft = null;
        placing = false;
        request(PacketCloudworksBlueprint.READ, selected, "");
    }

    public void setCanPlace(boolean canPlace) {
        this.canPlace = canPlace;
    }

    private void placeSelected() {
        // Sends the whole selected blueprint for a PRECHECK; place is called only from tick when
        // the reply returns a blueprint.
        if (!canPlace || selectedBlueprint == null) return;
        placing = true;
        container.requestBlueprint(PacketCloudworksBlueprint.PRECHECK, line, null, "", selectedBlueprint, 0, 0, Collections.emptySet());
    }

    private void deleteSelected() {
        if (!deleteConfirmed) {
            deleteConfirmed = true;
            delete.setMessage(new TextComponentString(tr("confirm_delete")));
        } else request(PacketCloudworksBlueprint.DELETE, selected, "");
    }

    /**
     * Case-insensitive substring match on exporter and name; an empty filter matches every entry.
     * Runs every tick, so the key check stops it rebuilding each frame, and any rebuild clears the
     * selection.
     */
    private void filter() {
        String player = playerFilter.getText().trim().toLowerCase(Locale.ROOT);
        String name = nameFilter.getText().trim().toLowerCase(Locale.ROOT);
        // The newline separator keeps, for example, player "ab" with name "c" different from
        // player "a" with name "bc".
        String next = player + "\n" + name;
        if (query.equals(next)) return;
        query = next;
        shown.clear();
        List<String> labels = new ArrayList<>();
        // Times are formatted in the client's default time zone.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (PacketCloudworksBlueprint.Metadata entry : all) {
            if (entry.exporterName.toLowerCase(Locale.ROOT).contains(player) && entry.name.toLowerCase(Locale.ROOT).contains(name)) {
                shown.add(entry);
                labels.add(entry.name + " / " + entry.exporterName + " / " + time.format(new Date(entry.time)));
            }
        }
        list.setText(labels);
        clearSelection();
    }

    private void clearSelection() {
        selected = null;
        selectedBlueprint = null;
        previewModel.draft = null;
        list.clearSelection();
        deleteConfirmed = false;
        delete.setMessage(new TextComponentString(tr("blueprint_delete")));
    }

    private void updateVisibility() {
        markers.visible = preview.visible = list.visible = players.visible = nameFilter.visible = playerFilter.visible = !pastePage;
        placeButton.visible = copy.visible = delete.visible = !pastePage;
        parse.visible = pastePage;
        code.visible = pastePage;
        mode.setMessage(new TextComponentString(tr(pastePage ? "blueprint_library" : "blueprint_paste")));
    }

    @Override
    public void tick() {
        super.tick();
        if (version != container.blueprintVersion()) {
            version = container.blueprintVersion();
            PacketCloudworksBlueprint.Result result = container.blueprintResult;
            // On an error, clearing placing for PARSE or PRECHECK stops a later reply from placing
            // a blueprint without a new request.
            if (!result.error.isEmpty()) {
                feedback = LangUtils.localize(result.error);
                if (result.operation == PacketCloudworksBlueprint.PARSE || result.operation == PacketCloudworksBlueprint.PRECHECK) placing = false;
            } else if (result.operation == PacketCloudworksBlueprint.LIST) {
                // Offset 0 starts a fresh library and later pages are appended; while more remain,
                // the next page is requested from nextOffset.
                if (result.pageOffset == 0) all.clear();
                all.addAll(result.entries);
                // Force the list to be rebuilt even if the filter text is unchanged
                query = "\0";
                filter();
                if (result.hasMore && !container.blueprintBusy()) requestList(result.nextOffset);
            } else if (result.operation == PacketCloudworksBlueprint.READ && selected != null) {
                selectedBlueprint = result.blueprint;
                previewModel.draft = selectedBlueprint.draft();
                preview.fit();
                feedback = summary(selectedBlueprint);
            } else if ((result.operation == PacketCloudworksBlueprint.PARSE || result.operation == PacketCloudworksBlueprint.PRECHECK) && placing) {
                placing = false;
                // If placing was revoked in the meantime, or the reply holds no blueprint, nothing
                // is placed and the invalid message is shown.
                if (canPlace && result.blueprint != null) {
                    feedback = summary(result.blueprint);
                    place.accept(result.blueprint);
                    close();
                    // Returning skips the button updates below, because the window has just
                    // closed.
                    return;
                }
                feedback = LangUtils.localize("cloudworks.error.blueprint_invalid");
            } else if (result.operation == PacketCloudworksBlueprint.DELETE) {
                // After a delete the selection is dropped and the library reloads from the first
                // page.
                clearSelection();
                requestList(0);
            }
        }
        // Runs each tick so text typed into either filter field shows up in the list without any
        // other event.
        filter();
        boolean ready = !container.blueprintBusy();
        placeButton.active = canPlace && ready && selectedBlueprint != null;
        copy.active = ready && selectedBlueprint != null;
        // The selected entry is looked up by id in shown; delete appears only when that entry has
        // canDelete set.
        PacketCloudworksBlueprint.Metadata entry = shown.stream().filter(value -> value.id.equals(selected)).findFirst().orElse(null);
        delete.visible = !pastePage && entry != null && entry.canDelete;
        delete.active = ready && entry != null;
        // Parse needs placing rights, an idle container and code that is not blank after trimming.
        parse.active = canPlace && ready && !code.getText().trim().isEmpty();
        mode.active = ready;
        list.active = ready;
    }

    /**
     * Its second argument counts machines plus channels; for 3 machines, 2 channels and 4 links
     * the arguments are 5, 4 and 2.
     */
    private static String summary(CloudworksBlueprint blueprint) {
        CloudworksLineDraft draft = blueprint.draft();
        return LangUtils.localizeWithFormat("cloudworks.editor.blueprint_summary", draft.name, draft.machines.size() + draft.channels.size(),
              draft.links.size(), draft.channels.size());
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        if (!pastePage) {
            drawScrollingString(new TextComponentString(tr("blueprint_player")), 8, 16, IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 140, 1, false);
            // The x position uses the same leftWidth formula as the constructor, so this label
            // lines up with the name filter.
            drawScrollingString(new TextComponentString(tr("blueprint_name")), Math.min(170, (width - 28) / 2) + 12, 16, IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 100, 1,
                  false);
        }
        // The feedback line sits at y 47, between the filter row and the list, and is drawn on
        // both pages.
        drawScrollingString(new TextComponentString(feedback), 8, 47, IFancyFontRenderer.TextAlignment.LEFT, 0x404040, width - 16, 1, false);
    }
}
