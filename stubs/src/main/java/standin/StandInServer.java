// Stand-in for the game server's end of the velrelor:ui channel (not the real server): answers a
// hello with a hello_ack, prints each message it gets, answers the last request with a result of
// the status it is told, and sends any message it is given and probes.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.resources.Identifier;

public final class StandInServer implements ClientPlayNetworking.ServerLink {
    public static final Identifier CHANNEL = Identifier.parse("velrelor:ui");
    public static final String VERSION = "stand-in-1.0";

    private final boolean declaresChannel;
    private final boolean refusesHello;
    private final List<JsonObject> received = new ArrayList<>();
    private String lastRequestId;

    public StandInServer(boolean declaresChannel, boolean refusesHello) {
        this.declaresChannel = declaresChannel;
        this.refusesHello = refusesHello;
    }

    @Override
    public Set<Identifier> channels() {
        return declaresChannel ? Set.of(CHANNEL) : Set.of();
    }

    /** What the client sent, oldest first. */
    public List<JsonObject> received() {
        return List.copyOf(received);
    }

    @Override
    public void receive(Identifier channel, byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        System.out.println("client -> server: " + text);
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        received.add(message);
        switch (message.get("type").getAsString()) {
            case "hello" -> answerHello(message);
            case "action", "submit" -> lastRequestId = message.get("requestId").getAsString();
            default -> {
            }
        }
    }

    private void answerHello(JsonObject hello) {
        JsonObject ack = new JsonObject();
        ack.addProperty("type", "hello_ack");
        int major = hello.get("protocolMajor").getAsInt();
        ack.addProperty("protocolMajor", 1);
        ack.addProperty("protocolMinor", 4);
        ack.addProperty("serverVersion", VERSION);
        if (refusesHello || major != 1) {
            ack.addProperty("accepted", false);
            ack.addProperty("reason", refusesHello ? "Refused by the stand-in server" : "Unsupported protocol " + major);
        }
        send(ack.toString());
    }

    /** Sends one message to the client on the channel. */
    public void send(String json) {
        System.out.println("server -> client: " + (json.length() > 300 ? json.substring(0, 300) + "…" : json));
        ClientPlayNetworking.deliver(CHANNEL, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers the client's last action or submit. */
    public void result(String status, String message) {
        if (lastRequestId == null) {
            System.out.println("stand-in: no request to answer");
            return;
        }
        JsonObject result = new JsonObject();
        result.addProperty("type", "result");
        result.addProperty("requestId", lastRequestId);
        result.addProperty("status", status);
        result.addProperty("message", message);
        send(result.toString());
    }

    public void probe() {
        JsonObject probe = new JsonObject();
        probe.addProperty("type", "probe");
        probe.addProperty("protocolMajor", 1);
        probe.addProperty("protocolMinor", 4);
        probe.addProperty("serverVersion", VERSION);
        send(probe.toString());
    }
}
