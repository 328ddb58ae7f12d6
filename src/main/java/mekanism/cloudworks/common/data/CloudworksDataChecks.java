/*
 * Validates NBT compounds read as cloudworks data, throwing IllegalArgumentException when a field
 * is missing or mistyped, the schema differs, or a resource is unresolved. The schema, list and
 * fields checks all go through field, so their errors name the failing key.
 */
package mekanism.cloudworks.common.data;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.service.CloudworksNativeContracts;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.Constants;

final class CloudworksDataChecks {

    private CloudworksDataChecks() {
    }

    /**
     * Both older and newer schema values are rejected; only an exact match with version passes.
     */
    static void schema(NBTTagCompound tag, int version) {
        field(tag, "schema", Constants.NBT.TAG_INT);
        if (tag.func_74762_e("schema") != version) {
            throw new IllegalArgumentException("Unsupported cloudworks schema");
        }
    }

    static void field(NBTTagCompound tag, String key, int type) {
        if (!tag.func_150297_b(key, type)) {
            throw new IllegalArgumentException("Missing or invalid cloudworks field: " + key);
        }
    }

    static NBTTagList list(NBTTagCompound tag, String key, int type) {
        field(tag, key, Constants.NBT.TAG_LIST);
        NBTTagList list = (NBTTagList) tag.func_74781_a(key);
        // An empty list passes whatever element type it reports; only a non-empty list must match
        // type.
        if (list.func_74745_c() != 0 && list.func_150303_d() != type) {
            throw new IllegalArgumentException("Invalid cloudworks list element type: " + key);
        }
        return list;
    }

    /**
     * Stops at the first failing key.
     */
    static void fields(NBTTagCompound tag, int type, String... keys) {
        for (String key : keys) field(tag, key, type);
    }

    static QIOResourceDescriptor descriptor(NBTTagCompound tag) {
        // In worker mode, CloudworksNativeContracts.resource builds the descriptor and the
        // resolution check below is skipped.
        if (CloudworksNativeContracts.isWorker()) return CloudworksNativeContracts.resource(tag);
        QIOResourceDescriptor descriptor = QIOResourceDescriptor.read(tag);
        if (!descriptor.isResolved()) throw new IllegalArgumentException("Unresolved cloudworks resource");
        return descriptor;
    }
}
