// Stand-in for Mekanism 1.12.2's mekanism.common.tile.prefab.TileEntityBasicBlock (outside code, served by no registry): only what the mod calls.
package mekanism.common.tile.prefab;

import mekanism.common.PacketHandler;
import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import mekanism.api.TileNetworkList;
import mekanism.common.Upgrade;
import mekanism.common.base.ITileComponent;
import mekanism.common.frequency.IFrequencyHandler;
import mekanism.common.tile.component.TileComponentFrequency;
import mekanism.common.tile.component.TileComponentUpgrade;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ITickable;
import net.minecraftforge.common.capabilities.Capability;

/** Base of Mekanism's tiles: facing, active flag, redstone state and the components registered on the tile. */
public abstract class TileEntityBasicBlock extends TileEntity implements ITickable, IFrequencyHandler {
    public EnumFacing facing = EnumFacing.NORTH;
    public EnumFacing clientFacing = EnumFacing.NORTH;
    public boolean isActive;
    public boolean redstone;
    public boolean redstoneLastTick;
    public int ticker;
    public final List<ITileComponent> components = new ArrayList<>();
    protected final TileComponentFrequency frequencyComponent;

    protected TileEntityBasicBlock() {
        frequencyComponent = new TileComponentFrequency(this);
    }

    @Override
    public TileComponentFrequency getFrequencyComponent() {
        return frequencyComponent;
    }

    /** One game tick: the components tick, then the tile's own work. */
    @Override
    public void func_73660_a() {
        // This stub ticks the components and runs the tile's own work, but it never sends update
        // packets; Mekanism's base tile also syncs its data on the server to the players who have
        // it open.
        for (ITileComponent component : components) {
            component.tick();
        }
        onUpdate();
        ticker++;
        redstoneLastTick = redstone;
    }

    public void onUpdate() {
    }

    public boolean canSetFacing(EnumFacing facing) {
        // This stub refuses null and the up and down faces, while Mekanism's base tile accepts any
        // facing and leaves such limits to the subclasses.
        return facing != null && facing.func_176740_k() != EnumFacing.Axis.Y;
    }

    public void setFacing(EnumFacing direction) {
        if (canSetFacing(direction)) {
            facing = direction;
        }
        clientFacing = facing;
        func_70296_d();
    }

    public boolean getActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        if (isActive != active) {
            isActive = active;
            func_70296_d();
        }
    }

    public void onNeighborChange(Block block) {
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            redstone = field_145850_b.func_175687_A(field_174879_c) > 0;
        }
    }

    /** Reads what getNetworkedData wrote; only the client applies it. */
    public void handlePacketData(ByteBuf dataStream) {
        if (field_145850_b != null && field_145850_b.field_72995_K) {
            int facingOrdinal = dataStream.readInt();
            facing = EnumFacing.values()[Math.max(0, Math.min(5, facingOrdinal))];
            clientFacing = facing;
            isActive = dataStream.readBoolean();
            redstone = dataStream.readBoolean();
            NBTTagCompound componentData = PacketHandler.readNBT(dataStream);
            for (ITileComponent component : components) {
                component.read(componentData);
            }
        }
    }

    /** Facing, active flag, redstone, then the components' state (security, upgrades, config, frequencies). */
    public TileNetworkList getNetworkedData(TileNetworkList data) {
        data.add(facing == null ? EnumFacing.NORTH.ordinal() : facing.ordinal());
        data.add(isActive);
        data.add(redstone);
        NBTTagCompound componentData = new NBTTagCompound();
        for (ITileComponent component : components) {
            component.write(componentData);
        }
        data.add(componentData);
        return data;
    }

    @Override
    public void func_145839_a(NBTTagCompound nbtTags) {
        super.func_145839_a(nbtTags);
        readCustomNBT(nbtTags);
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound nbtTags) {
        super.func_189515_b(nbtTags);
        writeCustomNBT(nbtTags);
        return nbtTags;
    }

    public void readCustomNBT(NBTTagCompound nbtTags) {
        if (nbtTags.func_74764_b("facing")) {
            int ordinal = nbtTags.func_74762_e("facing");
            facing = EnumFacing.values()[Math.max(0, Math.min(5, ordinal))];
            clientFacing = facing;
        }
        isActive = nbtTags.func_74767_n("isActive");
        redstone = nbtTags.func_74767_n("redstone");
        for (ITileComponent component : components) {
            component.read(nbtTags);
        }
    }

    public void writeCustomNBT(NBTTagCompound nbtTags) {
        if (facing != null) {
            nbtTags.func_74768_a("facing", facing.ordinal());
        }
        nbtTags.func_74757_a("isActive", isActive);
        nbtTags.func_74757_a("redstone", redstone);
        for (ITileComponent component : components) {
            component.write(nbtTags);
        }
    }

    @Override
    public void func_145843_s() {
        super.func_145843_s();
        for (ITileComponent component : components) {
            component.invalidate();
        }
    }

    @Override
    public void onChunkUnload() {
        super.onChunkUnload();
        for (ITileComponent component : components) {
            component.onChunkUnload();
        }
    }

    /** True when the side configuration turns that capability off on that side. */
    public boolean isCapabilityDisabled(Capability<?> capability, EnumFacing side) {
        return false;
    }

    /** Drops cached capability handlers; handlers here are made on request, so nothing is cached. */
    public void invalidateCapability(Capability<?> capability, EnumFacing side) {
    }

    protected TileComponentUpgrade findUpgradeComponent() {
        for (ITileComponent component : components) {
            if (component instanceof TileComponentUpgrade upgrade) {
                return upgrade;
            }
        }
        return null;
    }

    public boolean isUpgradeInstalled(Upgrade upgrade) {
        TileComponentUpgrade component = findUpgradeComponent();
        return component != null && component.getUpgrades(upgrade) > 0;
    }

    public void writeUpgrades(NBTTagCompound data) {
        TileComponentUpgrade component = findUpgradeComponent();
        if (component != null) {
            component.write(data);
        }
    }

    public void readUpgrades(NBTTagCompound data) {
        TileComponentUpgrade component = findUpgradeComponent();
        if (component != null) {
            component.read(data);
        }
    }
}
