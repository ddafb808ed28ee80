/*
 * Tracks attack and use button presses each client tick and draws a configurable HUD overlay.
 * `tick` records the moment each button goes from up to down into a timestamp deque and prunes
 * entries older than one second, so each deque's size is a clicks-per-second count. `render` reads
 * those deques and per-module system properties each frame. It draws key and CPS panels from the
 * top-left corner and a stack of right-aligned panels from the top-right corner. `register` must
 * run for either callback to fire; without `tick` the CPS counts stay at zero.
 */
package fr.velrelor.client.fabric;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

final class VelreLorLauncherHud
{
    private static final int PANEL = 0xCC090D0B;
    private static final int BORDER = 0xFF334238;
    private static final int GOLD = 0xFFF4B72B;
    private static final int GREEN = 0xFF63C174;
    private static final int TEXT = 0xFFF4F1E8;
    private static final int MUTED = 0xFFB7C0B8;

    /**
     * Press timestamps in milliseconds, oldest first, written by `tick` and only read by `render`.
     * After pruning, the size is the number of presses in the last second.
     */
    private static final Deque<Long> LEFT_CLICKS = new ArrayDeque<>();
    private static final Deque<Long> RIGHT_CLICKS = new ArrayDeque<>();

    /**
     * Button state from the previous tick, so a held button adds one timestamp rather than one per
     * tick.
     */
    private static boolean previousLeft;
    private static boolean previousRight;

    private VelreLorLauncherHud() {}

    static void register()
    {
        ClientTickEvents.END_CLIENT_TICK.register(VelreLorLauncherHud::tick);
        // Attached after the vanilla misc overlays, so these panels draw on top of them.
        HudElementRegistry.attachElementAfter(
                VanillaHudElements.MISC_OVERLAYS,
                Identifier.fromNamespaceAndPath("velrelor_client", "launcher_hud"),
                VelreLorLauncherHud::render);
    }

    /**
     * Reads system property "velrelor.module.<key>". When it is unset the fallback applies; any
     * value other than "true" (case-insensitive) reads as false.
     */
    private static boolean enabled(String key, boolean fallback)
    {
        return Boolean.parseBoolean(System.getProperty("velrelor.module." + key, Boolean.toString(fallback)));
    }

    private static void tick(Minecraft client)
    {
        // With no player, state is reset so counts from a previous session never carry over.
        if (client.player == null)
        {
            previousLeft = false;
            previousRight = false;
            LEFT_CLICKS.clear();
            RIGHT_CLICKS.clear();
            return;
        }

        long now = System.currentTimeMillis();
        boolean left = client.options.keyAttack.isDown();
        boolean right = client.options.keyUse.isDown();

        // Only the up-to-down transition counts: holding attack for 20 ticks adds a single
        // timestamp.
        if (left && !previousLeft)
        {
            LEFT_CLICKS.addLast(now);
        }
        if (right && !previousRight)
        {
            RIGHT_CLICKS.addLast(now);
        }

        previousLeft = left;
        previousRight = right;
        // Pruning runs every tick, even with no new press, so the count falls back to 0 about one
        // second after clicking stops.
        prune(LEFT_CLICKS, now);
        prune(RIGHT_CLICKS, now);
    }

    private static void prune(Deque<Long> clicks, long now)
    {
        // Timestamps are appended in order, so expired entries sit at the head. The test is
        // strict: with a press at 5000 and now at 6000 the entry stays, and at 6001 it is removed.
        while (!clicks.isEmpty() && now - clicks.peekFirst() > 1000L)
        {
            clicks.removeFirst();
        }
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker ignored)
    {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null)
        {
            return;
        }

        // Either module enables the left column; `renderKeys` then checks each one separately.
        if (enabled("keystrokes", true) || enabled("cps", true))
        {
            renderKeys(graphics, client);
        }

        // Right-hand panels align to 10 px from the screen edge, and `y` moves down after each
        // panel that is drawn.
        int right = graphics.guiWidth() - 10;
        int y = 10;

        if (enabled("minimap", false))
        {
            renderMinimap(graphics, client, right - 82, y);
            // The minimap is 82 px tall, so 90 leaves an 8 px gap before the next panel.
            y += 90;
        }

        if (enabled("ping", true))
        {
            int ping = 0;
            if (client.getConnection() != null)
            {
                PlayerInfo info = client.getConnection().getPlayerInfo(client.player.getUUID());
                if (info != null)
                {
                    // Negative latency is shown as 0.
                    ping = Math.max(0, info.getLatency());
                }
            }
            // Below 90 ms shows green; 90 ms and above shows gold.
            y = renderMetric(graphics, client, right, y, "PING", ping + " ms", ping < 90 ? GREEN : GOLD);
        }

        if (enabled("resources", true))
        {
            Runtime runtime = Runtime.getRuntime();
            // Used heap is truncated to whole MiB, e.g. 1,572,864,000 bytes in use gives 1500.
            long usedMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
            y = renderMetric(graphics, client, right, y, "CLIENT", client.getFps() + " FPS · " + usedMb + " Mo", TEXT);
        }

