/*
 * An IC2 energy-storage module that adds capacity before each work step: euToJ × the snapshot's
 * ic2EnergyStorage value for each effectively installed upgrade. affectsCapacity reports this to
 * the host.
 */
package mekanism.cloudworks.common.integration.ic2;

import mekanism.cloudworks.api.module.ICustomMachineModule;
import mekanism.cloudworks.api.module.IMachineModule;
import mekanism.cloudworks.api.work.PreWorkContext;
import mekanism.cloudworks.api.work.WorkContribution;
import mekanism.cloudworks.common.integration.CloudworksUpgradeCurves;

/** IC2 energy-storage module: adds storage during pre-work. */
public final class CloudworksIc2StorageUpgrade implements ICustomMachineModule<CloudworksIc2StorageUpgrade> {

    private final double euToJ;

    public CloudworksIc2StorageUpgrade(double euToJoules) {
        this.euToJ = euToJoules;
    }

    @Override
    public String installationGroup() {
        return "ic2:upgrade_slots";
    }

    @Override
    public int installationSlotsPerMachine() {
        return 4;
    }

    @Override
    public int installationItemsPerSlot() {
        return 64;
    }

    @Override
    public boolean affectsCapacity() {
        return true;
    }

    @Override
    public WorkContribution onPreWork(IMachineModule<CloudworksIc2StorageUpgrade> module, PreWorkContext ctx) {
        // The curve snapshot is read on each call. With 3 upgrades and a curve value of 10,000,
        // capacity grows by 30,000 EU in joules; with none installed it grows by nothing.
        return WorkContribution.builder()
              .capacityAddition(euToJ * CloudworksUpgradeCurves.snapshot().ic2EnergyStorage()
                    * module.getEffectiveInstalledCount())
              .build();
    }
}
