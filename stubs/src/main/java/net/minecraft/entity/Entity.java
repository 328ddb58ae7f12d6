// Stand-in for Minecraft 1.12.2's net.minecraft.entity.Entity (outside code, served by no registry): only what the mod calls.
package net.minecraft.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.command.ICommandSender;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityDispatcher;
import net.minecraftforge.common.capabilities.ICapabilityProvider;

/**
 * A thing in a world with a position, a UUID, Forge's persistent data tag and capabilities.
 * {@link #capabilities} is the Forge CapabilityDispatcher the host attaches (null = none).
 */
public abstract class Entity implements ICommandSender, ICapabilityProvider {
    private static int nextEntityId;

    public World field_70170_p;
    public double field_70165_t;
    public double field_70163_u;
    public double field_70161_v;
    public float field_70177_z;
    public float field_70125_A;
    public boolean field_70128_L;
    public int field_71093_bK;
    public int field_70173_aa;
    protected UUID field_96093_i = UUID.randomUUID();
    private final int entityId = nextEntityId++;
    private boolean sneaking;
    private NBTTagCompound customEntityData;
    /** Forge capabilities of this entity, attached by the host. */
    public CapabilityDispatcher capabilities;

    /**
     * The Forge constructor also gathers capabilities through AttachCapabilitiesEvent, and
     * Minecraft's constructor calls entityInit. This stub does neither, so capabilities stays null
     * until the host sets it.
     */
    public Entity(World world) {
        this.field_70170_p = world;
        if (world != null) {
            this.field_71093_bK = world.field_73011_w.getDimension();
        }
    }

    public int func_145782_y() {
        return entityId;
    }

    /** getUniqueID */
    public UUID func_110124_au() {
        return field_96093_i;
    }

    /** setUniqueId */
    public void func_184221_a(UUID id) {
        field_96093_i = id;
    }

    /** getCachedUniqueIdString */
    public String func_189512_bd() {
        return field_96093_i.toString();
    }

    @Override
    public String func_70005_c_() {
        // Minecraft returns the custom name tag or a translated entity name, while this stub
        // returns the simple name of the Java class.
        return getClass().getSimpleName();
    }

    @Override
    public boolean func_70003_b(int permLevel, String commandName) {
        return permLevel <= 0;
    }

    @Override
    public World func_130014_f_() {
        return field_70170_p;
    }

    @Override
    public BlockPos func_180425_c() {
        return new BlockPos(field_70165_t, field_70163_u + 0.5D, field_70161_v);
    }

    @Override
    public Entity func_174793_f() {
        return this;
    }

    @Override
    @Nullable
    public MinecraftServer func_184102_h() {
        return field_70170_p == null ? null : field_70170_p.func_73046_m();
    }

    public Vec3d func_174791_d() {
        return new Vec3d(field_70165_t, field_70163_u, field_70161_v);
    }

    /** setPosition */
    public void func_70107_b(double x, double y, double z) {
        // Minecraft's setPosition also moves the bounding box, while this stub only stores the
        // coordinates.
        field_70165_t = x;
        field_70163_u = y;
        field_70161_v = z;
    }

    /** setLocationAndAngles */
    public void func_70012_b(double x, double y, double z, float yaw, float pitch) {
        func_70107_b(x, y, z);
        field_70177_z = yaw;
        field_70125_A = pitch;
    }

    /** getDistanceSq to the centre of a block */
    public double func_174818_b(BlockPos pos) {
        return pos.func_177954_c(field_70165_t, field_70163_u, field_70161_v);
    }

    /** getDistanceSq to a point */
    public double func_70092_e(double x, double y, double z) {
        double dx = field_70165_t - x;
        double dy = field_70163_u - y;
        double dz = field_70161_v - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean func_70093_af() {
        return sneaking;
    }

    public void func_70095_a(boolean sneak) {
        sneaking = sneak;
    }

    /** setDead */
    public void func_70106_y() {
        field_70128_L = true;
    }

    public boolean func_70089_S() {
        return !field_70128_L;
    }

    /** onUpdate */
    public void func_70071_h_() {
        // Minecraft's onUpdate also handles fire, water, portals and previous positions, while
        // this stub only counts ticks.
        field_70173_aa++;
    }

    /** Forge: persistent custom data. */
    public NBTTagCompound getEntityData() {
        if (customEntityData == null) {
            customEntityData = new NBTTagCompound();
        }
        return customEntityData;
    }

    @Override
    public boolean hasCapability(Capability<?> capability, @Nullable EnumFacing facing) {
        return capabilities != null && capabilities.hasCapability(capability, facing);
    }

    @Override
    @Nullable
    public <T> T getCapability(Capability<T> capability, @Nullable EnumFacing facing) {
        return capabilities == null ? null : capabilities.getCapability(capability, facing);
    }

    /** writeToNBT: position, rotation, UUID, Forge data and capabilities, then the subclass data. */
    public NBTTagCompound func_189511_e(NBTTagCompound compound) {
        // Minecraft also writes motion, fall distance, fire, air and on-ground state. This stub
        // writes only position, rotation, dimension, UUID and the Forge tags, and func_70020_e
        // reads back the same set.
        NBTTagList pos = new NBTTagList();
        pos.func_74742_a(new NBTTagDouble(field_70165_t));
        pos.func_74742_a(new NBTTagDouble(field_70163_u));
        pos.func_74742_a(new NBTTagDouble(field_70161_v));
        compound.func_74782_a("Pos", pos);
        NBTTagList rotation = new NBTTagList();
        rotation.func_74742_a(new NBTTagFloat(field_70177_z));
        rotation.func_74742_a(new NBTTagFloat(field_70125_A));
        compound.func_74782_a("Rotation", rotation);
        compound.func_74768_a("Dimension", field_71093_bK);
        compound.func_186854_a("UUID", field_96093_i);
        if (customEntityData != null) {
            compound.func_74782_a("ForgeData", customEntityData.func_74737_b());
        }
        if (capabilities != null) {
            compound.func_74782_a("ForgeCaps", capabilities.serializeNBT());
        }
        func_70014_b(compound);
        return compound;
    }

    /** readFromNBT */
    public void func_70020_e(NBTTagCompound compound) {
        NBTTagList pos = compound.func_150295_c("Pos", 6);
        func_70107_b(pos.func_150309_d(0), pos.func_150309_d(1), pos.func_150309_d(2));
        NBTTagList rotation = compound.func_150295_c("Rotation", 5);
        field_70177_z = rotation.func_150308_e(0);
        field_70125_A = rotation.func_150308_e(1);
        field_71093_bK = compound.func_74762_e("Dimension");
        if (compound.func_186855_b("UUID")) {
            field_96093_i = compound.func_186857_a("UUID");
        }
        if (compound.func_150297_b("ForgeData", 10)) {
            customEntityData = compound.func_74775_l("ForgeData");
        }
        if (capabilities != null && compound.func_150297_b("ForgeCaps", 10)) {
            capabilities.deserializeNBT(compound.func_74775_l("ForgeCaps"));
        }
        func_70037_a(compound);
    }

    /** readEntityFromNBT */
    protected abstract void func_70037_a(NBTTagCompound compound);

    /** writeEntityToNBT */
    protected abstract void func_70014_b(NBTTagCompound compound);
}