        if (enabled("coordinates", true))
        {
            // Coordinates are rounded to whole numbers, e.g. 12.6 shows as 13. `Locale.ROOT` keeps
            // the output independent of the user's locale.
            String coordinates = String.format(Locale.ROOT, "%.0f  %.0f  %.0f",
                    client.player.getX(),
                    client.player.getY(),
                    client.player.getZ());
            y = renderMetric(graphics, client, right, y, "POSITION", coordinates, TEXT);
        }

        if (enabled("serverAddress", true))
        {
            String address = client.getCurrentServer() == null ? "Monde local" : client.getCurrentServer().ip;
            // This is the last panel, so the returned `y` is not kept.
            renderMetric(graphics, client, right, y, "SERVEUR", address, GOLD);
        }
    }

    private static void renderKeys(GuiGraphicsExtractor graphics, Minecraft client)
    {
        int x = 10;
        int y = 10;
        if (enabled("keystrokes", true))
        {
            key(graphics, client, x + 25, y, "W", client.options.keyUp.isDown(), 22, 20);
            key(graphics, client, x, y + 24, "A", client.options.keyLeft.isDown(), 22, 20);
            key(graphics, client, x + 25, y + 24, "S", client.options.keyDown.isDown(), 22, 20);
            key(graphics, client, x + 50, y + 24, "D", client.options.keyRight.isDown(), 22, 20);
            key(graphics, client, x, y + 48, "ESPACE", client.options.keyJump.isDown(), 72, 18);
            // The key rows end at 66 px (bottom row at 48 plus height 18), so 70 places the CPS
            // panel just below them. If keystrokes are off, the CPS panel sits at the top instead.
            y += 70;
        }

        if (enabled("cps", true))
        {
            panel(graphics, x, y, 72, 30);
            // Top line shows the left-button count. The bottom line shows "G", "D" and the
            // right-button count side by side.
            graphics.text(client.font, LEFT_CLICKS.size() + " CPS", x + 5, y + 5, TEXT, false);
            graphics.text(client.font, RIGHT_CLICKS.size() + " CPS", x + 39, y + 17, MUTED, false);
            graphics.text(client.font, "G", x + 5, y + 17, GOLD, false);
            graphics.text(client.font, "D", x + 30, y + 17, GREEN, false);
        }
    }

    private static void key(GuiGraphicsExtractor graphics, Minecraft client, int x, int y, String label, boolean down, int width, int height)
    {
        // A pressed key is filled gold and labelled in dark text; an idle key uses the panel
        // colours.
        graphics.fill(x, y, x + width, y + height, down ? 0xE6F4B72B : PANEL);
        graphics.outline(x, y, width, height, down ? GOLD : BORDER);
        int color = down ? 0xFF090D0B : TEXT;
        // Labels are centred, but never closer than 3 px to the left edge when the label is wider
        // than the key.
        int textX = x + Math.max(3, (width - client.font.width(label)) / 2);
        graphics.text(client.font, label, textX, y + 6, color, false);
    }

    private static int renderMetric(GuiGraphicsExtractor graphics, Minecraft client, int right, int y, String label, String value, int valueColor)
    {
        // Panels are at least 128 px wide, or the wider text plus 18 px (8 px left padding). A 150
        // px value gives 168.
        int width = Math.max(128, Math.max(client.font.width(label), client.font.width(value)) + 18);
        int x = right - width;
        panel(graphics, x, y, width, 34);
        graphics.text(client.font, label, x + 8, y + 5, MUTED, false);
        graphics.text(client.font, value, x + 8, y + 18, valueColor, false);
        // The panel is 34 px tall, so 40 leaves a 6 px gap before the next panel.
        return y + 40;
    }

    private static void renderMinimap(GuiGraphicsExtractor graphics, Minecraft client, int x, int y)
    {
        panel(graphics, x, y, 82, 82);
        // Offsets 16, 32, 48 and 64 give four grid lines each way, inset 5 px from the panel
        // edges.
        for (int offset = 16; offset < 82; offset += 16)
        {
            graphics.verticalLine(x + offset, y + 5, y + 76, 0x44334238);
            graphics.horizontalLine(x + 5, x + 76, y + offset, 0x44334238);
        }

        // The grid and the "N" mark are fixed; only the text naming the player's facing direction
        // changes.
        Direction direction = client.player.getDirection();
        String heading = direction.getName().toUpperCase(Locale.ROOT);
        graphics.centeredText(client.font, "N", x + 41, y + 5, MUTED);
        graphics.centeredText(client.font, "◆", x + 41, y + 34, GOLD);
        graphics.centeredText(client.font, heading, x + 41, y + 65, TEXT);
    }

    private static void panel(GuiGraphicsExtractor graphics, int x, int y, int width, int height)
    {
        graphics.fill(x, y, x + width, y + height, PANEL);
        graphics.outline(x, y, width, height, BORDER);
    }
}
