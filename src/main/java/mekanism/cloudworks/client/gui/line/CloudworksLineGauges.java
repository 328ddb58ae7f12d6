/*
 * Builds an energy gauge for a Cloudworks screen whose readings come from the container's GUI
 * data, fetched again on every query rather than cached. The index picks both the energy and
 * capacity fields and the tooltip label, and the anonymous gauge subclass prepends that label to
 * the standard tooltip.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayList;
import java.util.List;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.gauge.GuiEnergyGauge;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;

public final class CloudworksLineGauges {
    private CloudworksLineGauges() {
    }

    // index: 0 = receiving, 1 = cloud pool, 2 = line pool, otherwise sending
    public static GuiEnergyGauge gauge(IGuiWrapper gui, ContainerCloudworks container, int index, int x,
          int y) {
        // Only index 0 is red and only exactly 3 is blue, so indexes above 3 read sending values
        // but draw in the normal color.
        GuiEnergyGauge.GaugeColor color = index == 0 ?
              GuiEnergyGauge.GaugeColor.RED :
              index == 3 ? GuiEnergyGauge.GaugeColor.BLUE : GuiEnergyGauge.GaugeColor.NORMAL;
        final GuiEnergyGauge base = new GuiEnergyGauge(new GuiEnergyGauge.IEnergyInfoHandler() {
            @Override
            public double getEnergy() {
                // Reading guiData() inside each call keeps the gauge current as synced data
                // changes, with no state held in the gauge.
                CloudworksGuiData data = container.guiData();
                switch (index) {
                    case 0:
                        return data.overview.receivingEnergy;
                    case 1:
                        // An unlimited pool reports Double.MAX_VALUE for both energy and capacity,
                        // so the gauge shows as full.
                        return data.overview.unlimited ? Double.MAX_VALUE : data.overview.energy;
                    case 2:
                        return data.graph.energy;
                    default:
                        return data.overview.sendingEnergy;
                }
            }

            @Override
            public double getMaxEnergy() {
                CloudworksGuiData data = container.guiData();
                double capacity;
                switch (index) {
                    case 0:
                        capacity = data.overview.receivingCapacity;
                        break;
                    case 1:
                        capacity = data.overview.unlimited ? Double.MAX_VALUE : data.overview.maxEnergy;
                        break;
                    case 2:
                        capacity = data.graph.maxEnergy;
                        break;
                    default:
                        capacity = data.overview.sendingCapacity;
                        break;
                }
                // Clamping to at least 1.0 keeps a zero or negative capacity from being passed on;
                // a capacity of 0 becomes 1.
                return Math.max(1.0, capacity);
            }
        }, GuiEnergyGauge.Type.STANDARD.asGaugeType(), gui, x, y) {
            @Override
            public List<String> getTooltipText() {
                List<String> lines = new ArrayList<>();
                // The label goes first so it heads the tooltip above the lines from the base
                // gauge.
                lines.add(GuiLineWindow.tr(index == 0 ? "receiving_energy" :
                      index == 1 ? "cloud_energy_pool" :
                            index == 2 ? "line_energy_pool" : "sending_energy"));
                lines.addAll(super.getTooltipText());
                return lines;
            }
        };
        return base.withColor(color);
    }
}
