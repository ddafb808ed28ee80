// Stand-in for the game's Font (not the real game): fixed metrics, a line height of 9 and 6 units
// for every character; section-sign formatting codes take no width.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class Font {
    /**
     * Every character counts as 6 units here. In the game, each glyph has its own advance width
     * from the font, so narrow letters such as 'i' take less room.
     */
    private static final int CHARACTER_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
            } else if (!Character.isLowSurrogate(text.charAt(i))) {
                width += CHARACTER_WIDTH;
            }
        }
        return width;
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** Wraps at spaces and line breaks; a word wider than maxWidth is cut by characters. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (width(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(FormattedCharSequence.forward(line.toString()));
                    line.setLength(0);
                }
                while (width(word) > maxWidth && word.length() > 1) {
                    String head = plainSubstrByWidth(word, maxWidth);
                    head = head.isEmpty() ? word.substring(0, 1) : head;
                    lines.add(FormattedCharSequence.forward(head));
                    word = word.substring(head.length());
                }
                line.append(word);
            }
            lines.add(FormattedCharSequence.forward(line.toString()));
        }
        return lines;
    }

    /** The longest prefix whose width fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && width(text.substring(0, end + 1)) <= maxWidth) {
            end++;
        }
        return text.substring(0, end);
    }

    public static String plain(FormattedCharSequence text) {
        StringBuilder result = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            result.appendCodePoint(codePoint);
            return true;
        });
        return result.toString();
    }
}
