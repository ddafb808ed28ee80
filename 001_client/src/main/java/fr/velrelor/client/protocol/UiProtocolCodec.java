package fr.velrelor.client.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/** Strict UTF-8 JSON codec. Unknown message types and malformed UUIDs are rejected. */
public final class UiProtocolCodec {
    private static final int MAX_PAYLOAD_BYTES = 30_720;
    private static final int MAX_CONTENT_CONTROLS = 64;
    private static final int MAX_NAVIGATION_CONTROLS = 8;
    private static final int MAX_CALLBACKS = MAX_CONTENT_CONTROLS + MAX_NAVIGATION_CONTROLS;
    private static final int MAX_SCENE_WIDGETS = 128;
    private static final int MAX_SCENE_CANVAS_SIZE = 4_096;
    private static final Set<String> SCENE_KINDS = Set.of("button", "icon", "logo", "panel", "text");
    private static final Set<String> SCENE_ALIGNS = Set.of("left", "center", "right");
    /**
     * Icon paths must match exactly, with no normalisation. Every entry is also in SCENE_ASSETS,
     * so these paths are valid for asset too.
     */
    private static final Set<String> SCENE_ICON_ASSETS = Set.of(
            "/assets/icons/book.png", "/assets/icons/cancel.png", "/assets/icons/chest.png",
            "/assets/icons/compass.png", "/assets/icons/friends.png", "/assets/icons/game.png",
            "/assets/icons/information.png", "/assets/icons/leader.png", "/assets/icons/minigames.png",
            "/assets/icons/settings.png", "/assets/icons/minigames/64/bedwars.png",
            "/assets/icons/minigames/64/cache_cache.png", "/assets/icons/minigames/64/creatif.png",
            "/assets/icons/minigames/64/pvp.png", "/assets/icons/minigames/64/sumo.png",
            "/assets/icons/minigames/64/survie.png");
    /**
     * Membership is exact string equality, so "assets/logo.png" or a path containing "../" is
     * rejected.
     */
    private static final Set<String> SCENE_ASSETS = Set.of(
            "/assets/frame-full.png", "/assets/logo.png",
            "/assets/buttons/button_blue.png", "/assets/buttons/button_green.png",
            "/assets/buttons/button_purple.png", "/assets/buttons/button_red.png",
            "/assets/buttons/button_white.png", "/assets/buttons/button_yellow.png",
            "/assets/icons/book.png", "/assets/icons/cancel.png", "/assets/icons/chest.png",
            "/assets/icons/compass.png", "/assets/icons/friends.png", "/assets/icons/game.png",
            "/assets/icons/information.png", "/assets/icons/leader.png", "/assets/icons/minigames.png",
            "/assets/icons/settings.png",
            "/assets/icons/minigames/64/bedwars.png",
            "/assets/icons/minigames/64/cache_cache.png",
            "/assets/icons/minigames/64/creatif.png",
            "/assets/icons/minigames/64/pvp.png",
            "/assets/icons/minigames/64/sumo.png",
            "/assets/icons/minigames/64/survie.png");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public byte[] encode(ClientHello message) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "hello");
        json.addProperty("protocolMajor", message.protocolMajor());
        json.addProperty("protocolMinor", message.protocolMinor());
        json.addProperty("modVersion", bounded(message.modVersion(), "modVersion", 1, 64));
        JsonArray capabilities = new JsonArray();
        for (String capability : message.capabilities()) capabilities.add(bounded(capability, "capability", 1, 64));
        json.add("capabilities", capabilities);
        return encodeObject(json);
    }

    public byte[] encode(UiAction message) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "action");
        json.addProperty("instanceId", message.instanceId());
        json.addProperty("controlId", message.controlId());
        json.addProperty("token", message.token());
        json.addProperty("requestId", message.requestId());
        return encodeObject(json);
    }

    public byte[] encode(UiSubmit message) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "submit");
        json.addProperty("instanceId", message.instanceId());
        json.addProperty("submitToken", message.submitToken());
        json.addProperty("requestId", message.requestId());
        JsonObject values = new JsonObject();
        // This cap matches the 8-field limit enforced when decoding open_form.
        if (message.values().size() > 8) throw new IllegalArgumentException("A BG Lands UI form cannot submit more than 8 fields");
        // Each key must be a valid field id. Each value may be empty and holds at most 1,024
        // UTF-16 chars.
        message.values().forEach((field, value) -> values.addProperty(boundedFieldId(field), bounded(value, "fieldValue", 0, 1_024)));
        json.add("values", values);
        return encodeObject(json);
    }

    /**
     * Rejects empty, oversized, non-UTF-8, non-object or unknown-type payloads before any message
     * is built.
     */
    public ServerMessage decodeServer(byte[] payload) throws ProtocolException {
        if (payload == null || payload.length == 0) throw new ProtocolException("Empty BG Lands UI payload");
        // Size is checked on raw bytes before any decoding or parsing. 30,720 bytes is 30 KiB, the
        // same limit that encodeObject applies.
        if (payload.length > MAX_PAYLOAD_BYTES) throw new ProtocolException("BG Lands UI payload exceeds " + MAX_PAYLOAD_BYTES + " bytes");
        JsonObject json;
        try {
            // The decoder reports malformed or unmappable bytes instead of replacing them with
            // U+FFFD, so bad UTF-8 fails as ProtocolException rather than becoming altered text.
            String text = decodeUtf8(payload);
            JsonElement element = JsonParser.parseString(text);
            if (!element.isJsonObject()) throw new ProtocolException("BG Lands UI payload root must be an object");
            json = element.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException exception) {
            throw new ProtocolException("Malformed BG Lands UI JSON", exception);
        }
        // Lowercasing with Locale.ROOT makes "OPEN" and "open" equal under any default locale,
        // including ones with dotted and dotless i rules.
        return switch (requiredString(json, "type", 1, 32).toLowerCase(Locale.ROOT)) {
            case "probe" -> decodeProbe(json);
            case "hello_ack" -> decodeHelloAck(json);
            case "open" -> decodeOpen(json);
            case "open_form" -> decodeOpenForm(json);
            case "result" -> decodeResult(json);
            default -> throw new ProtocolException("Unsupported BG Lands UI message type");
        };
    }

    private static ServerProbe decodeProbe(JsonObject json) throws ProtocolException {
        return new ServerProbe(requiredInt(json, "protocolMajor", 0, 100), requiredInt(json, "protocolMinor", 0, 10_000), requiredString(json, "serverVersion", 1, 64));
    }

    private static HelloAck decodeHelloAck(JsonObject json) throws ProtocolException {
        return new HelloAck(requiredInt(json, "protocolMajor", 0, 100), requiredInt(json, "protocolMinor", 0, 10_000),
                requiredString(json, "serverVersion", 1, 64), optionalBoolean(json, "accepted", true), optionalString(json, "reason", 256, ""));
    }

    private static OpenScreen decodeOpen(JsonObject json) throws ProtocolException {
        int major = requiredInt(json, "protocolMajor", 0, 100);
        String instanceId = requiredUuid(json, "instanceId");
        // Any non-negative int is accepted as a revision.
        int revision = requiredInt(json, "revision", 0, Integer.MAX_VALUE);
        String route = requiredString(json, "route", 1, 160);
        String title = optionalString(json, "title", 256, "");
        String content = optionalString(json, "content", 4_096, "");
        String accent = optionalString(json, "accent", 32, "green");
        // The layout has 1 to 4 columns, defaulting to 2.
        int columns = optionalInt(json, "columns", 1, 4, 2);
        String background = optionalString(json, "background", 160, "");
        boolean showExitAction = optionalBoolean(json, "showExitAction", true);
        JsonElement controlsElement = json.get("controls");
        if (controlsElement == null || !controlsElement.isJsonArray()) throw new ProtocolException("controls must be an array");
        JsonArray controlsJson = controlsElement.getAsJsonArray();
        if (controlsJson.size() > MAX_CONTENT_CONTROLS) throw new ProtocolException("Too many controls (maximum " + MAX_CONTENT_CONTROLS + ")");
        List<UiControl> controls = new ArrayList<>(controlsJson.size());
        HashSet<String> controlIds = new HashSet<>();
        for (JsonElement controlElement : controlsJson) {
            if (!controlElement.isJsonObject()) throw new ProtocolException("Each control must be an object");
            JsonObject control = controlElement.getAsJsonObject();
            String controlId = requiredString(control, "id", 1, 96);
            // Ids run from c0 to c999 with no leading zeros, such as c07. The regex caps the
            // length at 4 even though requiredString allows 96.
            if (!controlId.matches("c(?:0|[1-9][0-9]{0,2})")) throw new ProtocolException("Invalid control id: " + controlId);
            if (!controlIds.add(controlId)) throw new ProtocolException("Duplicate control id: " + controlId);
            String region = controlRegion(control);
            if (!region.equals("content")) throw new ProtocolException("Content controls must use the content region");
            controls.add(new UiControl(controlId, requiredString(control, "label", 1, 160),
                    optionalString(control, "description", 512, ""),
                    optionalString(control, "icon", 160, ""), requiredUuid(control, "token"),
                    optionalNullableInt(control, "x", 0, 2_048), optionalNullableInt(control, "y", 0, 2_048),
                    optionalNullableInt(control, "width", 1, 1_024), optionalNullableInt(control, "height", 1, 1_024),
                    optionalString(control, "color", 32, ""), region,
                    optionalBoolean(control, "selected", false)));
        }
        // Content ids are passed in so a navigation id cannot reuse one. Both lists share one id
        // space, which ActionMessage controlId relies on to stay unambiguous.
        List<UiControl> navigation = decodeOptionalNavigation(json, controlIds);
        // MAX_CALLBACKS is the sum of the two per-list caps, 64 + 8 = 72.
        if (controls.size() + navigation.size() > MAX_CALLBACKS) throw new ProtocolException("Too many combined content and navigation controls");
        // A missing or JSON-null scene yields null, and the screen is still returned with its
        // controls and navigation.
        UiScene scene = json.has("scene") && !json.get("scene").isJsonNull()
                ? decodeScene(json.get("scene"), controlIds, navigation.stream().map(UiControl::id).collect(Collectors.toSet()))
                : null;
        return new OpenScreen(major, instanceId, revision, route, title, content, accent, columns,
                background, showExitAction, controls, navigation, scene);
    }

    /**
     * Checks an authored scene against the screen's controls and the packaged asset lists. Any
     * violation rejects the whole open message.
     */
    private static UiScene decodeScene(JsonElement sceneElement, Set<String> contentControlIds, Set<String> navigationControlIds) throws ProtocolException {
        if (!sceneElement.isJsonObject()) throw new ProtocolException("scene must be an object");
        JsonObject scene = sceneElement.getAsJsonObject();
        requireOnly(scene, Set.of("schemaVersion", "canvas", "widgets"), "scene");
        // A range of 1 to 1 accepts only schema version 1.
        int schemaVersion = requiredInt(scene, "schemaVersion", 1, 1);
        JsonElement canvasElement = scene.get("canvas");
        if (canvasElement == null || !canvasElement.isJsonObject()) throw new ProtocolException("scene.canvas must be an object");
        JsonObject canvas = canvasElement.getAsJsonObject();
        requireOnly(canvas, Set.of("width", "height", "backgroundAsset"), "scene.canvas");
        int canvasWidth = requiredInt(canvas, "width", 1, MAX_SCENE_CANVAS_SIZE);
        int canvasHeight = requiredInt(canvas, "height", 1, MAX_SCENE_CANVAS_SIZE);
        String backgroundAsset = requiredAsset(canvas, "backgroundAsset");
        JsonElement widgetsElement = scene.get("widgets");
        if (widgetsElement == null || !widgetsElement.isJsonArray()) throw new ProtocolException("scene.widgets must be an array");
        JsonArray widgetsJson = widgetsElement.getAsJsonArray();
        if (widgetsJson.size() > MAX_SCENE_WIDGETS) throw new ProtocolException("Too many scene widgets");
        List<UiSceneWidget> widgets = new ArrayList<>(widgetsJson.size());
        Set<String> widgetIds = new HashSet<>();
        Set<String> sceneContentControlIds = new HashSet<>();
        Set<String> sceneNavigationControlIds = new HashSet<>();
        for (int index = 0; index < widgetsJson.size(); index++) {
            JsonElement widgetElement = widgetsJson.get(index);
            if (!widgetElement.isJsonObject()) throw new ProtocolException("Each scene widget must be an object");
            JsonObject widget = widgetElement.getAsJsonObject();
            requireOnly(widget, Set.of("id", "kind", "x", "y", "width", "height", "z", "asset", "label", "binding", "color", "fontSize", "align", "controlId", "iconAsset", "region"), "scene.widgets[" + index + "]");
            String id = requiredString(widget, "id", 1, 96);
            // Because of short-circuiting, the id enters widgetIds only after it matches the
            // pattern. A false return from add marks a duplicate.
            if (!id.matches("[A-Za-z0-9._/-]+") || !widgetIds.add(id)) throw new ProtocolException("Invalid or duplicate scene widget id: " + id);
            String kind = requiredString(widget, "kind", 1, 16).toLowerCase(Locale.ROOT);
            if (!SCENE_KINDS.contains(kind)) throw new ProtocolException("Unsupported scene widget kind: " + kind);
            String region = optionalString(widget, "region", 24, "content").toLowerCase(Locale.ROOT);
            if (!region.equals("content") && !region.equals("navigation")) throw new ProtocolException("Unsupported scene widget region: " + region);
            int x = requiredInt(widget, "x", 0, canvasWidth);
            int y = requiredInt(widget, "y", 0, canvasHeight);
            int width = requiredInt(widget, "width", 1, canvasWidth);
            int height = requiredInt(widget, "height", 1, canvasHeight);
            if ((long) x + width > canvasWidth || (long) y + height > canvasHeight) throw new ProtocolException("Scene widget exceeds the canvas: " + id);
            // A JSON-null asset is treated as absent and becomes "".
            String asset = widget.has("asset") && !widget.get("asset").isJsonNull() ? requiredAsset(widget, "asset") : "";
            String iconAsset = widget.has("iconAsset") && !widget.get("iconAsset").isJsonNull() ? requiredIconAsset(widget, "iconAsset") : "";
            // && binds tighter than ||, so this reads as (content button) or icon or logo or
            // panel. Navigation buttons and text widgets may omit asset.
            if ((kind.equals("button") && region.equals("content") || kind.equals("icon") || kind.equals("logo") || kind.equals("panel")) && asset.isEmpty()) throw new ProtocolException("Scene widget requires a local asset: " + id);
            if (kind.equals("text") && !asset.isEmpty()) throw new ProtocolException("Text scene widgets cannot declare an asset");
            if (!kind.equals("button") && !iconAsset.isEmpty()) throw new ProtocolException("Only scene buttons can declare an iconAsset");
            String align = optionalString(widget, "align", 16, "left").toLowerCase(Locale.ROOT);
            if (!SCENE_ALIGNS.contains(align)) throw new ProtocolException("Unsupported scene text alignment: " + align);
            String color = optionalString(widget, "color", 16, "");
            if (!color.isEmpty() && !color.matches("#[0-9A-Fa-f]{6}")) throw new ProtocolException("Scene colour must be #RRGGBB");
            // "" means unbound. Non-button widgets must leave it that way.
            String controlId = optionalString(widget, "controlId", 96, "");
            if (kind.equals("button")) {
                // A button's controlId must belong to its own region's set, so a navigation button
                // cannot bind a content control. An absent controlId is "", which never matches
                // the c-number id pattern and so is rejected.
                Set<String> expectedControls = region.equals("navigation") ? navigationControlIds : contentControlIds;
                Set<String> boundControls = region.equals("navigation") ? sceneNavigationControlIds : sceneContentControlIds;
                if (!expectedControls.contains(controlId) || !boundControls.add(controlId)) throw new ProtocolException("Scene button references an invalid or duplicate control");
            }
            else {
                if (!controlId.isEmpty()) throw new ProtocolException("Only scene buttons can reference a control");
                if (region.equals("navigation")) throw new ProtocolException("Only interactive scene buttons can use the navigation region");
            }
            // z ranges from -1024 to 1024 with default 0. fontSize ranges from 1 to 64 with
            // default 6.
            widgets.add(new UiSceneWidget(id, kind, x, y, width, height, optionalInt(widget, "z", -1_024, 1_024, 0), asset,
                    optionalString(widget, "label", 256, ""), optionalString(widget, "binding", 4_096, ""),
                    color, optionalInt(widget, "fontSize", 1, 64, 6), align, controlId, iconAsset, region));
        }
        // The loop only adds ids taken from contentControlIds, and each id only once. Equal sizes
        // therefore mean every content control has exactly one scene button. With no content
        // controls, no content buttons are allowed.
        if (sceneContentControlIds.size() != contentControlIds.size()) throw new ProtocolException("Authored scene must bind every server control exactly once");
        // Navigation binding is all or nothing. An empty set means the scene binds no navigation
        // buttons and passes, even when navigation controls exist.
        if (!sceneNavigationControlIds.isEmpty() && sceneNavigationControlIds.size() != navigationControlIds.size()) throw new ProtocolException("Authored scene must bind every navigation control or none");
        int firstButtonZ = widgets.stream().filter(widget -> widget.kind().equals("button")).mapToInt(UiSceneWidget::z).min().orElse(Integer.MAX_VALUE);
        int lastDecorationZ = widgets.stream().filter(widget -> !widget.kind().equals("button")).mapToInt(UiSceneWidget::z).max().orElse(Integer.MIN_VALUE);
        // Every decoration z must be at or below every button z, and equal values pass. With
        // buttons at z 0 and 5, a panel at z 0 is accepted and a panel at z 1 is rejected. With no
        // buttons, firstButtonZ is Integer.MAX_VALUE, so any decoration z passes.
        if (lastDecorationZ > firstButtonZ) throw new ProtocolException("Authored decoration z cannot cover an interactive control");
        return new UiScene(schemaVersion, new UiSceneCanvas(canvasWidth, canvasHeight, backgroundAsset), widgets);
    }

    private static OpenForm decodeOpenForm(JsonObject json) throws ProtocolException {
        // Unlike "open", protocolMajor is optional here and defaults to 1.
        int major = optionalInt(json, "protocolMajor", 0, 100, 1);
        String instanceId = requiredUuid(json, "instanceId");
        String route = requiredString(json, "route", 1, 160);
        String title = optionalString(json, "title", 256, "");
        String instruction = optionalString(json, "instruction", 1_024, "");
        String submitToken = requiredUuid(json, "submitToken");
        JsonElement fieldsElement = json.get("fields");
        if (fieldsElement == null || !fieldsElement.isJsonArray()) throw new ProtocolException("fields must be an array");
        JsonArray fieldsJson = fieldsElement.getAsJsonArray();
        // Forms carry 1 to 8 fields. The submit encoder enforces the same upper bound of 8 values.
        if (fieldsJson.size() < 1 || fieldsJson.size() > 8) throw new ProtocolException("fields must contain between 1 and 8 entries");
        List<FormField> fields = new ArrayList<>(fieldsJson.size());
        HashSet<String> fieldIds = new HashSet<>();
        for (JsonElement fieldElement : fieldsJson) {
            if (!fieldElement.isJsonObject()) throw new ProtocolException("Each field must be an object");
            JsonObject field = fieldElement.getAsJsonObject();
            String fieldId = requiredString(field, "id", 1, 64);
            // Ids run from f0 to f99 with no leading zeros. boundedFieldId applies the same
            // pattern when a submit is encoded.
            if (!fieldId.matches("f(?:0|[1-9][0-9]?)")) throw new ProtocolException("Invalid form field id: " + fieldId);
            if (!fieldIds.add(fieldId)) throw new ProtocolException("Duplicate form field id: " + fieldId);
            fields.add(new FormField(fieldId, requiredString(field, "label", 1, 128),
                    optionalString(field, "placeholder", 256, ""), optionalInt(field, "maxLength", 1, 1_024, 64)));
        }
        // A form has no content controls, so navigation ids are checked only against each other.
        List<UiControl> navigation = decodeOptionalNavigation(json, Set.of());
        return new OpenForm(major, instanceId, route, title, instruction, fields, navigation, submitToken);
    }

    /**
     * A missing or null navigation gives an empty list. The returned controls have no position or
     * size.
     */
    private static List<UiControl> decodeOptionalNavigation(JsonObject json, Set<String> existingIds) throws ProtocolException {
        JsonElement navigationElement = json.get("navigation");
        if (navigationElement == null || navigationElement.isJsonNull()) return List.of();
        if (!navigationElement.isJsonArray()) throw new ProtocolException("navigation must be an array");
        JsonArray navigationJson = navigationElement.getAsJsonArray();
        if (navigationJson.size() > MAX_NAVIGATION_CONTROLS) throw new ProtocolException("navigation cannot contain more than " + MAX_NAVIGATION_CONTROLS + " controls");
        List<UiControl> navigation = new ArrayList<>(navigationJson.size());
        Set<String> controlIds = new HashSet<>(existingIds);
        for (JsonElement element : navigationJson) {
            if (!element.isJsonObject()) throw new ProtocolException("Each navigation control must be an object");
            JsonObject control = element.getAsJsonObject();
            String controlId = requiredString(control, "id", 1, 96);
            // The id is added to controlIds only after the pattern matches, and a false return
            // from add means it was already used.
            if (!controlId.matches("c(?:0|[1-9][0-9]{0,2})") || !controlIds.add(controlId)) {
                throw new ProtocolException("Invalid or duplicate navigation control id: " + controlId);
            }
            String region = controlRegion(control);
            if (!region.equals("navigation")) throw new ProtocolException("Navigation controls must use the navigation region");
            navigation.add(new UiControl(controlId, requiredString(control, "label", 1, 160),
                    optionalString(control, "description", 512, ""), optionalString(control, "icon", 160, ""),
                    requiredUuid(control, "token"), null, null, null, null,
                    optionalString(control, "color", 32, ""), region, optionalBoolean(control, "selected", false)));
        }
        return navigation;
    }

    private static String controlRegion(JsonObject control) throws ProtocolException {
        String region = optionalString(control, "region", 24, "content").toLowerCase(Locale.ROOT);
        if (!region.equals("content") && !region.equals("navigation")) throw new ProtocolException("Unsupported control region: " + region);
        return region;
    }

    private static UiResult decodeResult(JsonObject json) throws ProtocolException {
        return new UiResult(requiredUuid(json, "requestId"), requiredString(json, "status", 1, 32).toLowerCase(Locale.ROOT), optionalString(json, "message", 512, ""));
    }

    private static byte[] encodeObject(JsonObject json) {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        // Encoding errors throw IllegalArgumentException, since the local caller built the
        // message. Decoding errors throw ProtocolException.
        if (bytes.length > MAX_PAYLOAD_BYTES) throw new IllegalArgumentException("BG Lands UI payload exceeds " + MAX_PAYLOAD_BYTES + " bytes");
        return bytes;
    }
    private static String decodeUtf8(byte[] payload) throws ProtocolException {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(payload)).toString();
        } catch (CharacterCodingException exception) {
            throw new ProtocolException("BG Lands UI payload is not valid UTF-8", exception);
        }
    }
    /**
     * Exactly 36 chars forces the hyphenated form. The caller gets the string as sent, so letter
     * case is kept.
     */
    private static String requiredUuid(JsonObject json, String name) throws ProtocolException {
        String value = requiredString(json, name, 36, 36);
        try { UUID.fromString(value); } catch (IllegalArgumentException exception) { throw new ProtocolException(name + " must be a UUID", exception); }
        return value;
    }
    private static String requiredString(JsonObject json, String name, int min, int max) throws ProtocolException {
        JsonElement value = json.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) throw new ProtocolException(name + " must be a string");
        // bounded throws IllegalArgumentException, which is rethrown as ProtocolException so
        // decode callers see one exception type.
        try { return bounded(value.getAsString(), name, min, max); } catch (IllegalArgumentException exception) { throw new ProtocolException(exception.getMessage(), exception); }
    }
    private static String optionalString(JsonObject json, String name, int max, String fallback) throws ProtocolException {
        JsonElement value = json.get(name);
        // A missing key and JSON null both give the fallback. A present empty string is returned
        // as "" and does not use the fallback.
        if (value == null || value.isJsonNull()) return fallback;
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) throw new ProtocolException(name + " must be a string");
        String string = value.getAsString();
        // Only the maximum is enforced, so an empty string is accepted.
        if (string.length() > max) throw new ProtocolException(name + " is too long");
        return string;
    }
    private static String requiredAsset(JsonObject json, String name) throws ProtocolException {
        String value = requiredString(json, name, 1, 256);
        if (!SCENE_ASSETS.contains(value)) throw new ProtocolException(name + " is not a packaged BG Lands asset");
        return value;
    }
    private static String requiredIconAsset(JsonObject json, String name) throws ProtocolException {
        String value = requiredString(json, name, 1, 256);
        if (!SCENE_ICON_ASSETS.contains(value)) throw new ProtocolException(name + " is not a packaged BG Lands icon asset");
        return value;
    }
    /**
     * Unknown keys are rejected only where this is called, which is scene, canvas and widgets.
     * Other objects ignore extra keys.
     */
    private static void requireOnly(JsonObject json, Set<String> allowed, String path) throws ProtocolException {
        for (String key : json.keySet()) {
            if (!allowed.contains(key)) throw new ProtocolException(path + " contains unsupported field: " + key);
        }
    }
    private static int requiredInt(JsonObject json, String name, int min, int max) throws ProtocolException {
        JsonElement value = json.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) throw new ProtocolException(name + " must be an integer");
        try {
            int number = value.getAsInt();
            if (number < min || number > max) throw new ProtocolException(name + " is outside the accepted range");
            return number;
        } catch (NumberFormatException exception) { throw new ProtocolException(name + " must be an integer", exception); }
    }
    /**
     * A present value of the wrong type or range throws. Only a missing key or JSON null falls
     * back to the default.
     */
    private static int optionalInt(JsonObject json, String name, int min, int max, int fallback) throws ProtocolException {
        return json.has(name) && !json.get(name).isJsonNull() ? requiredInt(json, name, min, max) : fallback;
    }
    private static Integer optionalNullableInt(JsonObject json, String name, int min, int max) throws ProtocolException {
        return json.has(name) && !json.get(name).isJsonNull() ? requiredInt(json, name, min, max) : null;
    }
    private static boolean optionalBoolean(JsonObject json, String name, boolean fallback) throws ProtocolException {
        JsonElement value = json.get(name);
        if (value == null || value.isJsonNull()) return fallback;
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) throw new ProtocolException(name + " must be a boolean");
        return value.getAsBoolean();
    }
    private static String bounded(String value, String name, int min, int max) {
        // Lengths count UTF-16 chars, not bytes or code points. A null value always fails, and min
        // 0 allows an empty string.
        if (value == null || value.length() < min || value.length() > max) throw new IllegalArgumentException(name + " length must be in [" + min + ", " + max + "]");
        return value;
    }
    private static String boundedFieldId(String value) {
        String id = bounded(value, "fieldId", 1, 64);
        if (!id.matches("f(?:0|[1-9][0-9]?)")) throw new IllegalArgumentException("Invalid BG Lands form field id");
        return id;
    }
}
