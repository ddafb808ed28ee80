// Stand-in for the game's FormattedCharSequence (not the real game): a line of code points.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text) {
        return sink -> {
            int index = 0;
            for (int codePoint : text.codePoints().toArray()) {
                if (!sink.accept(index++, Style.EMPTY, codePoint)) {
                    return false;
                }
            }
            return true;
        };
    }
}
