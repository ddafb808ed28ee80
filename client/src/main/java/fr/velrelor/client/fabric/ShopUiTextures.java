/*
 * Draws the shop's textured GUI pieces: stretchable panels and state-dependent buttons. Each
 * public draw method resolves a texture and its source size, then hands off to a horizontal
 * three-slice or a nine-slice routine that keeps the edges crisp and stretches only the middle.
 * Corner and cap sizes are scaled from the destination height, so a slim button gets
 * proportionally slimmer caps. All textures live in the velrelor namespace, with the shop textures
 * under a shared base path built by id.
 */
package fr.velrelor.client.fabric;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class ShopUiTextures {
    /**
     * Each panel records the source image size in pixels and the corner size, in source pixels,
     * that nine-slicing keeps unstretched.
     */
    static final Texture PANEL_500 = panel("panel_500x300_1x.png", 500, 300, 14);
    static final Texture PANEL_400 = panel("panel_400x200_1x.png", 400, 200, 12);
    static final Texture PANEL_200 = panel("panel_200x100_1x.png", 200, 100, 10);
    static final Texture PANEL_100 = panel("panel_100x50_1x.png", 100, 50, 8);
    static final Texture PANEL_50 = panel("panel_50x50_1x.png", 50, 50, 8);
    static final Texture PANEL_32 = panel("panel_32x32_1x.png", 32, 32, 7);

    /**
     * corner is the source-pixel size of the square kept at each corner of the image when the
     * panel is nine-sliced.
     */
    record Texture(Identifier identifier, int width, int height, int corner) {
    }

    /**
     * width and height are the sprite's own source image size, which the slicing maths needs to
     * map source pixels.
     */
    private record Sprite(int number, Identifier texture, int width, int height) {
    }

    /**
     * Each tone holds four sprites, one per button state, with their differing source sizes kept
     * per sprite.
     */
    enum Tone {
        BUY(sprite(39, "button_039_row06_col09.png", 101, 54), sprite(40, "button_040_row06_col10.png", 99, 54), sprite(53, "button_053_row07_col09.png", 99, 52), sprite(54, "button_054_row07_col10.png", 98, 52)),
        SELL(sprite(35, "button_035_row06_col05.png", 100, 54), sprite(36, "button_036_row06_col06.png", 98, 54), sprite(49, "button_049_row07_col05.png", 100, 52), sprite(50, "button_050_row07_col06.png", 98, 52)),
        PRIMARY(sprite(41, "button_041_row06_col11.png", 101, 53), sprite(42, "button_042_row06_col12.png", 99, 51), sprite(55, "button_055_row07_col11.png", 99, 52), sprite(56, "button_056_row07_col12.png", 98, 50)),
        INFO(sprite(43, "button_043_row06_col13.png", 100, 51), sprite(44, "button_044_row06_col14.png", 100, 51), sprite(57, "button_057_row07_col13.png", 100, 50), sprite(58, "button_058_row07_col14.png", 97, 50)),
        DANGER(sprite(31, "button_031_row06_col01.png", 100, 54), sprite(32, "button_032_row06_col02.png", 98, 54), sprite(45, "button_045_row07_col01.png", 99, 52), sprite(46, "button_046_row07_col02.png", 98, 52)),
        RARE(sprite(59, "button_059_row08_col01.png", 99, 51), sprite(60, "button_060_row08_col02.png", 98, 51), sprite(73, "button_073_row09_col01.png", 100, 50), sprite(74, "button_074_row09_col02.png", 98, 48)),
        NEUTRAL(sprite(67, "button_067_row08_col09.png", 98, 51), sprite(68, "button_068_row08_col10.png", 99, 49), sprite(81, "button_081_row09_col09.png", 97, 51), sprite(82, "button_082_row09_col10.png", 99, 49)),
        INVENTORY(sprite(69, "button_069_row08_col11.png", 99, 49), sprite(70, "button_070_row08_col12.png", 98, 49), sprite(83, "button_083_row09_col11.png", 101, 49), sprite(84, "button_084_row09_col12.png", 98, 49));

        private final Sprite normal;
        private final Sprite hover;
        private final Sprite pressed;
        private final Sprite disabled;

        Tone(Sprite normal, Sprite hover, Sprite pressed, Sprite disabled) {
            this.normal = normal;
            this.hover = hover;
            this.pressed = pressed;
            this.disabled = disabled;
        }

        /**
         * Precedence is disabled, then pressed, then hovered, then normal, so an inactive button
         * never shows hover or press feedback.
         */
        Sprite state(boolean active, boolean hovered, boolean pressed) {
            if (!active) return disabled;
            if (pressed) return this.pressed;
            return hovered ? hover : normal;
        }
    }

    private ShopUiTextures() {
    }

    /**
     * The button sprites keep a fixed 16-pixel cap at each horizontal end in source pixels.
     */
    static void button(GuiGraphicsExtractor graphics, Tone tone, boolean active, boolean hovered, boolean pressed, int x, int y, int width, int height) {
        var sprite = tone.state(active, hovered, pressed);
        blitHorizontalSlice(graphics, sprite.texture, x, y, width, height, sprite.width, sprite.height, 16);
    }

    /**
     * Uses one fixed 120x32 texture per colour with a 12-pixel cap; tones share colours, for
     * example INFO and NEUTRAL both map to white.
     */
    static void premiumButton(GuiGraphicsExtractor graphics, Tone tone, boolean active, boolean hovered, boolean pressed, int x, int y, int width, int height) {
        var style = switch (tone) {
            case BUY -> "green";
            case SELL -> "yellow";
            case PRIMARY -> "blue";
            case INFO, NEUTRAL -> "white";
            case DANGER -> "red";
            case RARE, INVENTORY -> "purple";
        };
        // There is no separate pressed or disabled look here: an inactive button, or an idle
        // active one, draws the plain texture.
        var highlighted = active && (hovered || pressed);
        var texture = Identifier.fromNamespaceAndPath("velrelor", "textures/gui/buttons/button_" + style + (highlighted ? "_highlight" : "") + ".png");
        blitHorizontalSlice(graphics, texture, x, y, width, height, 120, 32, 12);
    }

    static void panel(GuiGraphicsExtractor graphics, Texture texture, int x, int y, int width, int height) {
        blitNineSlice(graphics, texture.identifier, x, y, width, height, texture.width, texture.height, texture.corner);
    }

    /**
     * Scales the source cap to the destination height, caps it at a third of the width, then draws
     * left cap, stretched middle and right cap at full height. Example: height 20, source cap 16,
     * source height 54 gives round(5.93) = 6; at width 100 the third is 33, so cap 6 and middle
     * 88.
     */
    private static void blitHorizontalSlice(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int width, int height, int sourceWidth, int sourceHeight, int sourceCap) {
        // For a width under 3, width / 3 is 0 and the floor of 1 keeps each cap at one pixel.
        var cap = Math.min(Math.max(1, Math.round(height * (float) sourceCap / sourceHeight)), Math.max(1, width / 3));
        var middle = Math.max(0, width - cap * 2);
        // The source middle is the strip between the two caps, for example 101 - 32 = 69 pixels
        // for a 101-wide sprite.
        var sourceMiddle = sourceWidth - sourceCap * 2;
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0, 0, cap, height, sourceCap, sourceHeight, sourceWidth, sourceHeight);
        // Skipped when the caps fill the whole width, so no zero-width blit is issued.
        if (middle > 0) graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x + cap, y, sourceCap, 0, middle, height, sourceMiddle, sourceHeight, sourceWidth, sourceHeight);
        // Anchored to the right edge, so it still ends at x + width when the caps meet in the
        // middle.
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x + width - cap, y, sourceWidth - sourceCap, 0, cap, height, sourceCap, sourceHeight, sourceWidth, sourceHeight);
    }

    /**
     * Scales the corner from the height ratio alone and uses it on both axes, each clamped to a
     * third of that side. Example: the 200x100 panel (corner 10) drawn at 150x60 gives corner 6,
     * middles 138x48, sampled from a 180x80 source middle.
     */
    private static void blitNineSlice(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int width, int height, int sourceWidth, int sourceHeight, int sourceCorner) {
        var scaledCorner = Math.max(1, Math.round(height * (float) sourceCorner / sourceHeight));
        var cornerX = Math.min(scaledCorner, Math.max(1, width / 3));
        var cornerY = Math.min(scaledCorner, Math.max(1, height / 3));
        var middleWidth = Math.max(0, width - cornerX * 2);
        var middleHeight = Math.max(0, height - cornerY * 2);
        var sourceMiddleWidth = sourceWidth - sourceCorner * 2;
        var sourceMiddleHeight = sourceHeight - sourceCorner * 2;

        // The four corners are drawn first at scaled size, each sampling a sourceCorner square
        // from its corner of the image.
        blit(graphics, texture, x, y, cornerX, cornerY, 0, 0, sourceCorner, sourceCorner, sourceWidth, sourceHeight);
        blit(graphics, texture, x + width - cornerX, y, cornerX, cornerY, sourceWidth - sourceCorner, 0, sourceCorner, sourceCorner, sourceWidth, sourceHeight);
        blit(graphics, texture, x, y + height - cornerY, cornerX, cornerY, 0, sourceHeight - sourceCorner, sourceCorner, sourceCorner, sourceWidth, sourceHeight);
        blit(graphics, texture, x + width - cornerX, y + height - cornerY, cornerX, cornerY, sourceWidth - sourceCorner, sourceHeight - sourceCorner, sourceCorner, sourceCorner, sourceWidth, sourceHeight);
        // Top and bottom edges stretch only horizontally and are skipped when the corners already
        // span the width.
        if (middleWidth > 0) {
            blit(graphics, texture, x + cornerX, y, middleWidth, cornerY, sourceCorner, 0, sourceMiddleWidth, sourceCorner, sourceWidth, sourceHeight);
            blit(graphics, texture, x + cornerX, y + height - cornerY, middleWidth, cornerY, sourceCorner, sourceHeight - sourceCorner, sourceMiddleWidth, sourceCorner, sourceWidth, sourceHeight);
        }
        // Left and right edges stretch only vertically and are skipped when the corners already
        // span the height.
        if (middleHeight > 0) {
            blit(graphics, texture, x, y + cornerY, cornerX, middleHeight, 0, sourceCorner, sourceCorner, sourceMiddleHeight, sourceWidth, sourceHeight);
            blit(graphics, texture, x + width - cornerX, y + cornerY, cornerX, middleHeight, sourceWidth - sourceCorner, sourceCorner, sourceCorner, sourceMiddleHeight, sourceWidth, sourceHeight);
        }
        // The centre is stretched both ways and needs room on both axes.
        if (middleWidth > 0 && middleHeight > 0) {
            blit(graphics, texture, x + cornerX, y + cornerY, middleWidth, middleHeight, sourceCorner, sourceCorner, sourceMiddleWidth, sourceMiddleHeight, sourceWidth, sourceHeight);
        }
    }

    /**
     * Takes destination size before source origin and reorders the arguments into the order
     * graphics.blit expects.
     */
    private static void blit(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int width, int height, int sourceX, int sourceY, int sourceWidth, int sourceHeight, int textureWidth, int textureHeight) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, sourceX, sourceY, width, height, sourceWidth, sourceHeight, textureWidth, textureHeight);
    }

    /**
     * Panel files are resolved under the panels folder of the shop texture path.
     */
    private static Texture panel(String file, int width, int height, int corner) {
        return new Texture(id("panels/" + file), width, height, corner);
    }

    /**
     * Button sprites are resolved under the primitives folder of the shop texture path.
     */
    private static Sprite sprite(int number, String file, int width, int height) {
        return new Sprite(number, id("primitives/" + file), width, height);
    }

    /**
     * All shop textures live under textures/gui/shop_v2 in the velrelor namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("velrelor", "textures/gui/shop_v2/" + path);
    }
}
