/*
 * Renders and drives an interactive node-graph canvas for a line draft: a grid, cards for
 * machines, auxiliary nodes and channels, curved wires between their ports, area overlays, box
 * selection and a placeable blueprint ghost. cards() turns the supplied draft into Card and Port
 * objects. It caches them by draft instance and model version and sorts them by a persistent
 * back-to-front order that bringToFront updates. drawBackground paints everything in world space
 * under the viewport's translation and scale, clipped to the element. Mouse input runs click, then
 * drag, then release: click picks one of ghost placement, diagnostic filtering, panning, linking,
 * selecting or dragging; drag moves nodes from stored origins; release commits moves and links
 * through the model or the supplied callbacks.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import mekanism.api.qio.resource.QIOResourceCodecRegistry;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.client.gui.GuiUtils;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.client.render.MekanismRenderer;
import mekanism.cloudworks.api.CloudworksAreaGeometry;
import mekanism.cloudworks.api.client.AreaRenderContext;
import mekanism.cloudworks.api.client.AreaRenderDescriptor;
import mekanism.cloudworks.api.client.CloudworksModuleAreas;
import mekanism.cloudworks.api.module.ModuleArea;
import mekanism.cloudworks.api.node.CloudworksAuxiliaryNodeType;
import mekanism.cloudworks.api.node.CloudworksPortDefinition;
import mekanism.cloudworks.client.gui.CloudworksViewport;
import mekanism.cloudworks.client.gui.element.CloudworksResourceIcon;
import mekanism.cloudworks.common.blueprint.CloudworksBlueprint;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.network.data.node.Node;
import mekanism.cloudworks.common.registry.CloudworksAuxiliaryNodeRegistry;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.cloudworks.common.service.CloudworksDraftGeometry;
import mekanism.cloudworks.common.service.CloudworksNodeEnvironment;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetype;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetypes;
import mekanism.cloudworks.common.special.CloudworksSpecialResourceNames;
import mekanism.common.util.LangUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentString;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

public final class GuiLineCanvas extends GuiElement {
    /**
     * World-unit width shared by every card; output ports are anchored on its right edge and input
     * ports on its left.
     */
    public static final int CARD_WIDTH = 132;
    private static final ResourceLocation HAZARD_TEXTURE = new ResourceLocation("cloudworks", "textures/cloudworks/gui/hazard-stripe.png");
    private final CloudworksViewport viewport;
    private final CloudworksLineEditorModel model;
    /**
     * Codec ids registered when the canvas was built. Plain channels whose resources all use these
     * codecs share this exact list, and cards() relies on that identity to tell whether it had to
     * make a copy.
     */
    private final List<String> channelCodecs;
    /**
     * Per-channel port lists, reused while the channel's mode, codec list and archetype stay
     * equal, so Port objects keep their identity across rebuilds; entries for removed cards are
     * pruned in cards().
     */
    private final Map<UUID, CachedChannelPorts> cachedChannelPorts = new HashMap<>();
    private final Supplier<CloudworksLineDraft> configuration;
    private final Supplier<CloudworksGuiData.Graph> runtime;
    private final BooleanSupplier editable;
    private final Consumer<UUID> openNodeProperties;
    private final Consumer<UUID> openLinkProperties;
    private final LongSupplier sampleTick;
    /**
     * dragging is the card grabbed by the current press; lastSelected and lastClick together
     * detect a second click on the same card within 350 ms.
     */
    private UUID dragging, lastSelected;
    /**
     * Port a new wire is being pulled from, or null when no link is in progress.
     */
    private Port linking;
    private boolean panning;
    /**
     * lastX and lastY hold the screen position of the previous pan step so each drag pans only by
     * the movement since then.
     */
    private double lastX, lastY, grabX, grabY;
    private long lastClick;
    /**
     * Back-to-front drawing order of card ids: later entries are drawn last and are hit-tested
     * first by click and portAt.
     */
    private final List<UUID> cardOrder = new ArrayList<>();
    private CloudworksBlueprint ghost;
    /**
     * placeGhost receives the snapped world anchor when the ghost is placed; savedMoveSelection
     * parks the batch-move handler while a ghost is shown.
     */
    private BiConsumer<Integer, Integer> placeGhost, savedMoveSelection;
    private boolean boxSelecting;
    /**
     * True while the current drag offset fails CloudworksDraftGeometry.canMove; it tints the
     * selected cards red and stops release from committing the move.
     */
    private boolean collision;
    private boolean diagnostics;
    private boolean preview;
    private double boxX, boxY, boxEndX, boxEndY;
    private double dragStartX, dragStartY;
    private int moveX, moveY;
    /**
     * Position of each selected node when the drag began. Every drag step first resets the nodes
     * to these values and then adds the total offset, so offsets never pile up.
     */
    private final Map<UUID, int[]> dragOrigins = new HashMap<>();
    private BiConsumer<Integer, Integer> moveSelection;
    private CloudworksDiagnosticCategory diagnosticFilter;
    /**
     * Watched client values behind cachedScaleFactor; -1 ensures the first draw computes the
     * factor.
     */
    private int cachedDisplayWidth = -1, cachedDisplayHeight = -1, cachedGuiScale = -1;
    private int cachedScaleFactor = 1;
    private CloudworksLineDraft cachedDraft;
    /**
     * Long.MIN_VALUE makes the next cards() call rebuild even when the draft instance is
     * unchanged.
     */
    private long cachedDraftVersion = Long.MIN_VALUE;
    private List<Card> cachedCards = Collections.emptyList();

    /**
     * The handler receives the snapped offset of a committed drag; while a ghost is active it is
     * held in savedMoveSelection instead.
     */
    public void batchMove(final BiConsumer<Integer, Integer> handler) {
        moveSelection = handler;
    }

    /**
     * Saves the move handler only when no ghost is active yet, so swapping one ghost for another
     * still restores the original handler rather than the null set below. Any link, drag, box
     * selection or pan in progress is dropped.
     */
    public void ghost(final CloudworksBlueprint blueprint, final BiConsumer<Integer, Integer> handler) {
        if (ghost == null) {
            savedMoveSelection = moveSelection;
        }
        ghost = blueprint;
        placeGhost = handler;
        linking = null;
        dragging = null;
        boxSelecting = false;
        panning = false;
        dragOrigins.clear();
        moveSelection = null;
    }

    /**
     * Returns false when there is no ghost; otherwise drops it and restores the move handler that
     * ghost() parked.
     */
    public boolean cancelGhost() {
        if (ghost == null) {
            return false;
        }
        ghost = null;
        placeGhost = null;
        moveSelection = savedMoveSelection;
        savedMoveSelection = null;
        return true;
    }

    public boolean hasGhost() {
        return ghost != null;
    }

    /**
     * Panning is left out here; mouseDragged and mouseReleased test it on their own.
     */
    public boolean interacting() {
        return dragging != null || linking != null || boxSelecting;
    }

    public void preview(final boolean preview) {
        this.preview = preview;
    }

    /**
     * Turning diagnostics off also clears the category filter, so turning them on again starts
     * unfiltered.
     */
    public void diagnostics(final boolean enabled) {
        diagnostics = enabled;
        if (!enabled) {
            diagnosticFilter = null;
        }
    }

    public GuiLineCanvas(final IGuiWrapper gui, final int x, final int y, final int w, final int h, final CloudworksViewport viewport, final CloudworksLineEditorModel model, final Supplier<CloudworksLineDraft> configuration, final Supplier<CloudworksGuiData.Graph> runtime,
          final BooleanSupplier editable, final Consumer<UUID> openNodeProperties, final Consumer<UUID> openLinkProperties, final LongSupplier sampleTick) {
        super(gui, x, y, w, h);
        this.viewport = viewport;
        this.model = model;
        this.configuration = configuration;
        this.runtime = runtime;
        this.editable = editable;
        this.openNodeProperties = openNodeProperties;
        this.openLinkProperties = openLinkProperties;
        this.sampleTick = sampleTick;
        final var codecs = new ArrayList<String>();
        // Codec keys are turned into strings once here; channel port lists and caches compare
        // codecs as strings.
        QIOResourceCodecRegistry.INSTANCE.getCodecs().keySet().forEach(codec -> codecs.add(codec.toString()));
        channelCodecs = Collections.unmodifiableList(codecs);
    }

    /**
     * Returns the world x at which a card would be centred horizontally in the element, clamped to
     * ±1,000,000. If the viewport maps mid-width to world x 150, the result is 150 - 66 = 84.
     */
    public int centerX() {
        return (int) Math.max(-1_000_000, Math.min(1_000_000, viewport.worldX(width / 2.0) - CARD_WIDTH / 2.0));
    }

    public int centerY() {
        // Same as centerX for the vertical axis, shifted up by 40 world units and clamped to the
        // same range.
        return (int) Math.max(-1_000_000, Math.min(1_000_000, viewport.worldY(height / 2.0) - 40));
    }

    /**
     * Converts an absolute screen x to element-relative before the viewport maps it to world
     * space.
     */
    private double worldX(final double x) {
        return viewport.worldX(x - getX());
    }

    private double worldY(final double y) {
        return viewport.worldY(y - getY());
    }

    /**
     * While a card is dragged, the draft's nodes are moved in place between calls, so the cache is
     * bypassed and cards are rebuilt each time.
     */
    private List<Card> cards() {
        final var draft = configuration.get();
        if (dragging != null) {
            return cards(draft, true);
        }
        final long version = model.draftVersion();
        // Rebuilds when either the draft instance or the model's version differs from the cached
        // pair.
        if (draft != cachedDraft || version != cachedDraftVersion) {
            cachedDraft = draft;
            cachedDraftVersion = version;
            cachedCards = cards(draft, true);
        }
        return cachedCards;
    }

    /**
     * Builds cards in the order machines, auxiliaries, channels. With preserveOrder false, as for
     * the ghost, it skips the z-order bookkeeping and the channel port cache, and it returns cards
     * in build order.
     */
    private List<Card> cards(final CloudworksLineDraft draft, final boolean preserveOrder) {
        final var result = new ArrayList<Card>();
        if (draft == null) {
            return result;
        }
        for (final var m : draft.machines) {
            final var ports = new ArrayList<Port>();
            final var layout = CloudworksNodeMechanisms.slots(m);
            // A machine without a slot layout still gets a card, just with no ports.
            if (layout != null) {
                for (final var slot : layout.slots()) {
                    ports.add(new Port(m.id, CloudworksPortDefinition.machine(slot), false, null));
                }
            }
            result.add(new Card(m.id, m.x, m.y, m.type.func_82833_r(), m.type, m.count, m.active, ports));
            // A non-null waiting group marks the card as waiting; the group id is kept so click
            // can select every card in that group.
            result.get(result.size() - 1).waiting = m.waiting != null;
            result.get(result.size() - 1).waitingGroup = m.waiting;
            result.get(result.size() - 1).missing = m.missing;
        }
        for (final var auxiliary : draft.auxiliaries) {
            final var ports = new ArrayList<Port>();
            final var type = CloudworksAuxiliaryNodeRegistry.byItem(auxiliary.type);
            if (type != null) {
                for (final var definition : type.ports()) {
                    ports.add(new Port(auxiliary.id, definition, true, null));
                }
            }
            // An auxiliary whose item has no registered type still shows up, with the invalid-node
            // label and no ports.
            final var label = type == null ? GuiLineWindow.tr("auxiliary_node_invalid") : GuiLineWindow.tr(type.translationKey());
            result.add(new Card(auxiliary.id, auxiliary.x, auxiliary.y, label, auxiliary.type, 1, auxiliary.active, ports));
        }
        for (final var channel : draft.channels) {
            // The first resource, if any, sets the icon and, for special channels, the label and
            // the only codec.
            final var selectedResource = channel.resources.isEmpty() ? null : channel.resources.get(0).descriptor;
            List<String> codecs;
            // Plain channel: use the shared registry list unless some resource uses an
            // unregistered codec. In that case copy the list and append the extra codecs once
            // each, keeping order. With registered [a, b] and resources using [c, a], the ports
            // come from [a, b, c].
            if (channel.archetypeId == null || channel.archetypeId.isEmpty()) {
                codecs = channelCodecs;
                for (final var resource : channel.resources) {
                    final var id = resource.descriptor.getCodecId().toString();
                    if (!channelCodecs.contains(id)) {
                        codecs = new ArrayList<>(channelCodecs);
                        break;
                    }
                }
                // Reference comparison: a different instance means a copy was made above and needs
                // the extra codecs added.
                if (codecs != channelCodecs) {
                    final var unique = new LinkedHashSet<>(codecs);
                    for (final var resource : channel.resources) {
                        unique.add(resource.descriptor.getCodecId().toString());
                    }
                    codecs = new ArrayList<>(unique);
                }
            } else {
                // Special archetypes expose ports only for the first resource's codec, and none
                // when the channel has no resources.
                codecs = selectedResource == null ? Collections.emptyList() : Collections.singletonList(selectedResource.getCodecId().toString());
            }
            final String archetypeId = channel.archetypeId == null ? "" : channel.archetypeId;
            final List<Port> ports;
            // Cached ports are only used for ordered builds outside a drag; the ghost and drag
            // paths always create fresh ports.
            if (preserveOrder && dragging == null) {
                var cached = cachedChannelPorts.get(channel.id);
                // The cache entry is replaced when mode, codec list contents or archetype differ
                // from what it was built with.
                if (cached == null || cached.mode != channel.mode || !cached.codecs.equals(codecs) || !cached.archetypeId.equals(archetypeId)) {
                    cached = new CachedChannelPorts(channel.mode, codecs, archetypeId, channel.id);
                    cachedChannelPorts.put(channel.id, cached);
                }
                ports = cached.ports;
            } else {
                ports = createChannelPorts(channel.id, archetypeId, channel.mode, codecs);
            }
            final var special = channel.archetypeId == null || channel.archetypeId.isEmpty() ? null : CloudworksSpecialNodeArchetypes.get(channel.archetypeId);
            // Label order: plain channels use their mode's translation; an unknown archetype gets
            // the invalid label; a known environment source uses its own translation; any other
            // special channel is named after its first resource.
            final var label = special == null ? (channel.archetypeId == null || channel.archetypeId.isEmpty() ? GuiLineWindow.tr("channel_" + channel.mode.name().toLowerCase(
                  Locale.ROOT)) : GuiLineWindow.tr("special_node_invalid")) : CloudworksNodeEnvironment.source(archetypeId) ? LangUtils.localize(special.translationKey()) : CloudworksSpecialResourceNames.node(selectedResource);
            result.add(new Card(channel.id, channel.x, channel.y, label, CloudworksChannelIcons.stack(channel.archetypeId, channel.mode, selectedResource), 1, channel.active, ports));
            result.get(result.size() - 1).waiting = channel.waiting != null;
            result.get(result.size() - 1).waitingGroup = channel.waiting;
            // Only special channels render their resource as the icon; plain channels rely on the
            // item stack chosen above.
            if (special != null) {
                result.get(result.size() - 1).resourceIcon = selectedResource;
            }
        }
        if (!preserveOrder) {
            return result;
        }
        final var alive = new HashSet<UUID>();
        for (final var card : result) {
            alive.add(card.id);
        }
        // Drops ids of vanished cards from the order and from the port cache, then appends new ids
        // at the end, so newly added cards are drawn on top.
        cardOrder.retainAll(alive);
        cachedChannelPorts.keySet().retainAll(alive);
        final var known = new HashSet<>(cardOrder);
        for (final var card : result) {
            if (known.add(card.id)) {
                cardOrder.add(card.id);
            }
        }
        final var order = new HashMap<UUID, Integer>();
        for (int i = 0; i < cardOrder.size(); i++) {
            order.put(cardOrder.get(i), i);
        }
        // Every card id is in order at this point, so the lookup never misses and cards come out
        // back to front.
        result.sort(Comparator.comparingInt(card -> order.get(card.id)));
        return result;
    }

    /**
     * Only plain channels (empty archetype) pass their mode to the ports; special channels pass
     * null, which compatible() hands to allowsDirectLink.
     */
    private static List<Port> createChannelPorts(final UUID id, final String archetypeId, final CloudworksChannelNode.Mode mode, final List<String> codecs) {
        final var ports = new ArrayList<Port>();
        for (final var definition : CloudworksSpecialNodeArchetype.channelPorts(archetypeId, mode, codecs)) {
            ports.add(new Port(id, definition, true, archetypeId.isEmpty() ? mode : null));
        }
        return ports;
    }

    /**
     * Snapshot of the inputs a channel's ports were built from, plus the ports themselves. The
     * codec list is copied so later changes to the caller's list cannot alter the key.
     */
    private static final class CachedChannelPorts {
        final CloudworksChannelNode.Mode mode;
        final List<String> codecs;
        final String archetypeId;
        final List<Port> ports;

        CachedChannelPorts(final CloudworksChannelNode.Mode mode, final List<String> codecs, final String archetypeId, final UUID node) {
            this.mode = mode;
            this.codecs = new ArrayList<>(codecs);
            this.archetypeId = archetypeId == null ? "" : archetypeId;
            this.ports = createChannelPorts(node, this.archetypeId, mode, this.codecs);
        }
    }

    /**
     * An empty draft fits a default box of one card width by 100 units at the origin; otherwise it
     * fits the union of all card rectangles.
     */
    public void fit() {
        final var all = cards();
        if (all.isEmpty()) {
            viewport.fit(0, 0, CARD_WIDTH, 100, width, height);
            return;
        }
        // Extreme sentinels so the first card sets every bound.
        double minX = Double.MAX_VALUE;
        double minY = minX;
        double maxX = -minX;
        double maxY = -minX;
        for (final var card : all) {
            minX = Math.min(minX, card.x);
            minY = Math.min(minY, card.y);
            maxX = Math.max(maxX, card.x + CARD_WIDTH);
            maxY = Math.max(maxY, card.y + card.height());
        }
        viewport.fit(minX, minY, maxX, maxY, width, height);
    }

    /**
     * Returns false when no card has the id. Otherwise it selects the node alone, drops any link,
     * drag or pan, raises the card and centres the view on the card's middle.
     */
    public boolean focusNode(final UUID id) {
        for (final var card : cards()) {
            if (!card.id.equals(id)) {
                continue;
            }
            model.selectedNode = id;
            model.selectedWire = null;
            linking = null;
            dragging = null;
            panning = false;
            lastSelected = null;
            bringToFront(id);
            viewport.center(card.x + CARD_WIDTH / 2.0, card.y + card.height() / 2.0, width, height);
            return true;
        }
        return false;
    }

    /**
     * Clearing the cached version forces the next cards() call to re-sort with the new order even
     * though the draft is unchanged.
     */
    private void bringToFront(final UUID id) {
        cardOrder.remove(id);
        cardOrder.add(id);
        cachedDraftVersion = Long.MIN_VALUE;
    }

    @Override
    public void drawBackground(final int mouseX, final int mouseY, final float partial) {
        // Drawing order: fill, grid, environment and auxiliary areas, wires, cards, hazard over
        // waiting cards, the live link, the selection box, the ghost, and finally the diagnostics
        // bar in screen space.
        super.drawBackground(mouseX, mouseY, partial);
        GlStateManager.func_179097_i();
        GuiUtils.fill(relativeX, relativeY, relativeX + width, relativeY + height, 0xFF24282B);
        final var nodes = cards();
        final var nodeStates = new HashMap<UUID, Node>();
        // Runtime node states keyed by id, used for card borders, status text and progress bars.
        for (final var state : runtime.get().nodes) {
            nodeStates.put(state.id, state);
        }
        final long sampledAt = sampleTick.getAsLong();
        final long sampledWorldTick = minecraft.field_71441_e == null ? -1 : minecraft.field_71441_e.func_82737_E();
        final var draft = configuration.get();
        // With no draft, only the background fill is drawn.
        if (draft == null) {
            MekanismRenderer.resetGuiRenderState();
            return;
        }
        // Recomputes the scale factor only when one of the three watched client values changes,
        // avoiding a new ScaledResolution every frame.
        if (cachedDisplayWidth != minecraft.field_71443_c || cachedDisplayHeight != minecraft.field_71440_d || cachedGuiScale != minecraft.field_71474_y.field_74335_Z) {
            cachedDisplayWidth = minecraft.field_71443_c;
            cachedDisplayHeight = minecraft.field_71440_d;
            cachedGuiScale = minecraft.field_71474_y.field_74335_Z;
            cachedScaleFactor = new ScaledResolution(minecraft).func_78325_e();
        }
        final int scaleFactor = cachedScaleFactor;
        // The scissor state is pushed and popped in the finally block. GL scissor boxes are in
        // window pixels counted from the bottom, so GUI coordinates are multiplied by the scale
        // factor and y is measured up from the bottom: scale 2, element y 50, height 100 and a
        // height value of 600 give a box starting 600 - 300 = 300 pixels up.
        GL11.glPushAttrib(GL11.GL_SCISSOR_BIT);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(getX() * scaleFactor, minecraft.field_71440_d - (getY() + height) * scaleFactor, width * scaleFactor, height * scaleFactor);
        GlStateManager.func_179094_E();
        try {
            // After this translate and scale, every coordinate below is in world units until the
            // finally block restores the transform.
            GlStateManager.func_179137_b(relativeX + viewport.x(), relativeY + viewport.y(), 0);
            GlStateManager.func_179139_a(viewport.scale(), viewport.scale(), 1);
            // Visible world rectangle. floorDiv aligns grid lines to multiples of 24 even for
            // negative values: left -30 starts at -48, not -24.
            final int left = (int) viewport.worldX(0), right = (int) viewport.worldX(width), top = (int) viewport.worldY(0), bottom = (int) viewport.worldY(height);
            for (int x = Math.floorDiv(left, 24) * 24; x < right; x += 24) {
                GuiUtils.fill(x, top, x + 1, bottom, 0xFF303639);
            }
            for (int y = Math.floorDiv(top, 24) * 24; y < bottom; y += 24) {
                GuiUtils.fill(left, y, right, y + 1, 0xFF303639);
            }
            // Ids reported by the environment and auxiliary area drawing are merged; those cards
            // get a small red marker.
            Set<UUID> nether = drawNetherAreas(draft, mouseX, mouseY);
            nether = new java.util.LinkedHashSet<>(nether);
            nether.addAll(drawAuxiliaryAreas(draft));
            // Wires whose end card or port cannot be resolved in the needed direction are skipped
            // and not drawn.
            for (final var link : draft.links) {
                final var a = port(nodes, link.source, link.sourcePort, true);
                final var b = port(nodes, link.target, link.targetPort, false);
                if (a == null || b == null) {
                    continue;
                }
                curve(a.x, a.y, b.x, b.y, link.id.equals(model.selectedWire) ? 0xFFFFCF61 : color(a.codec));
            }
            // Depth is cleared here so each card icon can be layered by its own increasing itemZ
            // offset.
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(GL11.GL_DEPTH_BUFFER_BIT);
            int itemZ = 0;
            for (final var card : nodes) {
                // Cards lying wholly outside the visible world rectangle are skipped.
                if (card.x > right || card.y > bottom || card.x + CARD_WIDTH < left || card.y + card.height() < top) {
                    continue;
                }
                final int x = card.x;
                final int y = card.y;
                final int h = card.height();
                GlStateManager.func_179097_i();
                GlStateManager.func_179132_a(false);
                final var state = nodeStates.get(card.id);
                // A waiting card maps to WAITING_BLUEPRINT. Without runtime state an active card
                // maps to an empty state and an inactive one to OFF; otherwise the runtime state
                // string is used.
                final var category = CloudworksDiagnosticCategory.of(card.waiting ? "WAITING_BLUEPRINT" : state == null ? card.active ? "" : "OFF" : state.state);
                // Border priority: red for a selected card during a colliding drag, then yellow
                // for selected or focused cards, then the diagnostic colour when diagnostics are
                // on, else the default.
                GuiUtils.fill(x, y, x + CARD_WIDTH, y + h, collision && model.selection.contains(card.id) ? 0xFFE46B6B : model.selection.contains(card.id) || card.id.equals(model.selectedNode) ? 0xFFFFCF61 : diagnostics ? category.color : 0xFF6D8581);
                GuiUtils.fill(x + 1, y + 1, x + CARD_WIDTH - 1, y + h - 1, 0xFF353D3C);
                GuiUtils.fill(x + 1, y + 1, x + CARD_WIDTH - 1, y + 22, 0xFF465451);
                renderIcon(card, x + 3, y + 3, itemZ++);
                GuiUtils.fill(x + CARD_WIDTH - 15, y + 6, x + CARD_WIDTH - 4, y + 17, 0xFF202726);
                GuiUtils.fill(x + CARD_WIDTH - 14, y + 7, x + CARD_WIDTH - 5, y + 16, card.active ? 0xFF76CFA0 : 0xFFE46B6B);
                text(card.name, x + 23, y + 7, 90, 0xFFFFFF);
                if (nether.contains(card.id)) {
                    GuiUtils.fill(x + CARD_WIDTH - 27, y + 7, x + CARD_WIDTH - 21, y + 13, 0xFFFF6262);
                }
                // Status text is the localized runtime state. A waiting card shows its count of
                // absent nodes, or a generic waiting text when that count is zero, and an inactive
                // card shows OFF.
                String status = state == null || state.state.isEmpty() ? "" : LangUtils.localize("cloudworks.state." + state.state);
                if (card.waiting) {
                    status = card.missing > 0 ? LangUtils.localizeWithFormat("cloudworks.editor.blueprint_node_missing", card.missing) : GuiLineWindow.tr("blueprint_waiting");
                }
                else if (!card.active) {
                    status = LangUtils.localize("cloudworks.state.OFF");
                }
                text((card.waiting ? "" : "x" + card.count + " ") + status, x + 6, y + 28, 120, 0xD6E1DA);
                for (final var port : card.ports) {
                    // During a link drag, ports the link could not join are drawn grey.
                    final boolean compatible = linking == null || compatible(linking, port);
                    GuiUtils.fill((int) port.x - 3, (int) port.y - 3, (int) port.x + 4, (int) port.y + 4, compatible ? color(port.codec) : 0xFF666666);
                    final var key = "cloudworks.port." + port.id;
                    // Channel ports and port ids with no translation are labelled by their
                    // resource codec instead.
                    final String localized = port.channel || !LangUtils.canLocalize(key) ? resourceLabel(port.codec) : LangUtils.localize(key);
                    text((port.output ? "> " : "< ") + localized, x + 9, (int) port.y - 4, CARD_WIDTH - 18, 0xDAE4E0);
                }
                // Preview mode hides the progress track and bar.
                if (!preview) {
                    GuiUtils.fill(x + 6, y + h - 8, x + CARD_WIDTH - 6, y + h - 4, 0xFF202726);
                }
                if (state != null && !preview) {
                    // The bar spans up to 120 units scaled by the sampled progress fraction.
                    int width = (int) (120.0 * CloudworksGuiProgress.fraction(state, sampledAt, sampledWorldTick, partial));
                    GuiUtils.fill(x + 6, y + h - 8, x + 6 + width, y + h - 4, 0xFF76CFA0);
                }
                // With a category filter active, cards of other categories get a dark translucent
                // overlay.
                if (diagnostics && diagnosticFilter != null && category != diagnosticFilter) {
                    GuiUtils.fill(x, y, x + CARD_WIDTH, y + h, 0xB024282B);
                }
            }
            // One hazard overlay covers the combined bounds of all waiting cards, not each card on
            // its own.
            CloudworksBlueprintCanvasGeometry.Bounds waitingBounds = null;
            for (final var card : nodes) {
                if (card.waiting) {
                    waitingBounds = CloudworksBlueprintCanvasGeometry.include(waitingBounds, card.x, card.y, CARD_WIDTH, card.height());
                }
            }
            if (waitingBounds != null) {
                hazardVisible(waitingBounds, 0.35F);
            }
            // The wire being pulled runs from its port to the cursor, converted to world space.
            if (linking != null) {
                curve(linking.x, linking.y, worldX(mouseX), worldY(mouseY), color(linking.codec));
            }
            if (boxSelecting) {
                // Corners are normalized so the box draws the same whichever way it was dragged.
                final int sx = (int) Math.min(boxX, boxEndX), sy = (int) Math.min(boxY, boxEndY);
                final int ex = (int) Math.max(boxX, boxEndX), ey = (int) Math.max(boxY, boxEndY);
                GuiUtils.fill(sx, sy, ex, ey, 0x4476CFA0);
                GuiUtils.fill(sx, sy, ex, sy + 1, 0xFF76CFA0);
                GuiUtils.fill(sx, ey - 1, ex, ey, 0xFF76CFA0);
                GuiUtils.fill(sx, sy, sx + 1, ey, 0xFF76CFA0);
                GuiUtils.fill(ex - 1, sy, ex, ey, 0xFF76CFA0);
            }
            if (ghost != null) {
                drawGhost(mouseX, mouseY);
            }
        } finally {
            // Runs even if drawing throws, so the transform, scissor and GUI render state are
            // restored for later elements.
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179121_F();
            GL11.glPopAttrib();
            MekanismRenderer.resetGuiRenderState();
        }
        // Drawn after the transform is popped, so the diagnostics bar stays fixed at the top of
        // the element.
        if (diagnostics) {
            drawDiagnostics(nodeStates);
        }
    }

    /**
     * Clips the bounds to the visible world rectangle and returns when nothing overlaps. The
     * skipped width is passed as sourceOffset so the stripes stay anchored to the bounds' left
     * edge: bounds starting at 100 with the view starting at 150 pass 50.
     */
    private void hazardVisible(final CloudworksBlueprintCanvasGeometry.Bounds bounds, final float alpha) {
        final int left = (int) Math.floor(viewport.worldX(0));
        final int top = (int) Math.floor(viewport.worldY(0));
        final int right = (int) Math.ceil(viewport.worldX(width));
        final int bottom = (int) Math.ceil(viewport.worldY(height));
        final int vl = Math.max(bounds.left, left), vt = Math.max(bounds.top, top);
        final int vr = Math.min(bounds.right, right), vb = Math.min(bounds.bottom, bottom);
        if (vr <= vl || vb <= vt) {
            return;
        }
        hazard(vl, vt, vr - vl, vb - vt, alpha, vl - bounds.left);
    }

    /**
     * Gathers environment areas from the draft and, when a ghost is shown, from the ghost shifted
     * to its anchor. It then draws each merged group against the real draft's targets and returns
     * the ids the drawing reports.
     */
    private java.util.Set<UUID> drawNetherAreas(final CloudworksLineDraft draft, final int mouseX, final int mouseY) {
        final var rectangles = new LinkedHashMap<String, List<CloudworksAreaGeometry.Rect>>();
        final var styles = new HashMap<String, AreaRenderDescriptor>();
        collectEnvironmentAreas(draft, 0, 0, rectangles, styles);
        if (ghost != null) {
            final var anchor = ghostAnchor(mouseX, mouseY);
            final var preview = ghost.draft();
            collectEnvironmentAreas(preview, anchor[0] - CloudworksBlueprint.minimumX(preview), anchor[1] - CloudworksBlueprint.minimumY(preview), rectangles, styles);
        }
        final var hovered = new LinkedHashSet<UUID>();
        for (final var entry : rectangles.entrySet()) {
            final var style = styles.get(entry.getKey());
            // targetThreshold is not part of the key, so it comes from the last descriptor stored
            // under that key.
            final var module = new ModuleArea(0, style.targetThreshold(), style.mergeMode(), style.fillArgb(), style.borderArgb());
            // The inverse zoom is passed along, for example 0.5 at scale 2.
            hovered.addAll(CloudworksModuleAreas.draw(new AreaRenderDescriptor(entry.getValue(), module), CloudworksNodeEnvironment.environmentTargets(draft), 1.0 / viewport.scale()));
        }
        return hovered;
    }

    /**
     * Skips channels that are inactive, waiting, or whose module has no area. dx and dy shift
     * positions, which is how the ghost's areas follow the cursor.
     */
    private void collectEnvironmentAreas(final CloudworksLineDraft draft, final int dx, final int dy, final Map<String, List<CloudworksAreaGeometry.Rect>> rectangles, final Map<String, AreaRenderDescriptor> styles) {
        for (final var channel : draft.channels) {
            final var module = CloudworksNodeEnvironment.environmentModule(channel.archetypeId);
            if (module == null || module.area() == null || !channel.active || channel.waiting != null) {
                continue;
            }
            final var descriptor = CloudworksModuleAreas.describe(new AreaRenderContext(module, channel.id, module.area().bounds(channel.x + dx, channel.y + dy, CloudworksDraftGeometry.ENVIRONMENT_SOURCE_HEIGHT, 0)));
            // Areas that share module, merge mode and colours are grouped so they are drawn
            // together as one set of rectangles.
            final var key = module.id() + "|" + descriptor.mergeMode() + "|" + descriptor.fillArgb() + "|" + descriptor.borderArgb();
            rectangles.computeIfAbsent(key, ignored -> new ArrayList<>()).addAll(descriptor.areas());
            styles.put(key, descriptor);
        }
    }

    /**
     * Handles each active auxiliary whose type targets an area. A positive per-node range
     * overrides the type's range, and a range of zero or less draws nothing.
     */
    private java.util.Set<UUID> drawAuxiliaryAreas(final CloudworksLineDraft draft) {
        final var hovered = new java.util.LinkedHashSet<UUID>();
        for (final var auxiliary : draft.auxiliaries) {
            final var type = CloudworksAuxiliaryNodeRegistry.byItem(auxiliary.type);
            if (type == null || !auxiliary.active || type.targeting() != CloudworksAuxiliaryNodeType.Targeting.AREA) {
                continue;
            }
            final int range = auxiliary.range > 0 ? auxiliary.range : type.range();
            if (range <= 0) {
                continue;
            }
            final var area = type.module().area();
            if (area == null) {
                continue;
            }
            final var candidates = new ArrayList<CloudworksAreaGeometry.Target>();
            final var machines = new ArrayList<>(draft.machines);
            // Machines are sorted by id so, when maxTargets caps the count, the same machines win
            // on every frame.
            machines.sort(java.util.Comparator.comparing(machine -> machine.id));
            int selectedTargets = 0;
            final var bounds = area.bounds(auxiliary.x, auxiliary.y, CloudworksAreaGeometry.nodeHeight(type.ports().size()), range);
            for (final var machine : machines) {
                final var rectangle = new CloudworksAreaGeometry.Rect(machine.x, machine.y, machine.x + CARD_WIDTH, machine.y + CloudworksDraftGeometry.height(machine));
                // A machine counts as a target only if it is active, not waiting, has a positive
                // count, is accepted by the type, overlaps the area past its threshold, and the
                // cap is not yet reached; a cap of 0 means no limit.
                final boolean eligible = machine.active && machine.waiting == null && machine.count > 0 && type.accepts(machine.type) && CloudworksAreaGeometry.exceeds(bounds, rectangle, area.threshold()) && (type.maxTargets() == 0 || selectedTargets < type.maxTargets());
                if (eligible) {
                    selectedTargets++;
                }
                candidates.add(new CloudworksAreaGeometry.Target(machine.id, rectangle, eligible));
            }
            hovered.addAll(CloudworksModuleAreas.draw(CloudworksModuleAreas.describe(new AreaRenderContext(type.module(), auxiliary.id, bounds)), candidates, 1.0 / viewport.scale()));
        }
        return hovered;
    }

    /**
     * Stripes start at the texture's left edge.
     */
    private void hazard(final int x, final int y, final int width, final int height, final float opacity) {
        hazard(x, y, width, height, opacity, 0);
    }

    /**
     * Tiles the 16×16 stripe texture over the rectangle with the given opacity and an animated
     * horizontal shift.
     */
    private void hazard(final int x, final int y, final int width, final int height, final float opacity, final int sourceOffset) {
        minecraft.func_110434_K().func_110577_a(HAZARD_TEXTURE);
        GlStateManager.func_179147_l();
        GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        GlStateManager.func_179131_c(1, 1, 1, opacity);
        // Scrolls the stripes horizontally over a 1.5 second period
        final int offset = (int) (Minecraft.func_71386_F() % 1_500 * 16 / 1_500);
        for (int yy = 0; yy < height; yy += 16) {
            int w;
            for (int xx = 0; xx < width; xx += w) {
                // Each tile starts at texture column u and is cut at the texture edge or at the
                // rectangle's right end. With offset 8 and no sourceOffset, the first tile uses u
                // 8 and width 8, and the next starts again at u 0.
                final int u = Math.floorMod(xx + sourceOffset - offset, 16);
                w = Math.min(16 - u, width - xx);
                final int h = Math.min(16, height - yy);
                Gui.func_152125_a(x + xx, y + yy, u, 0, w, h, w, h, 16, 16);
            }
        }
        // Colour is reset so later drawing is not left translucent.
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    /**
     * Centres the ghost's bounding box on the cursor and snaps the corner. A 264×80 box with the
     * cursor at world (500, 300) gives snap(368) and snap(260).
     */
    private int[] ghostAnchor(final int mouseX, final int mouseY) {
        final var g = ghost.draft();
        final int minX = CloudworksBlueprint.minimumX(g), minY = CloudworksBlueprint.minimumY(g);
        int maxX = minX, maxY = minY;
        for (final var node : g.machines) {
            maxX = Math.max(maxX, node.x + CARD_WIDTH);
            maxY = Math.max(maxY, node.y + CloudworksDraftGeometry.height(node));
        }
        for (final var node : g.channels) {
            maxX = Math.max(maxX, node.x + CARD_WIDTH);
            maxY = Math.max(maxY, node.y + CloudworksDraftGeometry.channelHeight(node));
        }
        for (final var node : g.auxiliaries) {
            maxX = Math.max(maxX, node.x + CARD_WIDTH);
            // Auxiliary height is estimated as the larger of the environment source height and a
            // one-port node height, not from the type's own ports.
            maxY = Math.max(maxY, node.y + Math.max(CloudworksDraftGeometry.ENVIRONMENT_SOURCE_HEIGHT, CloudworksAreaGeometry.nodeHeight(1)));
        }
        return new int[]{CloudworksDraftGeometry.snap(worldX(mouseX) - (maxX - minX) / 2.0), CloudworksDraftGeometry.snap(worldY(mouseY) - (maxY - minY) / 2.0)};
    }

    /**
     * Shifts the nodes of the ghost's draft by the offset from its minimum corner to the anchor.
     * It then builds unordered cards and draws wires, translucent cards and a hazard overlay.
     */
    private void drawGhost(final int mouseX, final int mouseY) {
        final var anchor = ghostAnchor(mouseX, mouseY);
        final var group = ghost.draft();
        final int dx = anchor[0] - CloudworksBlueprint.minimumX(group), dy = anchor[1] - CloudworksBlueprint.minimumY(group);
        group.machines.forEach(n -> { n.x += dx; n.y += dy; });
        group.channels.forEach(n -> { n.x += dx; n.y += dy; });
        group.auxiliaries.forEach(n -> { n.x += dx; n.y += dy; });
        final var nodes = cards(group, false);
        for (final var link : group.links) {
            final var a = port(nodes, link.source, link.sourcePort, true);
            final var b = port(nodes, link.target, link.targetPort, false);
            if (a != null && b != null) {
                curve(a.x, a.y, b.x, b.y, 0xFF8F9D93);
            }
        }
        final int left = (int) viewport.worldX(0), right = (int) viewport.worldX(width), top = (int) viewport.worldY(0), bottom = (int) viewport.worldY(height);
        CloudworksBlueprintCanvasGeometry.Bounds ghostBounds = null;
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179086_m(GL11.GL_DEPTH_BUFFER_BIT);
        int z = 0;
        for (final var card : nodes) {
            final int x = card.x, y = card.y, h = card.height();
            // Bounds include off-screen cards too, so the hazard covers the whole ghost and
            // hazardVisible does the clipping.
            ghostBounds = CloudworksBlueprintCanvasGeometry.include(ghostBounds, x, y, CARD_WIDTH, h);
            if (x > right || y > bottom || x + CARD_WIDTH < left || y + h < top) {
                continue;
            }
            GuiUtils.fill(x, y, x + CARD_WIDTH, y + h, 0x4D6D8581);
            // A dark translucent square over the icon dims it to match the faded card.
            if (!card.icon.func_190926_b() || card.resourceIcon != null) {
                renderIcon(card, x + 3, y + 3, z++);
                GuiUtils.fill(x + 3, y + 3, x + 19, y + 19, 0xB024282B);
            }
            text(card.name, x + 23, y + 7, 102, 0x4DFFFFFF);
            text("x" + card.count, x + 6, y + 28, 120, 0x4DFFFFFF);
            for (final var port : card.ports) {
                // Keeps the codec colour's RGB and forces the alpha to 0x4D.
                GuiUtils.fill((int) port.x - 3, (int) port.y - 3, (int) port.x + 4, (int) port.y + 4, color(port.codec) & 0xffffff | 0x4d000000);
                final var key = "cloudworks.port." + port.id;
                final var localized = port.channel || !LangUtils.canLocalize(key) ? resourceLabel(port.codec) : LangUtils.localize(key);
                text((port.output ? "> " : "< ") + localized, x + 9, (int) port.y - 4, CARD_WIDTH - 18, 0x4DFFFFFF);
            }
        }
        if (ghostBounds != null) {
            hazardVisible(ghostBounds, 0.5F);
        }
    }

    /**
     * Draws a 19-unit header bar. The width minus 96 is split into one segment for "all" followed
     * by one per category; with width 400 and five categories each segment is 304 / 6 = 50. Counts
     * come from the runtime states, not the cards.
     */
    private void drawDiagnostics(final Map<UUID, Node> nodes) {
        GuiUtils.fill(relativeX, relativeY, relativeX + width, relativeY + 19, 0xEE24282B);
        final int summaryWidth = Math.max(1, width - 96);
        final int segment = Math.max(1, summaryWidth / (CloudworksDiagnosticCategory.values().length + 1));
        text(GuiLineWindow.tr("diagnostic_all"), relativeX + 3, relativeY + 5, segment - 4, 0xFFFFFF);
        for (final var category : CloudworksDiagnosticCategory.values()) {
            final long count = nodes.values().stream().filter(node -> CloudworksDiagnosticCategory.of(node.state) == category).count();
            text(GuiLineWindow.tr("diagnostic_" + category.name().toLowerCase(Locale.ROOT)) + " " + count, relativeX + (category.ordinal() + 1) * segment + 2, relativeY + 5, segment - 4, category.color);
        }
    }

    private void text(final String value, final int x, final int y, final int width, final int color) {
        // Coordinates are shifted by relativeX and relativeY before the scrolling text is drawn,
        // clipped to the given width.
        drawScrollingString(new TextComponentString(value), x - relativeX, y - relativeY, IFancyFontRenderer.TextAlignment.LEFT, color, width, 0, false);
    }

    /**
     * Handles a press in a fixed order: ghost placement, diagnostics header, panning, right-click
     * cancel, port, card, then empty space and wires.
     */
    public void click(final int mouseX, final int mouseY, final int button) {
        if (button == 0 && ghost != null && editable.getAsBoolean()) {
            final var anchor = ghostAnchor(mouseX, mouseY);
            // The handler is read before cancelGhost clears it.
            final var handler = placeGhost;
            cancelGhost();
            handler.accept(anchor[0], anchor[1]);
            return;
        }
        if (diagnostics && button == 0 && mouseY < getY() + 19) {
            // Subtracts 1 because the first segment is "all". With 50-unit segments, a click 120
            // units in gives 2 - 1 = 1, the second category; a click in the first segment gives
            // -1, which clears the filter.
            final int index = (mouseX - getX()) / Math.max(1, (width - 96) / (CloudworksDiagnosticCategory.values().length + 1)) - 1;
            diagnosticFilter = index < 0 || index >= CloudworksDiagnosticCategory.values().length ? null : CloudworksDiagnosticCategory.values()[index];
            return;
        }
        // The middle button, or the left button with space held, pans without touching the
        // selection.
        if (button == 2 || button == 0 && Keyboard.isKeyDown(Keyboard.KEY_SPACE)) {
            panning = true;
            lastX = mouseX;
            lastY = mouseY;
            return;
        }
        if (button == 1) {
            linking = null;
            return;
        }
        if (button != 0) {
            return;
        }
        final var all = cards();
        final double x = worldX(mouseX), y = worldY(mouseY);
        if (editable.getAsBoolean()) {
            // Ports are tested before card bodies, so a press on a port starts a link instead of a
            // drag.
            final var port = portAt(all, x, y);
            if (port != null) {
                linking = port;
                return;
            }
        }
        // Walks back to front so the topmost card under the cursor wins.
        for (int i = all.size() - 1; i >= 0; i--) {
            final var card = all.get(i);
            if (x < card.x || x > card.x + CARD_WIDTH || y < card.y || y > card.y + card.height()) {
                continue;
            }
            // A card that is not interactive selects its whole waiting group. A double click opens
            // its properties; otherwise the group is dragged when editable.
            if (!CloudworksBlueprintCanvasGeometry.interactive(card.waiting)) {
                final long now = System.currentTimeMillis();
                final boolean doubleClick = card.id.equals(lastSelected) && now - lastClick < 350;
                model.selectedNode = card.id;
                model.selectedWire = null;
                model.selection.clear();
                final var waitingGroups = new HashMap<UUID, UUID>();
                for (final var peer : all) {
                    waitingGroups.put(peer.id, peer.waitingGroup);
                }
                model.selection.addAll(CloudworksBlueprintCanvasGeometry.group(card.waitingGroup, waitingGroups));
                dragging = null;
                panning = false;
                linking = null;
                lastSelected = doubleClick ? null : card.id;
                lastClick = now;
                if (doubleClick) {
                    openNodeProperties.accept(card.id);
                } else if (editable.getAsBoolean()) {
                    beginDrag(card, x, y);
                }
                return;
            }
            // With this modifier held, the card's membership in the selection toggles and no drag
            // starts.
            if (editable.getAsBoolean() && GuiScreen.func_146271_m()) {
                if (!model.selection.remove(card.id)) {
                    model.selection.add(card.id);
                }
                model.selectedNode = model.selection.contains(card.id) ? card.id : null;
                model.selectedWire = null;
                return;
            }
            // Clicking an unselected card replaces the selection; clicking one already selected
            // keeps the group so it drags as a whole.
            if (!model.selection.contains(card.id)) {
                model.selection.clear();
                model.selection.add(card.id);
            }
            model.selectedNode = card.id;
            model.selectedWire = null;
            bringToFront(card.id);
            final long now = System.currentTimeMillis();
            // A second click on the same card within 350 ms opens its properties and resets
            // double-click tracking.
            if (card.id.equals(lastSelected) && now - lastClick < 350) {
                openNodeProperties.accept(card.id);
                lastSelected = null;
                return;
            }
            lastSelected = card.id;
            lastClick = now;
            if (editable.getAsBoolean()) {
                beginDrag(card, x, y);
            }
            return;
        }
        // A press on empty space clears the selection, then starts a box selection (with the other
        // modifier) or a pan.
        model.selectedWire = null;
        model.selectedNode = null;
        model.selection.clear();
        lastSelected = null;
        if (editable.getAsBoolean() && GuiScreen.func_146272_n()) {
            boxSelecting = true;
            boxX = boxEndX = x;
            boxY = boxEndY = y;
            return;
        }
        // button is always 0 here; panning starts but is cancelled below if a wire is hit.
        if (button == 0) {
            panning = true;
            lastX = mouseX;
            lastY = mouseY;
        }
        final var draft = configuration.get();
        if (draft == null) {
            return;
        }
        for (final var link : draft.links) {
            final var a = port(all, link.source, link.sourcePort, true);
            final var b = port(all, link.target, link.targetPort, false);
            if (a == null || b == null) {
                continue;
            }
            // Samples 65 points along each wire. A hit means within 6 screen pixels, which is 3
            // world units at scale 2.
            for (int i = 0; i <= 64; i++) {
                final double[] p = point(a.x, a.y, b.x, b.y, i / 64.0);
                if (Math.hypot(x - p[0], y - p[1]) < 6 / viewport.scale()) {
                    model.selectedWire = link.id;
                    panning = false;
                    if (editable.getAsBoolean()) {
                        openLinkProperties.accept(link.id);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Records the start point and the origin of every selected node in the model's draft. Only
     * nodes in dragOrigins move, so the grabbed card must already be in the selection.
     */
    private void beginDrag(final Card card, final double x, final double y) {
        dragging = card.id;
        grabX = x - card.x;
        grabY = y - card.y;
        dragStartX = x;
        dragStartY = y;
        collision = false;
        moveX = moveY = 0;
        dragOrigins.clear();
        for (final var node : model.draft.machines) {
            if (model.selection.contains(node.id)) {
                dragOrigins.put(node.id, new int[]{node.x, node.y});
            }
        }
        for (final var channel : model.draft.channels) {
            if (model.selection.contains(channel.id)) {
                dragOrigins.put(channel.id, new int[]{channel.x, channel.y});
            }
        }
        for (final var auxiliary : model.draft.auxiliaries) {
            if (model.selection.contains(auxiliary.id)) {
                dragOrigins.put(auxiliary.id, new int[]{auxiliary.x, auxiliary.y});
            }
        }
    }

    /**
     * Exactly one mode acts per call: box selection, then panning, then card dragging.
     */
    public void drag(final int mouseX, final int mouseY) {
        if (boxSelecting) {
            boxEndX = worldX(mouseX);
            boxEndY = worldY(mouseY);
        } else if (panning) {
            viewport.pan(mouseX - lastX, mouseY - lastY);
            lastX = mouseX;
            lastY = mouseY;
        } else if (dragging != null && editable.getAsBoolean()) {
            // Restoring first means the offset is always measured from the drag start, and the
            // collision test sees the original positions.
            restoreDragOrigins();
            moveX = (int) Math.round(worldX(mouseX) - dragStartX);
            moveY = (int) Math.round(worldY(mouseY) - dragStartY);
            collision = !CloudworksDraftGeometry.canMove(model.draft, model.selection, moveX, moveY);
            for (final var node : model.draft.machines) {
                if (dragOrigins.containsKey(node.id)) {
                    node.x += moveX;
                    node.y += moveY;
                }
            }
            for (final var node : model.draft.channels) {
                if (dragOrigins.containsKey(node.id)) {
                    node.x += moveX;
                    node.y += moveY;
                }
            }
            for (final var node : model.draft.auxiliaries) {
                if (dragOrigins.containsKey(node.id)) {
                    node.x += moveX;
                    node.y += moveY;
                }
            }
        }
    }

    /**
     * Does nothing with no draft or no recorded origins, so it is safe to call outside a drag.
     */
    private void restoreDragOrigins() {
        if (model.draft == null || dragOrigins.isEmpty()) {
            return;
        }
        for (final var node : model.draft.machines) {
            if (dragOrigins.containsKey(node.id)) {
                final int[] origin = dragOrigins.get(node.id);
                node.x = origin[0];
                node.y = origin[1];
            }
        }
        for (final var node : model.draft.channels) {
            if (dragOrigins.containsKey(node.id)) {
                final int[] origin = dragOrigins.get(node.id);
                node.x = origin[0];
                node.y = origin[1];
            }
        }
        for (final var node : model.draft.auxiliaries) {
            if (dragOrigins.containsKey(node.id)) {
                final int[] origin = dragOrigins.get(node.id);
                node.x = origin[0];
                node.y = origin[1];
            }
        }
    }

    /**
     * Negative coordinates cancel everything: nodes return to their origins and nothing is
     * committed.
     */
    public void release(final int mouseX, final int mouseY) {
        if (mouseX < 0 || mouseY < 0) {
            restoreDragOrigins();
            dragging = null;
            linking = null;
            collision = false;
            boxSelecting = false;
            panning = false;
            dragOrigins.clear();
            return;
        }
        if (boxSelecting) {
            final double left = Math.min(boxX, boxEndX), right = Math.max(boxX, boxEndX);
            final double top = Math.min(boxY, boxEndY), bottom = Math.max(boxY, boxEndY);
            for (final var card : cards()) {
                // Only interactive cards lying fully inside the box are added.
                if (CloudworksBlueprintCanvasGeometry.interactive(card.waiting) && card.x >= left && card.y >= top && card.x + CARD_WIDTH <= right && card.y + card.height() <= bottom) {
                    model.selection.add(card.id);
                }
            }
            // The focused node becomes the first id the selection yields, or null when it is
            // empty.
            model.selectedNode = model.selection.stream().findFirst().orElse(null);
            boxSelecting = false;
        }
        if (dragging != null) {
            // Nodes go back to their origins before the handler runs, so it receives only the
            // snapped offset. Nothing is sent after a collision or when the raw or snapped offset
            // is zero on both axes.
            restoreDragOrigins();
            final boolean moved = !collision && (moveX != 0 || moveY != 0);
            final int finishX = CloudworksDraftGeometry.snap(moveX), finishY = CloudworksDraftGeometry.snap(moveY);
            dragging = null;
            dragOrigins.clear();
            collision = false;
            if (moved && (finishX != 0 || finishY != 0) && moveSelection != null) {
                moveSelection.accept(finishX, finishY);
            }
        }
        // A link completes only over the element, on a compatible port; orient decides which end
        // is the source.
        if (linking != null && editable.getAsBoolean() && isMouseOverCheckWindows(mouseX, mouseY)) {
            final var target = portAt(cards(), worldX(mouseX), worldY(mouseY));
            if (target != null && compatible(linking, target)) {
                final var ports = orient(linking, target);
                if (ports == null) {
                    linking = null;
                    return;
                }
                final Port from = ports[0], to = ports[1];
                // A wire counts as a duplicate only when source, target and both port ids all
                // match an existing one.
                final boolean duplicate = model.draft.links.stream().anyMatch(w -> w.source.equals(from.node) && w.target.equals(to.node) && w.sourcePort.equals(from.id) && w.targetPort.equals(to.id));
                if (!duplicate) {
                    model.addLink(new CloudworksLineDraft.Wire(UUID.randomUUID(), from.node, from.id, to.node, to.id));
                }
            }
        }
        // Clears the remaining interaction state after any release.
        linking = null;
        dragging = null;
        panning = false;
    }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        // Ignores presses while hidden, inactive or outside the element; otherwise the press is
        // always consumed.
        if (!visible || !active || !isMouseOverCheckWindows(mouseX, mouseY)) {
            return false;
        }
        click((int) mouseX, (int) mouseY, button);
        return true;
    }

    public boolean mouseDragged(final double mouseX, final double mouseY, final int button, final double deltaX, final double deltaY) {
        // Drags and releases are handled even outside the element once an interaction has started,
        // so a drag can leave the canvas.
        if (!panning && !interacting()) {
            return false;
        }
        drag((int) mouseX, (int) mouseY);
        return true;
    }

    public boolean mouseReleased(final double mouseX, final double mouseY, final int button) {
        if (!panning && !interacting()) {
            return false;
        }
        release((int) mouseX, (int) mouseY);
        return true;
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double delta) {
        if (!visible || !active || !isMouseOverCheckWindows(mouseX, mouseY)) {
            return false;
        }
        // Each wheel event zooms one notch whatever the size of delta.
        zoom(delta > 0 ? 1 : -1, (int) mouseX, (int) mouseY);
        return true;
    }

    public void zoom(final int wheel, final int mouseX, final int mouseY) {
        // Each notch zooms by 1.15 in or out around the cursor's element-relative position.
        viewport.zoom(wheel > 0 ? 1.15 : 1 / 1.15, mouseX - getX(), mouseY - getY());
    }

    private static boolean compatible(final Port a, final Port b) {
        // Ports on the same node never link; the channel modes and the port definitions must both
        // allow it.
        return !a.node.equals(b.node) && CloudworksChannelNode.Mode.allowsDirectLink(a.channelMode, b.channelMode) && CloudworksPortDefinition.compatible(a.definition, b.definition);
    }

    /**
     * Returns {source, target}, or null when the ports share a node or the definitions have no
     * orientation.
     */
    private static Port[] orient(final Port a, final Port b) {
        if (a.node.equals(b.node)) {
            return null;
        }
        final var ports = CloudworksPortDefinition.orientation(a.definition, b.definition);
        if (ports == null) {
            return null;
        }
        return ports[0] == a.definition ? new Port[]{a, b} : new Port[]{b, a};
    }

    /**
     * Hit box is ±7 screen pixels around each port. Waiting cards are skipped, and a point inside
     * a card body without a port hit returns null, so ports of cards underneath cannot be reached.
     */
    private Port portAt(final List<Card> cards, final double x, final double y) {
        for (int i = cards.size() - 1; i >= 0; i--) {
            final var card = cards.get(i);
            if (!CloudworksBlueprintCanvasGeometry.interactive(card.waiting)) {
                continue;
            }
            for (final var port : card.ports) {
                if (Math.abs(x - port.x) < 7 / viewport.scale() && Math.abs(y - port.y) < 7 / viewport.scale()) {
                    return port;
                }
            }
            if (x >= card.x && x <= card.x + CARD_WIDTH && y >= card.y && y <= card.y + card.height()) {
                return null;
            }
        }
        return null;
    }

    /**
     * Finds the port with the id on the node's card that can act in the needed direction; the
     * first match wins.
     */
    private static Port port(final List<Card> cards, final UUID node, final String id, final boolean output) {
        for (final var card : cards) {
            if (!card.id.equals(node)) {
                continue;
            }
            for (final var port : card.ports) {
                if (port.id.equals(id) && (output ? port.canOutput : port.canInput)) {
                    return port;
                }
            }
        }
        return null;
    }

    private static int color(final String codec) {
        // Heat is matched exactly; the other codecs by substring in the order item, fluid, gas,
        // with a fallback colour for the rest.
        return codec.equals("cloudworks:heat") ? 0xFFE0664A : codec.contains("item") ? 0xFF76CFA0 : codec.contains("fluid") ? 0xFF6FADDF : codec.contains("gas") ? 0xFFD9B476 : 0xFFD38FB5;
    }

    /**
     * Fallback chain: heat key, a key derived from the full id, the registered codec's family key
     * or its family text, and finally the id's path, so "mod:liquid_ore" with nothing else found
     * becomes "liquid ore".
     */
    private static String resourceLabel(final String id) {
        if (id.equals("cloudworks:heat")) {
            return LangUtils.localize("cloudworks.resource.heat");
        }
        var key = "cloudworks.resource." + id.replace(':', '.');
        if (LangUtils.canLocalize(key)) {
            return LangUtils.localize(key);
        }
        final var codec = QIOResourceCodecRegistry.INSTANCE.get(id);
        if (codec != null) {
            key = "cloudworks.resource." + codec.getFamily();
            return LangUtils.canLocalize(key) ? LangUtils.localize(key) : codec.getFamily().replace('_', ' ');
        }
        return id.substring(id.indexOf(':') + 1).replace('_', ' ');
    }

    // Point on a cubic Bezier whose control points bend horizontally away from both ends
    private static double[] point(final double ax, final double ay, final double bx, final double by, final double t) {
        // The horizontal pull is at least 30 and grows with distance: ends 200 apart bend by 100.
        // The control points keep the end y values, so the curve leaves and enters each end flat.
        final double bend = Math.max(30, Math.abs(bx - ax) * 0.5);
        final double u = 1 - t;
        return new double[]{u * u * u * ax + 3 * u * u * t * (ax + bend) + 3 * u * t * t * (bx - bend) + t * t * t * bx, u * u * u * ay + 3 * u * u * t * ay + 3 * u * t * t * by + t * t * t * by};
    }

    /**
     * Draws 33 points as a 2-wide line strip with texturing off, then restores the line width,
     * texturing and white colour.
     */
    private static void curve(final double ax, final double ay, final double bx, final double by, final int color) {
        GlStateManager.func_179090_x();
        GlStateManager.func_179097_i();
        GlStateManager.func_179131_c((color >> 16 & 0xff) / 255.0F, (color >> 8 & 0xff) / 255.0F, (color & 0xff) / 255.0F, 1);
        GL11.glLineWidth(2);
        GL11.glBegin(GL11.GL_LINE_STRIP);
        for (int i = 0; i <= 32; i++) {
            final double[] p = point(ax, ay, bx, by, i / 32.0);
            GL11.glVertex2d(p[0], p[1]);
        }
        GL11.glEnd();
        GL11.glLineWidth(1);
        GlStateManager.func_179098_w();
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    /**
     * Renders the resource icon when one is set and renders, else the item stack; each icon is
     * pushed forward by z × 0.01 so later cards layer above earlier ones.
     */
    private void renderIcon(final Card card, final int x, final int y, final int z) {
        if (card.icon.func_190926_b() && card.resourceIcon == null) {
            return;
        }
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179109_b(0, 0, z * 0.01F);
            final boolean rendered = card.resourceIcon != null && CloudworksResourceIcon.render(gui(), card.resourceIcon, x, y);
            if (!rendered && !card.icon.func_190926_b()) {
                gui().renderItem(card.icon, x, y);
            }
        } finally {
            GlStateManager.func_179121_F();
            MekanismRenderer.resetColor();
            GlStateManager.func_179097_i();
            GlStateManager.func_179132_a(false);
        }
    }

    /**
     * Per-frame view of one node. Its constructor writes the port positions: outputs on the right
     * edge, inputs on the left, the first at y + 46 and each next one 12 lower, so the third port
     * sits at y + 70.
     */
    private final static class Card {
        final UUID id;
        final int x, y;
        final String name;
        final ItemStack icon;
        QIOResourceDescriptor resourceIcon;
        final long count;
        final boolean active;
        boolean waiting;
        UUID waitingGroup;
        long missing;
        final List<Port> ports;

        Card(final UUID id, final int x, final int y, final String name, final ItemStack icon, final long count, final boolean active, final List<Port> ports) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.name = name;
            this.icon = icon;
            this.count = count;
            this.ports = ports;
            this.active = active;
            for (int i = 0; i < ports.size(); i++) {
                final var port = ports.get(i);
                // Ports from the channel cache are shared between builds, so these positions are
                // rewritten each time a card is built.
                port.x = x + (port.output ? CARD_WIDTH : 0);
                port.y = y + 46 + i * 12;
            }
        }

        int height() {
            // Height depends only on how many ports the card has.
            return CloudworksAreaGeometry.nodeHeight(ports.size());
        }
    }

    /**
     * One port on a card. output fixes which edge it is drawn on, while canOutput and canInput
     * decide whether a wire end can resolve to it.
     */
    private final static class Port {
        final UUID node;
        final String id, codec;
        final boolean output, canOutput, canInput, channel;
        final CloudworksChannelNode.Mode channelMode;
        final CloudworksPortDefinition definition;
        double x, y;

        Port(final UUID node, final CloudworksPortDefinition definition, final boolean channel, final CloudworksChannelNode.Mode channelMode) {
            this.node = node;
            this.id = definition.id();
            this.codec = definition.codec().toString();
            this.output = definition.outputAnchor();
            this.canOutput = definition.canOutput();
            this.canInput = definition.canInput();
            this.channel = channel;
            this.channelMode = channelMode;
            this.definition = definition;
        }
    }
}
