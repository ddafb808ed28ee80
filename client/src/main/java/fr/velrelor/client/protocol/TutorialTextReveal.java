/*
 * Reveals tutorial text like a typewriter, one character per 9 ms, with negative time or counts
 * clamped to zero. For example, 100 ms shows 11 characters. The text is cut by code points, so
 * surrogate pairs stay whole.
 */
package fr.velrelor.client.protocol;

/** Client-side typewriter reveal of tutorial text. */
public final class TutorialTextReveal {
    private static final int MILLIS_PER_CHARACTER = 9;

    private TutorialTextReveal() {
    }

    public static int visibleCharacters(long elapsedMillis, int characterCount, boolean revealed) {
        if (revealed) return Math.max(0, characterCount);
        return (int) Math.min(Math.max(0, characterCount), Math.max(0L, elapsedMillis) / MILLIS_PER_CHARACTER);
    }

    public static String prefix(String text, int characterCount) {
        int count = Math.min(text.codePointCount(0, text.length()), Math.max(0, characterCount));
        return text.substring(0, text.offsetByCodePoints(0, count));
    }
}
