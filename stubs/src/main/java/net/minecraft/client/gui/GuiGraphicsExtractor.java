// Stand-in for the game's GUI draw recorder (not the real renderer): every fill, blit, text and
// item is recorded with the pose applied, so a run can print what a screen shows. A texture
// missing from assets/<namespace>/<path> on the classpath is reported once.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public final class GuiGraphicsExtractor {
    private static final Set<Identifier> REPORTED_TEXTURES = new HashSet<>();

    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    /** One recorded draw: its kind, transformed corners, colour and text, texture or item. */
    public record Drawn(String kind, int x1, int y1, int x2, int y2, int color, String text) {
        @Override
        public String toString() {
            String box = kind.equals("text") || kind.equals("item")
                    ? x1 + "," + y1 : x1 + "," + y1 + ".." + x2 + "," + y2;
            return String.format("%-7s %-17s #%08X %s", kind, box, color, text);
        }
    }

    public List<Drawn> drawn() {
        return drawn;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        record("fill", x1, y1, x2, y2, argb, "");
    }

    public void outline(int x, int y, int width, int height, int argb) {
        record("outline", x, y, x + width, y + height, argb, "");
    }

    public void verticalLine(int x, int y1, int y2, int argb) {
        record("line", x, y1, x + 1, y2, argb, "");
    }

    public void horizontalLine(int x1, int x2, int y, int argb) {
        record("line", x1, y, x2, y + 1, argb, "");
    }

    /** Width and height are the destination size; the source region and texture size are not drawn. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int regionWidth, int regionHeight,
                     int textureWidth, int textureHeight) {
        String path = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        if (GuiGraphicsExtractor.class.getClassLoader().getResource(path) == null
                && REPORTED_TEXTURES.add(texture)) {
            System.out.println("stand-in: missing texture " + texture);
        }
        record("blit", x, y, x + width, y + height, 0xFFFFFFFF, texture.toString());
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        // The shadow flag is ignored here. The game draws a drop shadow under the text when it is
        // true.
        record("text", x, y, x + font.width(text), y + font.lineHeight, argb, text);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        text(font, Font.plain(text), x, y, argb, shadow);
    }

    public void centeredText(Font font, String text, int centerX, int y, int argb) {
        text(font, text, centerX - font.width(text) / 2, y, argb, true);
    }

    public void item(ItemStack stack, int x, int y) {
        record("item", x, y, x + 16, y + 16, 0xFFFFFFFF, stack.toString());
    }

    /**
     * The rectangle is only recorded, and later draws are not clipped. In the game, draws after
     * this call are cut to the rectangle until the scissor is disabled.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        record("scissor", x1, y1, x2, y2, 0, "");
    }

    public void disableScissor() {
        record("scissor", 0, 0, guiWidth, guiHeight, 0, "off");
    }

    private void record(String kind, int x1, int y1, int x2, int y2, int color, String text) {
        Vector2f from = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f to = pose.transformPosition(x2, y2, new Vector2f());
        drawn.add(new Drawn(kind, Math.round(from.x), Math.round(from.y), Math.round(to.x),
                Math.round(to.y), color, text));
    }
}
