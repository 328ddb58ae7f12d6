/*
 * Records an operation at the moment it starts: recipe id, operation id and count, duration,
 * machine count and the environment, all held in final fields.
 */
package mekanism.cloudworks.api.work;

import java.util.Objects;

import mekanism.cloudworks.api.environment.CloudworksGenerationContext;

public final class WorkStartedContext {

    private final String recipeId;
    private final long operationId;
    private final int operationCount;
    private final int duration;
    private final long machineCount;
    private final CloudworksGenerationContext environment;

    public WorkStartedContext(String recipeId, long operationId, int operationCount, int duration,
          long machineCount, CloudworksGenerationContext environment) {
        // A null recipe id becomes the empty string.
        this.recipeId = recipeId == null ? "" : recipeId;
        this.operationId = operationId;
        this.operationCount = operationCount;
        // Duration and machine count are stored as given, with no range check.
        this.duration = duration;
        this.machineCount = machineCount;
        // The environment is required; null throws NullPointerException.
        this.environment = Objects.requireNonNull(environment);
    }

    public String recipeId() {
        return recipeId;
    }

    public long operationId() {
        return operationId;
    }

    public int operationCount() {
        return operationCount;
    }

    public int duration() {
        return duration;
    }

    public long machineCount() {
        return machineCount;
    }

    public CloudworksGenerationContext environment() {
        return environment;
    }
}
