/*
 * Inner screen that shows the thermal readings of one node in the container's graph, chosen by id.
 * Its text supplier searches the graph nodes for that node and formats temperature, stored heat,
 * and the produced, consumed and lost rates.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiInnerScreen;
import mekanism.cloudworks.common.data.CloudworksThermalState;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.data.node.Node;
import mekanism.common.util.LangUtils;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

final class GuiLineThermalScreen extends GuiInnerScreen {

    GuiLineThermalScreen(IGuiWrapper gui, int x, int y, ContainerCloudworks container, UUID id) {
        // The text comes from a supplier, so it is computed from the container's graph data
        // whenever GuiInnerScreen asks for it rather than fixed here.
        super(gui, x, y, 214, 50, () -> text(container, id));
    }

    private static List<ITextComponent> text(ContainerCloudworks container, UUID id) {
        List<ITextComponent> result = new ArrayList<>();
        for (Node node : container.guiData().graph.nodes) {
            // Nodes with another id or no thermal state are skipped; only the first match is used,
            // and if none matches the list is empty.
            if (!id.equals(node.id) || node.thermal == null) {
                continue;
            }
            CloudworksThermalState state = node.thermal;
            result.add(new TextComponentString(LangUtils.localizeWithFormat(
                  "cloudworks.thermal.temperature", String.format(Locale.ROOT, "%.2f", state.temperature()))));
            result.add(new TextComponentString(LangUtils.localizeWithFormat(
                  "cloudworks.thermal.stored", String.format(Locale.ROOT, "%.2f", state.heat))));
            result.add(new TextComponentString(LangUtils.localizeWithFormat("cloudworks.thermal.rates",
                  String.format(Locale.ROOT, "%.2f", state.produced),
                  String.format(Locale.ROOT, "%.2f", state.consumed),
                  String.format(Locale.ROOT, "%.2f", state.loss))));
            break;
        }
        return result;
    }
}
