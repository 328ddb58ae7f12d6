/*
 * Holds the state of one line edit: who edits, which line, whether it was running, a baseline tag,
 * the draft as first given, the draft being changed and an optional pending blueprint, with a
 * random token made per session.
 */
package mekanism.cloudworks.common.service;

import java.util.UUID;

import mekanism.cloudworks.common.blueprint.CloudworksPendingBlueprint;
import mekanism.cloudworks.common.network.CloudworksLineDraftCodec;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;

import net.minecraft.nbt.NBTTagCompound;

public final class CloudworksLineEditSession {

    public final UUID token = UUID.randomUUID();
    public final UUID owner;
    public final UUID line;
    public final boolean wasRunning;
    public NBTTagCompound baseline;
    public final CloudworksLineDraft initial;
    public CloudworksLineDraft current;
    public CloudworksPendingBlueprint pending;

    public CloudworksLineEditSession(UUID owner, UUID line, boolean wasRunning, NBTTagCompound baseline, CloudworksLineDraft initial) {
        this.owner = owner;
        this.line = line;
        this.wasRunning = wasRunning;
        this.baseline = baseline.func_74737_b();
        // initial and current come from separate codec copy calls, and snapshot also returns a
        // copy, so callers get a copy rather than current itself.
        this.initial = CloudworksLineDraftCodec.copy(initial);
        this.current = CloudworksLineDraftCodec.copy(initial);
    }

    public CloudworksLineDraft snapshot() {
        return CloudworksLineDraftCodec.copy(this.current);
    }

}
