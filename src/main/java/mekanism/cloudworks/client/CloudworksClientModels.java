/*
 * Registers the client-side item models for every cloudworks item and block item, and draws the
 * sneak-held overlay that shows an Infinite Resource Card's configured resource in GUI slots. Both
 * handlers are static event subscribers on the client bus. Model registration gives most items one
 * fixed inventory model, while the four axis cards get a mesh that picks a per-axis model from the
 * stack at render time. The overlay first tries a renderer registered for the card's codec id and
 * then falls back to the built-in item, fluid and gas drawing, cancelling the normal slot render
 * only when something was drawn.
 */
package mekanism.cloudworks.client;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mekanism.api.gas.GasStack;
import mekanism.api.qio.client.QIOResourceRenderer;
import mekanism.api.qio.client.QIOResourceRendererRegistry;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.client.MekanismKeyHandler;
import mekanism.client.gui.GuiUtils;
import mekanism.client.render.MekanismRenderer;
import mekanism.cloudworks.api.environment.EnvironmentAxis;
import mekanism.cloudworks.api.environment.EnvironmentAxisRegistry;
import mekanism.cloudworks.common.item.ItemEnvironmentCard;
import mekanism.cloudworks.common.item.ItemInfiniteResourceCard;
import mekanism.cloudworks.common.registries.CloudworksBlocks;
import mekanism.cloudworks.common.registries.CloudworksItems;
import mekanism.cloudworks.common.special.CloudworksInfiniteResourceCardData;
import mekanism.common.event.ItemGUIRenderEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.block.model.ModelBakery;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.model.ModelLoader;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

@Mod.EventBusSubscriber(value = Side.CLIENT, modid = "cloudworks")
public final class CloudworksClientModels {
    private CloudworksClientModels() {
    }

    /**
     * Each plain item gets one inventory model through model(); the axis cards are handled
     * separately because their model depends on the stack.
     */
    @SubscribeEvent
    public static void registerModels(ModelRegistryEvent event) {
        model(CloudworksItems.PortableTerminal, "portable_cloudworks_terminal");
        model(CloudworksItems.TeamTerminal, "team_cloudworks_terminal");
        model(CloudworksItems.ActivationCard, "cloud_activation_card");
        model(CloudworksItems.OfflineProcessingCard, "cloud_offline_processing_card");
        model(CloudworksItems.WorkRateUpgradeCard, "cloud_work_rate_upgrade_card");
        model(CloudworksItems.OutputMultiplierCard, "cloud_output_multiplier_card");
        model(CloudworksItems.LineExpansionCard, "cloud_line_expansion_card");
        model(CloudworksItems.NodeExpansionCard, "cloud_node_expansion_card");
        model(CloudworksItems.HeightSimulationCard, "cloud_height_simulation_card");
        model(CloudworksItems.LavaHeatSimulationCard, "cloud_lava_heat_simulation_card");
        // The four axis cards have their base models registered for baking here because a custom
        // mesh definition alone does not register the models it may return, and these bases are
        // the mesh's fallback.
        ModelBakery.registerItemVariants(CloudworksItems.BiomeCard, new ModelResourceLocation("cloudworks:cloud_biome_card", "inventory"));
        ModelBakery.registerItemVariants(CloudworksItems.DimensionCard, new ModelResourceLocation("cloudworks:cloud_dimension_card", "inventory"));
        ModelBakery.registerItemVariants(CloudworksItems.StructureCard, new ModelResourceLocation("cloudworks:cloud_structure_card", "inventory"));
        ModelBakery.registerItemVariants(CloudworksItems.WeatherCard, new ModelResourceLocation("cloudworks:cloud_weather_card", "inventory"));
        model(CloudworksItems.WarehouseCapacityCard, "cloud_warehouse_capacity_card");
        // Called after the base variants above so the per-axis variants are added alongside them
        // rather than in their place.
        registerAxisVariantMeshes();
        model(CloudworksItems.LineCapacityCard, "cloud_line_capacity_card");
        model(CloudworksItems.InfiniteResourceCard, "cloud_infinite_resource_card");
        model(CloudworksItems.QIODownloadUpgrade, "qio_download_upgrade");
        model(CloudworksItems.QIOUploadUpgrade, "qio_upload_upgrade");
        model(CloudworksItems.SpeedModule, "speed_module");
        model(CloudworksItems.EnergyModule, "energy_module");
        model(Item.func_150898_a(CloudworksBlocks.Dashboard), "cloudworks_dashboard");
        model(Item.func_150898_a(CloudworksBlocks.CloudInput), "cloud_input");
        model(Item.func_150898_a(CloudworksBlocks.CloudOutput), "cloud_output");
        model(Item.func_150898_a(CloudworksBlocks.TeamCloudInput), "team_cloud_input");
        model(Item.func_150898_a(CloudworksBlocks.TeamCloudOutput), "team_cloud_output");
        model(Item.func_150898_a(CloudworksBlocks.TeamRecovery), "team_cloudworks_recovery");
    }

