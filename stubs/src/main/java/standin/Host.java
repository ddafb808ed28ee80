// Stand-in for the game's side of the mod (not the real game): starts the mod's client
// entrypoints as the loader does, then joins the stand-in server, drives the current screen with
// mouse and keys, ticks the client and draws the HUD, one command at a time.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;

public final class Host {
    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("enter", 257), Map.entry("kpenter", 335), Map.entry("space", 32),
            Map.entry("escape", 256), Map.entry("tab", 258), Map.entry("backspace", 259),
            Map.entry("pageup", 266), Map.entry("pagedown", 267), Map.entry("home", 268),
            Map.entry("end", 269), Map.entry("up", 265), Map.entry("down", 264),
            Map.entry("left", 263), Map.entry("right", 262));
    private static Host started;

    private final Minecraft client = Minecraft.getInstance();
    private StandInServer server;
    private ClientPacketListener connection;
    private int mouseX = -1;
    private int mouseY = -1;

    private Host() {
    }

    /** The host, with every client entrypoint of the mods on the classpath called once. */
    public static synchronized Host started() {
        if (started == null) {
            FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                    .forEach(ClientModInitializer::onInitializeClient);
            started = new Host();
        }
        return started;
    }

    public Minecraft client() {
        return client;
    }

    public StandInServer server() {
        return server;
    }

    /** Runs one command line and returns what it prints. */
    public List<String> run(String line) {
        String[] words = line.strip().split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        List<String> out = new ArrayList<>();
        switch (words[0]) {
            case "join" -> join(!argument.contains("--no-channel"), argument.contains("--refuse"));
            case "leave" -> leave();
            case "send" -> server().send(argument.startsWith("@") ? read(argument.substring(1)) : argument);
            case "result" -> {
                String[] parts = argument.split("\\s+", 2);
                server().result(parts[0], parts.length > 1 ? parts[1] : "");
            }
            case "probe" -> server().probe();
            case "show" -> out.addAll(show(argument.equals("all")));
            case "click" -> out.add(click(argument));
            case "key" -> key(argument);
            case "type" -> argument.chars().forEach(c -> screen().charTyped((char) c));
            case "scroll" -> screen().mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(argument));
            case "resize" -> {
                String[] size = argument.split("\\s+");
                resize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
            }
            case "world" -> enterWorld();
            case "hold", "release" -> keyMapping(argument).setDown(words[0].equals("hold"));
            case "tick" -> tick(argument.isEmpty() ? 1 : Integer.parseInt(argument));
            case "wait" -> pause(Long.parseLong(argument));
            case "hud" -> out.addAll(hud());
            case "", "#" -> {
            }
            default -> {
                if (!words[0].startsWith("#")) {
                    out.add("unknown command: " + words[0]);
                }
            }
        }
        return out;
    }

    /** Joins a fresh stand-in server; JOIN fires once the server's channels are known. */
    public void join(boolean declaresChannel, boolean refusesHello) {
        server = new StandInServer(declaresChannel, refusesHello);
        connection = new ClientPacketListener();
        client.setConnection(connection, new ServerData("Stand-in server", "localhost"));
        ClientPlayNetworking.connect(server);
        ClientPlayConnectionEvents.JOIN.listeners()
                .forEach(listener -> listener.onPlayReady(connection, ClientPlayNetworking.getSender(), client));
    }

    public void leave() {
        ClientPlayConnectionEvents.DISCONNECT.listeners()
                .forEach(listener -> listener.onPlayDisconnect(connection, client));
        ClientPlayNetworking.disconnect();
        client.setConnection(null, null);
        client.player = null;
        client.level = null;
    }

    /** The texts and items the current screen draws, then its widgets. */
    public List<String> show(boolean everything) {
        Screen screen = client.gui.screen();
        List<String> out = new ArrayList<>();
        if (screen == null) {
            out.add("no screen");
            return out;
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(graphics, mouseX, mouseY, 0.0F);
        out.add("screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\" "
                + screen.width + "x" + screen.height);
        graphics.drawn().stream()
                .filter(drawn -> everything || drawn.kind().equals("text") || drawn.kind().equals("item"))
                .forEach(drawn -> out.add("  " + drawn));
        for (AbstractWidget widget : screen.renderableWidgets()) {
            out.add("  widget " + widget.getClass().getSimpleName() + " \"" + label(widget) + "\" at "
                    + widget.getX() + "," + widget.getY() + " " + widget.getWidth() + "x" + widget.getHeight()
                    + (widget.active ? "" : " inactive") + (widget.visible ? "" : " hidden")
                    + (widget.isFocused() ? " focused" : ""));
        }
        AbstractWidget focused = screen.focusedWidget();
        out.add("  focused: " + (focused == null ? "none"
                : "\"" + label(focused) + "\", narrated " + String.join(" | ", focused.narration())));
        return out;
    }

    /** Clicks the widget with that label (else one whose label contains it), or at "x y". */
    public String click(String target) {
        Screen screen = screen();
        String[] xy = target.split("\\s+");
        if (xy.length == 2 && xy[0].matches("-?\\d+") && xy[1].matches("-?\\d+")) {
            mouseX = Integer.parseInt(xy[0]);
            mouseY = Integer.parseInt(xy[1]);
        } else {
            AbstractWidget widget = screen.renderableWidgets().stream()
                    .filter(candidate -> label(candidate).equalsIgnoreCase(target)).findFirst()
                    .or(() -> screen.renderableWidgets().stream()
                            .filter(candidate -> label(candidate).toLowerCase(Locale.ROOT)
                                    .contains(target.toLowerCase(Locale.ROOT))).findFirst())
                    .orElse(null);
            if (widget == null) {
                return "no widget labelled " + target;
            }
            mouseX = widget.getX() + widget.getWidth() / 2;
            mouseY = widget.getY() + widget.getHeight() / 2;
        }
        // A single left-button press is sent with the double-click flag always false, and unlike
        // the game no mouseReleased follows, so widgets that act on release or on drag get
        // nothing.
        boolean handled = screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY, 0), false);
        return "click at " + mouseX + "," + mouseY + (handled ? "" : " (nothing there)");
    }

    public void key(String name) {
        Integer code = KEYS.get(name.toLowerCase(Locale.ROOT));
        if (code == null) {
            throw new IllegalArgumentException("Unknown key " + name + "; known: " + KEYS.keySet());
        }
        screen().keyPressed(new KeyEvent(code, 0, 0));
    }

    /** The window's GUI-scaled size; an open screen is resized with it. */
    public void resize(int width, int height) {
        client.getWindow().setGuiScaledSize(width, height);
        if (client.gui.screen() != null) {
            client.gui.screen().resize(width, height);
        }
    }

    public void enterWorld() {
        client.player = new LocalPlayer(UUID.nameUUIDFromBytes("stand-in player".getBytes(StandardCharsets.UTF_8)),
                12.4, 64.0, -30.6);
        client.level = new ClientLevel();
        if (connection != null) {
            PlayerInfo info = new PlayerInfo();
            info.setLatency(42);
            connection.addPlayer(client.player.getUUID(), info);
        }
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            // Only END_CLIENT_TICK listeners run for each counted tick, whereas the real Fabric
            // client also fires START_CLIENT_TICK at the start of every tick, so start-of-tick
            // listeners never run here.
            ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(client));
        }
    }

    /** The HUD pass over the whole window. */
    public List<String> hud() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(client.getWindow().getGuiScaledWidth(),
                client.getWindow().getGuiScaledHeight());
        // The HUD draws with the fixed DeltaTracker.ONE rather than the game's per-frame tracker,
        // so anything that interpolates by partial tick sees the same value on every pass.
        HudElementRegistry.render(graphics, DeltaTracker.ONE);
        List<String> out = new ArrayList<>();
        graphics.drawn().stream().filter(drawn -> !drawn.kind().equals("line")).forEach(drawn -> out.add("  " + drawn));
        if (out.isEmpty()) {
            out.add("  (the HUD draws nothing)");
        }
        return out;
    }

    private KeyMapping keyMapping(String name) {
        return client.options.keyMappings().stream().filter(mapping -> mapping.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown key mapping " + name));
    }

    private Screen screen() {
        Screen screen = client.gui.screen();
        if (screen == null) {
            throw new IllegalStateException("No screen is open");
        }
        return screen;
    }

    private static String label(AbstractWidget widget) {
        return widget.getMessage() == null ? "" : widget.getMessage().getString().replace('\n', ' ');
    }

    private static String read(String file) {
        try {
            return Files.readString(Path.of(file)).strip();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
