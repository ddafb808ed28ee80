/*
 * Turns a quest-type UI control into a validated progress value, with a fill fraction for a bar
 * and a text summary.
 */
package fr.velrelor.client.protocol;

import java.util.Optional;
import java.util.Set;

public record QuestCardPresentation(int current, int target, boolean ready) {
    /**
     * Only controls whose role is in this set are read as quest cards.
     */
    private static final Set<String> ROLES = Set.of(
            "quest",
            "clan_quest",
            "quest_active",
            "clan_quest_active",
            "quest_ready",
            "clan_quest_ready"
    );

    /**
     * Keeps 0 <= current <= target with target at least 1, which fraction relies on to avoid
     * dividing by zero.
     */
    public QuestCardPresentation {
        if (target < 1 || current < 0 || current > target)
            throw new IllegalArgumentException("Invalid quest progress");
    }

    /**
     * Reads the target from quantity and the progress from owned, and returns empty rather than
     * throwing on a bad role or bad numbers. Progress is clamped, so owned 7 with quantity 5 gives
     * 5 / 5; only a _ready role at full progress is marked ready.
     */
    public static Optional<QuestCardPresentation> from(UiControl control) {
        if (control == null || !ROLES.contains(control.role()))
            return Optional.empty();

        Integer targetValue = control.quantity();
        Integer currentValue = control.owned();
        if (targetValue == null || targetValue < 1 || currentValue == null || currentValue < 0)
            return Optional.empty();

        int target = targetValue;
        int current = Math.min(currentValue, target);
        boolean ready = control.role().endsWith("_ready") && current == target;
        return Optional.of(new QuestCardPresentation(current, target, ready));
    }

    /**
     * Always in 0..1, for example 3 of 4 gives 0.75.
     */
    public float fraction() {
        return current / (float) target;
    }

    /**
     * For example "3 / 5", with the claim label added only when ready.
     */
    public String summary() {
        return current + " / " + target + (ready ? " • À réclamer" : "");
    }
}
