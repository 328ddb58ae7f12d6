/*
 * A verdict on one recipe candidate: whether it is accepted, plus an int priority. accept() and
 * reject() both use priority 0.
 */
package mekanism.cloudworks.api.recipe;

public final class RecipeCandidateDecision {

    /**
     * Shared by every accept() call, which is possible because the fields never change.
     */
    private static final RecipeCandidateDecision DEFAULT = new RecipeCandidateDecision(true, 0);

    private final boolean accepted;
    private final int priority;

    public RecipeCandidateDecision(boolean accepted, int priority) {
        this.accepted = accepted;
        this.priority = priority;
    }

    public static RecipeCandidateDecision accept() {
        return DEFAULT;
    }

    /**
     * A rejection always carries priority 0.
     */
    public static RecipeCandidateDecision reject() {
        return new RecipeCandidateDecision(false, 0);
    }

    /**
     * Any priority set this way comes with acceptance.
     */
    public static RecipeCandidateDecision priority(int value) {
        return new RecipeCandidateDecision(true, value);
    }

    public boolean accepted() {
        return accepted;
    }

    public int priority() {
        return priority;
    }
}
