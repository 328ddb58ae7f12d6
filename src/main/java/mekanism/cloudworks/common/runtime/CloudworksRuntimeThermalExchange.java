/*
 * Exchanges heat across HEAT links in two passes. The first computes each link's requested
 * transfer from the hotter to the colder node and totals per-node outgoing and incoming amounts
 * and temperature bounds. The second scales each request so a node gives or takes at most half the
 * gap to those bounds, then moves heat through take and add. The caller's outgoing, incoming,
 * minimum and maximum arrays are only accumulated into, so they must be initialised beforehand.
 */
package mekanism.cloudworks.common.runtime;

import mekanism.cloudworks.api.machine.CloudworksThermalPlan;

/** Applies link-ratio-weighted thermal conduction between projection nodes. */
final class CloudworksRuntimeThermalExchange {
    private CloudworksRuntimeThermalExchange() {
    }

    static void exchange(CloudworksRuntimeThermalStore thermal, CloudworksThermalPlan[] plans,
          CloudworksRuntimeLinkStore links, int[] thermalLinks, double workRate, double[] temperature,
          double[] minimum, double[] maximum, double[] outgoing, double[] incoming, double[] requested) {
        for (int link : thermalLinks) {
            requested[link] = 0;
            if (links.phase(link) != CloudworksRuntimeLinkStore.HEAT || links.ratio(link) == 0.0) {
                continue;
            }
            int from = links.source(link);
            int to = links.target(link);
            if (plans[from] == null || plans[to] == null) {
                continue;
            }
            // The sign of requested records the direction relative to the link's source after this
            // swap.
            if (temperature[from] < temperature[to]) {
                int swap = from;
                from = to;
                to = swap;
            }
            double delta = temperature[from] - temperature[to];
            // Transfer that equalises both nodes: delta 100 with capacities 10 and 10 gives 100 /
            // 0.2 = 500.
            double equilibrium = delta / ((1.0 / thermal.capacity(from)) + (1.0 / thermal.capacity(to)));
            double conductance = plans[from].conduction + plans[to].conduction;
            double amount = Math.min(equilibrium, delta * Math.min(thermal.capacity(from), thermal.capacity(to)) / conductance
                  * links.ratio(link) * workRate);
            requested[link] = from == links.source(link) ? amount : -amount;
            outgoing[from] += amount;
            incoming[to] += amount;
            minimum[from] = Math.min(minimum[from], temperature[to]);
            maximum[to] = Math.max(maximum[to], temperature[from]);
        }
        for (int link : thermalLinks) {
            if (requested[link] == 0.0) {
                continue;
            }
            int from = requested[link] > 0.0 ? links.source(link) : links.target(link);
            int to = requested[link] > 0.0 ? links.target(link) : links.source(link);
            // With 40 degrees above its minimum, capacity 10 and outgoing 400, the scale is 0.5 ×
            // 40 × 10 / 400 = 0.5.
            double sourceScale = Math.min(1.0, 0.5 * (temperature[from] - minimum[from]) * thermal.capacity(from) / outgoing[from]);
            double targetScale = Math.min(1.0, 0.5 * (maximum[to] - temperature[to]) * thermal.capacity(to) / incoming[to]);
            double moved = thermal.take(from, Math.abs(requested[link]) * Math.min(sourceScale, targetScale), 0.0);
            thermal.add(to, moved);
        }
    }
}