    /**
     * Sneak-held overlay for an Infinite Resource Card: renders the configured resource
     * over the card. Delegates to a registered {@link QIOResourceRenderer} for the card's codec id
     * when one exists; otherwise falls back to the built-in rendering for
     * {@link ItemStack} / {@link FluidStack} / {@link GasStack} payloads.
     */
    @SubscribeEvent
    public static void renderInfiniteResourceCard(ItemGUIRenderEvent.Pre event) {
        ItemStack itemStack = event.getStack();
        // No overlay for empty stacks, other items, or when the sneak key is not held; the event
        // then continues and the card renders normally.
        if (itemStack.func_190926_b() || !(itemStack.func_77973_b() instanceof ItemInfiniteResourceCard) || !MekanismKeyHandler.getIsKeyPressed(MekanismKeyHandler.sneakKey)) {
            return;
        }
        CloudworksInfiniteResourceCardData card;
        // A card whose data cannot be parsed is drawn as a plain card rather than breaking the GUI
        // render.
        try {
            card = CloudworksInfiniteResourceCardData.parse(itemStack);
        } catch (IllegalArgumentException invalidCard) {
            return;
        }
        QIOResourceDescriptor descriptor = card.descriptor;
        // Cancelling the event stops the card's own icon from being drawn over the resource; every
        // branch cancels only after it has actually drawn something.
        if (renderRegisteredResource(descriptor, event.getxPosition(), event.getyPosition())) {
            event.setCanceled(true);
        } else if (QIOResourceCodecs.ITEM_STACK_ID.equals(descriptor.getCodecId())) {
            ItemStack resource = descriptor.resolve(QIOResourceCodecs.ITEM_STACK);
            if (resource != null && ItemInfiniteResourceCard.isAllowedResource(resource)) {
                // The GUI render state is reset before and after so the item render neither
                // inherits nor leaks lighting or colour state from other slot renders.
                MekanismRenderer.resetGuiRenderState();
                Minecraft.func_71410_x().func_175599_af().func_184391_a(Minecraft.func_71410_x().field_71439_g, resource, event.getxPosition(), event.getyPosition());
                MekanismRenderer.resetGuiRenderState();
                event.setCanceled(true);
            }
        } else if (QIOResourceCodecs.FLUID_STACK_ID.equals(descriptor.getCodecId())) {
            FluidStack resource = descriptor.resolve(QIOResourceCodecs.FLUID_STACK);
            if (resource != null && resource.getFluid() != null) {
                MekanismRenderer.resetGuiRenderState();
                // The bar starts one pixel above and left of the slot position with an 18 by 18
                // size, so it lines up with the slot's border instead of the 16 pixel icon area.
                GuiUtils.drawFluidBarSprite(event.getxPosition() - 1, event.getyPosition() - 1, 18, 18, 16, resource, true);
                MekanismRenderer.resetGuiRenderState();
                event.setCanceled(true);
            }
        } else if (QIOResourceCodecs.GAS_STACK_ID.equals(descriptor.getCodecId())) {
            GasStack resource = descriptor.resolve(QIOResourceCodecs.GAS_STACK);
            if (resource != null && resource.getGas() != null) {
                MekanismRenderer.resetGuiRenderState();
                GuiUtils.drawGasBarSprite(event.getxPosition() - 1, event.getyPosition() - 1, 18, 18, 16, resource, true);
                MekanismRenderer.resetGuiRenderState();
                event.setCanceled(true);
            }
        }
    }

