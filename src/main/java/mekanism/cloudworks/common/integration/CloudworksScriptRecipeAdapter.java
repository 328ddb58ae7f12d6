/*
 * Wraps a fixed list of recipe specs as a machine adapter. The constructor copies the list into an
 * unmodifiable one, so freeze returns the same recipes whatever registration it is given.
 */
package mekanism.cloudworks.common.integration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;

final class CloudworksScriptRecipeAdapter implements CloudworksMachineAdapter {

    private final List<CloudworksRecipeSpec> recipes;

    CloudworksScriptRecipeAdapter(List<CloudworksRecipeSpec> recipes) {
        this.recipes = Collections.unmodifiableList(new ArrayList<>(recipes));
    }

    @Override
    public List<CloudworksRecipeSpec> freeze(CloudworksMachineRegistration machine) {
        return recipes;
    }
}
