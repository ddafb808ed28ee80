// Stand-in for the game's MutableComponent (not the real game): plain text only.
package net.minecraft.network.chat;

public final class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text == null ? "" : text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