    /** Renders {@code descriptor} via its registered renderer; {@code true} if a renderer handled it. */
    private static boolean renderRegisteredResource(QIOResourceDescriptor descriptor, int x, int y) {
        // An unresolved descriptor has no value to hand to a renderer, so the caller falls through
        // to the built-in codec branches.
        if (descriptor == null || !descriptor.isResolved()) {
            return false;
        }
        QIOResourceRenderer<?> renderer = QIOResourceRendererRegistry.INSTANCE.get(descriptor.getCodecId());
        if (renderer == null) {
            return false;
        }
        Object resource = descriptor.resolve();
        // Checking the value class here keeps the raw, unchecked render call below from receiving
        // a value of the wrong type.
        if (resource == null || !renderer.getValueClass().isInstance(resource)) {
            return false;
        }
        // The matrix push is paired with the pop in finally, so a renderer that moves or scales
        // cannot affect later slots even when it throws.
        GlStateManager.func_179094_E();
        try {
            @SuppressWarnings({"unchecked", "rawtypes"})
            QIOResourceRenderer raw = renderer;
            raw.render(resource, x, y);
            return true;
        } catch (RuntimeException | LinkageError renderFailure) {
            return false;
        } finally {
            GlStateManager.func_179121_F();
            MekanismRenderer.resetColor();
        }
    }

    /**
     * Only metadata 0 is mapped, so any other metadata value has no model from this method.
     */
    private static void model(Item item, String name) {
        ModelLoader.setCustomModelResourceLocation(item, 0, new ModelResourceLocation("cloudworks:" + name, "inventory"));
    }

    /**
     * Registers the four axis-card items' per-axis meshes. An axis with a
     * {@code cloud_<axisId-path>_card.json} item model gets that model as a variant of its card,
     * registered for baking and selected by the mesh from the card's configured axis.
     * Cards without a configured axis, or whose axis has no model JSON, fall back to the plain
     * axis-card model.
     */
    private static void registerAxisVariantMeshes() {
        // LinkedHashMap keeps registration in the same card order each run.
        Map<Item, String> bases = new LinkedHashMap<>();
        bases.put(CloudworksItems.BiomeCard, "cloud_biome_card");
        bases.put(CloudworksItems.DimensionCard, "cloud_dimension_card");
        bases.put(CloudworksItems.StructureCard, "cloud_structure_card");
        bases.put(CloudworksItems.WeatherCard, "cloud_weather_card");

        // Per-card map from the full axis id string to its model location, read later by that
        // card's mesh.
        Map<Item, Map<String, ModelResourceLocation>> variants = new LinkedHashMap<>();
        for (Item card : bases.keySet()) {
            variants.put(card, new HashMap<>());
        }
        for (EnvironmentAxis axis : EnvironmentAxisRegistry.all()) {
            // For an axis whose id path is p, the model name is cloud_p_card, and its JSON is
            // looked for under models/item in the cloudworks namespace.
            String variant = "cloud_" + axis.id().func_110623_a() + "_card";
            // only axes with a per-axis model JSON; others fall back to the plain axis-card model
            try {
                // The resource is opened and closed at once only to test that it exists; an
                // IOException skips the axis so no model is registered for a missing file.
                Minecraft.func_71410_x().func_110442_L().func_110536_a(new ResourceLocation("cloudworks", "models/item/" + variant + ".json")).close();
            } catch (IOException missing) {
                continue;
            }
            Item card = ItemEnvironmentCard.cardFor(axis);
            variants.get(card).put(axis.id().toString(), new ModelResourceLocation("cloudworks:" + variant, "inventory"));
        }
        for (Map.Entry<Item, String> base : bases.entrySet()) {
            Item card = base.getKey();
            ModelResourceLocation fallback = new ModelResourceLocation("cloudworks:" + base.getValue(), "inventory");
            Map<String, ModelResourceLocation> mesh = variants.get(card);
            // Variants are registered for baking only when the card has at least one per-axis
            // model.
            if (!mesh.isEmpty()) {
                ModelBakery.registerItemVariants(card, mesh.values().toArray(new ModelResourceLocation[0]));
            }
            // The mesh is read on each render, so changing a card's axis switches its model
            // without any re-registration; a stack with no axis id or an axis without a model gets
            // the base card model.
            ModelLoader.setCustomMeshDefinition(card, stack -> {
                ResourceLocation axisId = ItemEnvironmentCard.axisIdOf(stack);
                ModelResourceLocation variantLocation = axisId == null ? null : mesh.get(axisId.toString());
                return variantLocation != null ? variantLocation : fallback;
            });
        }
    }
}
