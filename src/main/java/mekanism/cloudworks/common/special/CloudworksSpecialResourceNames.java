/*
 * Builds localized player-facing labels for infinite resources. resource picks a category key from
 * the descriptor's codec id and formats it together with the resource name from
 * CloudworksEditorData. node wraps that label, or falls back to the plain node name when no
 * descriptor is given.
 */
package mekanism.cloudworks.common.special;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.service.CloudworksEditorData;
import mekanism.common.util.LangUtils;

/** Player-facing naming for typed infinite resources. */
public final class CloudworksSpecialResourceNames {

    private CloudworksSpecialResourceNames() {
    }

    public static String resource(QIOResourceDescriptor descriptor) {
        // The item, fluid and gas codecs each map to their own editor key; any other codec id uses
        // "cloudworks.editor.resources_other".
        String type = descriptor.getCodecId().equals(QIOResourceCodecs.ITEM_STACK_ID) ? "resources_item"
              : descriptor.getCodecId().equals(QIOResourceCodecs.FLUID_STACK_ID) ? "resources_fluid"
              : descriptor.getCodecId().equals(QIOResourceCodecs.GAS_STACK_ID) ? "resources_gas" : "resources_other";
        return LangUtils.localizeWithFormat("cloudworks.special.resource_description",
              LangUtils.localize("cloudworks.editor." + type), CloudworksEditorData.resourceName(descriptor));
    }

    public static String node(QIOResourceDescriptor descriptor) {
        return descriptor == null ? LangUtils.localize("cloudworks.special.infinite_resources")
              : LangUtils.localizeWithFormat("cloudworks.special.infinite_resources_selected", resource(descriptor));
    }
}
