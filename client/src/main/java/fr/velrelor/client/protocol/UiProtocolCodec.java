/*
 * Turns the client's hello, action and submit records into size-limited UTF-8 JSON payloads. It
 * also parses server payloads into typed messages and throws ProtocolException for anything
 * outside the accepted shape. decodeServer checks size and UTF-8, parses the root object and
 * dispatches on its lowercased type to one decoder per message kind. Those decoders share small
 * field readers that enforce JSON type, string length and numeric range, plus whitelists of
 * packaged asset paths. Screens are read in a fixed order: content controls, then navigation, then
 * an optional scene whose button bindings are checked against the ids gathered from both lists.
 */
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

/**
 * Holds no instance fields; every limit and whitelist is static, so encode and decode calls do not
 * depend on one another or on call order.
 */
public final class UiProtocolCodec {
    /**
     * Caps the controls array of an open message before any element is parsed; it also feeds the
     * combined callback limit.
     */
    private static final int MAX_CONTENT_CONTROLS = 64;
    private static final int MAX_NAVIGATION_CONTROLS = 8;
    /**
     * 64 content controls plus 8 navigation controls gives 72 callbacks in total.
     */
    private static final int MAX_CALLBACKS = MAX_CONTENT_CONTROLS + MAX_NAVIGATION_CONTROLS;
    private static final int MAX_SCENE_WIDGETS = 128;
    /**
     * Bounds both canvas width and height; widget coordinates and sizes are then bounded by the
     * actual canvas, not by this constant.
     */
    private static final int MAX_SCENE_CANVAS_SIZE = 4096;
    /**
     * Widget kinds are accepted only after lowercasing; button is the only kind that may bind a
     * control, and every other kind counts as decoration for the z-order rule.
     */
    private static final Set<String> SCENE_KINDS = Set.of("button", "icon", "logo", "panel", "text");
    private static final Set<String> SCENE_ALIGNS = Set.of("left", "center", "right");
    /**
     * Paths a button may name as iconAsset; each entry also appears in SCENE_ASSETS, so an icon
     * path is accepted as a general asset too.
     */
    private static final Set<String> SCENE_ICON_ASSETS = Set.of(
        "/assets/icons/book.png", "/assets/icons/cancel.png", "/assets/icons/chest.png",
        "/assets/icons/compass.png", "/assets/icons/friends.png", "/assets/icons/game.png",
        "/assets/icons/information.png", "/assets/icons/leader.png",
        "/assets/icons/minigames.png", "/assets/icons/settings.png",
        "/assets/icons/minigames/64/bedwars.png",
        "/assets/icons/minigames/64/cache_cache.png",
        "/assets/icons/minigames/64/creatif.png",
        "/assets/icons/minigames/64/pvp.png",
        "/assets/icons/minigames/64/sumo.png",
        "/assets/icons/minigames/64/survie.png"
    );
    /**
     * Exact-match whitelist for backgroundAsset and widget asset; a path passes only if spelled
     * exactly as listed, with no normalisation of case or slashes.
     */
    private static final Set<String> SCENE_ASSETS = Set.of(
        "/assets/tutorial/dialogue_card.png",
        "/assets/frame-full.png", "/assets/logo.png",
        "/assets/buttons/button_blue.png", "/assets/buttons/button_green.png",
        "/assets/buttons/button_purple.png", "/assets/buttons/button_red.png",
        "/assets/buttons/button_white.png", "/assets/buttons/button_yellow.png",
        "/assets/icons/book.png", "/assets/icons/cancel.png",
        "/assets/icons/chest.png", "/assets/icons/compass.png",
        "/assets/icons/friends.png", "/assets/icons/game.png",
        "/assets/icons/information.png", "/assets/icons/leader.png",
        "/assets/icons/minigames.png", "/assets/icons/settings.png",
        "/assets/icons/minigames/64/bedwars.png",
        "/assets/icons/minigames/64/cache_cache.png",
        "/assets/icons/minigames/64/creatif.png",
        "/assets/icons/minigames/64/pvp.png",
        "/assets/icons/minigames/64/sumo.png",
        "/assets/icons/minigames/64/survie.png"
    );
    /**
     * HTML escaping is off, so characters such as < and = are written literally rather than as
     * six-character unicode escapes that would add bytes to the payload.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * modVersion and each capability must be 1 to 64 characters, or IllegalArgumentException is
     * thrown before any bytes are produced; an empty capability list is written as an empty array.
     */
    public byte[] encode(ClientHello message) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "hello");
        json.addProperty("protocolMajor", message.protocolMajor());
        json.addProperty("protocolMinor", message.protocolMinor());
        json.addProperty("modVersion", bounded(message.modVersion(), "modVersion", 1, 64));
        JsonArray capabilities = new JsonArray();
        for (String capability : message.capabilities()) {
            capabilities.add(bounded(capability, "capability", 1, 64));
        }
        json.add("capabilities", capabilities);
        return encodeObject(json);
    }

    /**
     * Writes the four action fields as given, without any length or format check; only the overall
     * byte cap in encodeObject applies.
     */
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
        // The count is checked before any value is added, so a map of nine entries fails without
        // partially filling the object.
        if (message.values().size() > 8) {
            throw new IllegalArgumentException("A BG Lands UI form cannot submit more than 8 fields");
        }
        // Each key must be a form field id from f0 to f99, and each value may be 0 to 1024
        // characters, so an empty string is an allowed value.
        message.values().forEach((field, value) -> values.addProperty(
            boundedFieldId(field), bounded(value, "fieldValue", 0, 1024)));
        json.add("values", values);
        return encodeObject(json);
    }

    /**
     * Null, zero-length and oversize inputs fail before decoding; then the bytes must be strict
     * UTF-8 and parse to a JSON object. Gson parse failures and IllegalStateException are
     * rewrapped as ProtocolException with the cause kept.
     */
    public ServerMessage decodeServer(byte[] payload) throws ProtocolException {
        if (payload == null || payload.length == 0) throw new ProtocolException("Empty BG Lands UI payload");
        if (payload.length > ProtocolConstants.MAX_PAYLOAD_BYTES) {
            throw new ProtocolException("BG Lands UI payload exceeds 30720 bytes");
        }
        JsonObject json;
        try {
            String text = decodeUtf8(payload);
            JsonElement element = JsonParser.parseString(text);
            // A top-level array or primitive parses fine but is rejected here, since every message
            // kind is read by field name.
            if (!element.isJsonObject()) throw new ProtocolException("BG Lands UI payload root must be an object");
            json = element.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException exception) {
            throw new ProtocolException("Malformed BG Lands UI JSON", exception);
        }
        // type is limited to 32 characters before lowercasing, so "HELLO_ACK" and "hello_ack"
        // reach the same decoder; any other value fails.
        String type = requiredString(json, "type", 1, 32);
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "probe" -> decodeProbe(json);
            case "hello_ack" -> decodeHelloAck(json);
            case "open" -> decodeOpen(json);
            case "open_form" -> decodeOpenForm(json);
            case "result" -> decodeResult(json);
            default -> throw new ProtocolException("Unsupported BG Lands UI message type");
        };
    }

    /**
     * A probe carries the server's protocol version and a 1 to 64 character serverVersion, all
     * required.
     */
    private static ServerProbe decodeProbe(JsonObject json) throws ProtocolException {
        return new ServerProbe(
            requiredInt(json, "protocolMajor", 0, 100),
            requiredInt(json, "protocolMinor", 0, 10_000),
            requiredString(json, "serverVersion", 1, 64)
        );
    }

    /**
     * accepted defaults to true when absent or null, so an ack without the field counts as
     * acceptance; reason defaults to an empty string.
     */
    private static HelloAck decodeHelloAck(JsonObject json) throws ProtocolException {
        return new HelloAck(
            requiredInt(json, "protocolMajor", 0, 100),
            requiredInt(json, "protocolMinor", 0, 10_000),
            requiredString(json, "serverVersion", 1, 64),
            optionalBoolean(json, "accepted", true),
            optionalString(json, "reason", 256, "")
        );
    }

    /**
     * Unlike a form, an open screen requires protocolMajor. When absent or JSON null, title,
     * content, accent, columns, background and showExitAction fall back to "", "", "green", 2, ""
     * and true.
     */
    private static OpenScreen decodeOpen(JsonObject json) throws ProtocolException {
        int major = requiredInt(json, "protocolMajor", 0, 100);
        String instanceId = requiredUuid(json, "instanceId");
        // revision is any non-negative int; a decimal with a zero fraction, such as 3.0, passes
        // because requiredInt uses intValueExact.
        int revision = requiredInt(json, "revision", 0, Integer.MAX_VALUE);
        String route = requiredString(json, "route", 1, 160);
        String title = optionalString(json, "title", 256, "");
        String content = optionalString(json, "content", 4096, "");
        String accent = optionalString(json, "accent", 32, "green");
        int columns = optionalInt(json, "columns", 1, 4, 2);
        String background = optionalString(json, "background", 160, "");
        boolean showExitAction = optionalBoolean(json, "showExitAction", true);
        JsonElement controlsElement = json.get("controls");
        if (controlsElement == null || !controlsElement.isJsonArray()) throw new ProtocolException("controls must be an array");
        JsonArray controlsJson = controlsElement.getAsJsonArray();
        // The array size is checked before any element is parsed, so an oversized array fails
        // without per-element work.
        if (controlsJson.size() > MAX_CONTENT_CONTROLS) {
            throw new ProtocolException("Too many controls (maximum " + MAX_CONTENT_CONTROLS + ")");
        }
        List<UiControl> controls = new ArrayList<>(controlsJson.size());
        // Collects content ids; the same set later feeds the navigation duplicate check and the
        // scene binding check.
        HashSet<String> controlIds = new HashSet<>();
        for (JsonElement controlElement : controlsJson) {
            if (!controlElement.isJsonObject()) throw new ProtocolException("Each control must be an object");
            JsonObject control = controlElement.getAsJsonObject();
            String controlId = requiredString(control, "id", 1, 96);
            // An id is c followed by 0 or by a number from 1 to 999 without leading zeros: "c0"
            // and "c42" pass, while "c05" and "c1000" fail. Navigation ids use the same pattern.
            if (!controlId.matches("c(?:0|[1-9][0-9]{0,2})")) {
                throw new ProtocolException("Invalid control id: " + controlId);
            }
            if (!controlIds.add(controlId)) throw new ProtocolException("Duplicate control id: " + controlId);
            // region is optional and defaults to content, so a control without it passes; an
            // explicit "navigation" here is rejected.
            String region = controlRegion(control);
            if (!region.equals("content")) {
                throw new ProtocolException("Content controls must use the content region");
            }
            // Content controls may carry layout: x and y from 0 to 2048, width and height from 1
            // to 1024. Each is null when absent rather than given a default.
            controls.add(new UiControl(
                controlId,
                requiredString(control, "label", 1, 160),
                optionalString(control, "description", 512, ""),
                optionalString(control, "icon", 160, ""),
                requiredUuid(control, "token"),
                optionalNullableInt(control, "x", 0, 2048),
                optionalNullableInt(control, "y", 0, 2048),
                optionalNullableInt(control, "width", 1, 1024),
                optionalNullableInt(control, "height", 1, 1024),
                optionalString(control, "color", 32, ""),
                region,
                optionalBoolean(control, "selected", false),
                optionalItemId(control),
                optionalVisualKey(control, "visualKey"),
                optionalRole(control),
                optionalNullableInt(control, "quantity", 0, Integer.MAX_VALUE),
                optionalNullableLong(control, "totalPrice", 0L, Long.MAX_VALUE),
                optionalNullableInt(control, "owned", 0, Integer.MAX_VALUE)
            ));
        }
        // Passing the content ids makes a navigation id that repeats one fail as a duplicate; for
        // example, content c0 plus navigation c0 is rejected.
        List<UiControl> navigation = decodeOptionalNavigation(json, controlIds);
        if (controls.size() + navigation.size() > MAX_CALLBACKS) {
            throw new ProtocolException("Too many combined content and navigation controls");
        }
        // A scene is optional and stays null when it is absent or JSON null. A missing
        // presentation becomes UiPresentation.empty() instead.
        // A missing or JSON-null scene yields null, and the screen is still returned with its
        // controls and navigation.
        UiScene scene = json.has("scene") && !json.get("scene").isJsonNull()
            ? decodeScene(json.get("scene"), controlIds,
                navigation.stream().map(UiControl::id).collect(Collectors.toSet()))
            : null;
        UiPresentation presentation = json.has("presentation") && !json.get("presentation").isJsonNull()
            ? decodePresentation(json.get("presentation")) : UiPresentation.empty();
        return new OpenScreen(major, instanceId, revision, route, title, content, accent, columns, background,
            showExitAction, controls, navigation, scene, presentation);
    }

    /**
     * Only the listed keys may appear, but none is required: an empty object yields blank strings,
     * null for every number and an empty quantities list.
     */
    private static UiPresentation decodePresentation(JsonElement presentationElement)
        throws ProtocolException {
        if (!presentationElement.isJsonObject()) {
            throw new ProtocolException("presentation must be an object");
        }
        JsonObject presentation = presentationElement.getAsJsonObject();
        requireOnly(presentation, Set.of(
            "kind", "visualKey", "departmentId", "articleSku", "purse", "bank",
            "owned", "buyPrice", "sellPrice", "page", "pageCount", "itemCount",
            "ownedTypes", "ownedValue", "quantities"
        ), "presentation");
        return new UiPresentation(
            optionalString(presentation, "kind", 64, ""),
            optionalVisualKey(presentation, "visualKey"),
            optionalString(presentation, "departmentId", 64, ""),
            optionalString(presentation, "articleSku", 96, ""),
            optionalNullableLong(presentation, "purse", 0L, Long.MAX_VALUE),
            optionalNullableLong(presentation, "bank", 0L, Long.MAX_VALUE),
            optionalNullableInt(presentation, "owned", 0, Integer.MAX_VALUE),
            optionalNullableLong(presentation, "buyPrice", 0L, Long.MAX_VALUE),
            optionalNullableLong(presentation, "sellPrice", 0L, Long.MAX_VALUE),
            optionalNullableInt(presentation, "page", 0, Integer.MAX_VALUE),
            optionalNullableInt(presentation, "pageCount", 0, Integer.MAX_VALUE),
            optionalNullableInt(presentation, "itemCount", 0, Integer.MAX_VALUE),
            optionalNullableInt(presentation, "ownedTypes", 0, Integer.MAX_VALUE),
            optionalNullableLong(presentation, "ownedValue", 0L, Long.MAX_VALUE),
            optionalQuantities(presentation)
        );
    }

    /**
     * Validates an authored layout against the control ids already decoded. Each content control
     * must be bound by exactly one content-region button, and navigation buttons must bind all
     * navigation controls or none. Every widget must also fit inside the canvas.
     */
    private static UiScene decodeScene(
        JsonElement sceneElement,
        Set<String> contentControlIds,
        Set<String> navigationControlIds
    ) throws ProtocolException {
        if (!sceneElement.isJsonObject()) throw new ProtocolException("scene must be an object");
        JsonObject scene = sceneElement.getAsJsonObject();
        requireOnly(scene, Set.of("schemaVersion", "canvas", "widgets"), "scene");
        // Only schema version 1 is accepted; any other number fails the range check.
        int schemaVersion = requiredInt(scene, "schemaVersion", 1, 1);
        JsonElement canvasElement = scene.get("canvas");
        if (canvasElement == null || !canvasElement.isJsonObject()) throw new ProtocolException("scene.canvas must be an object");
        JsonObject canvas = canvasElement.getAsJsonObject();
        requireOnly(canvas, Set.of("width", "height", "backgroundAsset"), "scene.canvas");
        int canvasWidth = requiredInt(canvas, "width", 1, MAX_SCENE_CANVAS_SIZE);
        int canvasHeight = requiredInt(canvas, "height", 1, MAX_SCENE_CANVAS_SIZE);
        // backgroundAsset is required and must exactly match an entry in SCENE_ASSETS.
        String backgroundAsset = requiredAsset(canvas, "backgroundAsset");
        JsonElement widgetsElement = scene.get("widgets");
        if (widgetsElement == null || !widgetsElement.isJsonArray()) throw new ProtocolException("scene.widgets must be an array");
        JsonArray widgetsJson = widgetsElement.getAsJsonArray();
        if (widgetsJson.size() > MAX_SCENE_WIDGETS) throw new ProtocolException("Too many scene widgets");
        List<UiSceneWidget> widgets = new ArrayList<>(widgetsJson.size());
        Set<String> widgetIds = new HashSet<>();
        Set<String> sceneContentControlIds = new HashSet<>();
        Set<String> sceneNavigationControlIds = new HashSet<>();
        // An indexed loop lets the index appear in the unsupported-field path, such as
        // scene.widgets[3].
        for (int index = 0; index < widgetsJson.size(); index++) {
            JsonElement widgetElement = widgetsJson.get(index);
            if (!widgetElement.isJsonObject()) throw new ProtocolException("Each scene widget must be an object");
            JsonObject widget = widgetElement.getAsJsonObject();
            requireOnly(widget, Set.of("id", "kind", "x", "y", "width", "height", "z", "asset", "label",
                "binding", "color", "fontSize", "align", "controlId", "iconAsset", "region"),
                "scene.widgets[" + index + "]");
            String id = requiredString(widget, "id", 1, 96);
            // Ids use letters, digits, dot, underscore, slash and hyphen; because of the
            // short-circuit ||, the duplicate check runs only when the pattern matches.
            if (!id.matches("[A-Za-z0-9._/-]+") || !widgetIds.add(id)) {
                throw new ProtocolException("Invalid or duplicate scene widget id: " + id);
            }
            String kind = requiredString(widget, "kind", 1, 16).toLowerCase(Locale.ROOT);
            if (!SCENE_KINDS.contains(kind)) throw new ProtocolException("Unsupported scene widget kind: " + kind);
            // Widget region takes the same two values as controls and also defaults to content; it
            // decides which control id set a button must bind.
            String region = optionalString(widget, "region", 24, "content").toLowerCase(Locale.ROOT);
            if (!region.equals("content") && !region.equals("navigation")) {
                throw new ProtocolException("Unsupported scene widget region: " + region);
            }
            // Each value is first bounded by the canvas alone; the sums are checked next.
            int x = requiredInt(widget, "x", 0, canvasWidth);
            int y = requiredInt(widget, "y", 0, canvasHeight);
            int width = requiredInt(widget, "width", 1, canvasWidth);
            int height = requiredInt(widget, "height", 1, canvasHeight);
            // The sums are widened to long before comparing. On a 320-wide canvas, x 300 with
            // width 30 gives 330 and fails, while x 290 with width 30 ends exactly at 320 and
            // passes.
            if ((long) x + width > canvasWidth || (long) y + height > canvasHeight) {
                throw new ProtocolException("Scene widget exceeds the canvas: " + id);
            }
            // A null asset is treated like an absent one and becomes "", which the kind rules
            // below then judge.
            String asset = widget.has("asset") && !widget.get("asset").isJsonNull()
                ? requiredAsset(widget, "asset") : "";
            String iconAsset = widget.has("iconAsset") && !widget.get("iconAsset").isJsonNull()
                ? requiredIconAsset(widget, "iconAsset") : "";
            // Content buttons, icons, logos and panels need an asset, while a navigation button or
            // a text widget may omit it. Because && binds tighter than ||, region matters only for
            // buttons.
            if ((kind.equals("button") && region.equals("content")
                || kind.equals("icon") || kind.equals("logo") || kind.equals("panel")) && asset.isEmpty()) {
                throw new ProtocolException("Scene widget requires a local asset: " + id);
            }
            if (kind.equals("text") && !asset.isEmpty()) {
                throw new ProtocolException("Text scene widgets cannot declare an asset");
            }
            // iconAsset is already restricted to SCENE_ICON_ASSETS above; here it is also limited
            // to the button kind.
            if (!kind.equals("button") && !iconAsset.isEmpty()) {
                throw new ProtocolException("Only scene buttons can declare an iconAsset");
            }
            // align defaults to left and is compared after lowercasing, so "CENTER" passes.
            String align = optionalString(widget, "align", 16, "left").toLowerCase(Locale.ROOT);
            if (!SCENE_ALIGNS.contains(align)) throw new ProtocolException("Unsupported scene text alignment: " + align);
            String color = optionalString(widget, "color", 16, "");
            // Colour is optional; when present it must be a hash followed by exactly six hex
            // digits, such as "#1A2b3C".
            if (!color.isEmpty() && !color.matches("#[0-9A-Fa-f]{6}")) {
                throw new ProtocolException("Scene colour must be #RRGGBB");
            }
            String controlId = optionalString(widget, "controlId", 96, "");
            // boundControls doubles as the duplicate check: a second button naming the same
            // control in the same region fails add and is rejected.
            if (kind.equals("button")) {
                Set<String> expectedControls = region.equals("navigation")
                    ? navigationControlIds : contentControlIds;
                Set<String> boundControls = region.equals("navigation")
                    ? sceneNavigationControlIds : sceneContentControlIds;
                // The region picks both the allowed id set and the set that tracks bindings. A
                // button with no controlId gets "", which is never a valid control id, so it fails
                // here.
                // A button's controlId must belong to its own region's set, so a navigation button
                // cannot bind a content control. An absent controlId is "", which never matches
                // the c-number id pattern and so is rejected.
                if (!expectedControls.contains(controlId) || !boundControls.add(controlId)) {
                    throw new ProtocolException("Scene button references an invalid or duplicate control");
                }
            } else if (!controlId.isEmpty()) {
                throw new ProtocolException("Only scene buttons can reference a control");
            } else if (region.equals("navigation")) {
                throw new ProtocolException("Only interactive scene buttons can use the navigation region");
            }
            // z defaults to 0 within -1024 to 1024, and fontSize defaults to 6 within 1 to 64;
            // label and binding are free text up to 256 and 4096 characters.
            widgets.add(new UiSceneWidget(id, kind, x, y, width, height,
                optionalInt(widget, "z", -1024, 1024, 0), asset,
                optionalString(widget, "label", 256, ""),
                optionalString(widget, "binding", 4096, ""),
                color, optionalInt(widget, "fontSize", 1, 64, 6), align, controlId, iconAsset, region));
        }
        // Each bound id was already checked to be in contentControlIds, so equal sizes mean every
        // content control is bound. With three controls and buttons binding only c0 and c1, the
        // sizes 2 and 3 differ and the scene fails; with no content controls, no bindings are
        // needed.
        if (sceneContentControlIds.size() != contentControlIds.size()) {
            throw new ProtocolException("Authored scene must bind every server control exactly once");
        }
        // An empty navigation binding set is allowed and leaves navigation controls out of the
        // scene; any partial binding fails.
        if (!sceneNavigationControlIds.isEmpty()
            && sceneNavigationControlIds.size() != navigationControlIds.size()) {
            throw new ProtocolException("Authored scene must bind every navigation control or none");
        }
        // Every decoration must sit at or below the lowest button layer.
        int firstButtonZ = widgets.stream().filter(item -> item.kind().equals("button"))
            .mapToInt(UiSceneWidget::z).min().orElse(Integer.MAX_VALUE);
        int lastDecorationZ = widgets.stream().filter(item -> !item.kind().equals("button"))
            .mapToInt(UiSceneWidget::z).max().orElse(Integer.MIN_VALUE);
        if (lastDecorationZ > firstButtonZ) {
            throw new ProtocolException("Authored decoration z cannot cover an interactive control");
        }
        return new UiScene(schemaVersion, new UiSceneCanvas(canvasWidth, canvasHeight, backgroundAsset), widgets);
    }

    /**
     * A form defaults protocolMajor to 1 and must carry 1 to 8 fields. Field ids run from f0 to
     * f99 without leading zeros, so "f7" passes and "f07" fails; maxLength defaults to 64 and may
     * be 1 to 1024.
     */
    private static OpenForm decodeOpenForm(JsonObject json) throws ProtocolException {
        int major = optionalInt(json, "protocolMajor", 0, 100, 1);
        String instanceId = requiredUuid(json, "instanceId");
        String route = requiredString(json, "route", 1, 160);
        String title = optionalString(json, "title", 256, "");
        String instruction = optionalString(json, "instruction", 1024, "");
        String submitToken = requiredUuid(json, "submitToken");
        JsonElement fieldsElement = json.get("fields");
        if (fieldsElement == null || !fieldsElement.isJsonArray()) throw new ProtocolException("fields must be an array");
        JsonArray fieldsJson = fieldsElement.getAsJsonArray();
        if (fieldsJson.size() < 1 || fieldsJson.size() > 8) {
            throw new ProtocolException("fields must contain between 1 and 8 entries");
        }
        List<FormField> fields = new ArrayList<>(fieldsJson.size());
        HashSet<String> fieldIds = new HashSet<>();
        for (JsonElement fieldElement : fieldsJson) {
            if (!fieldElement.isJsonObject()) throw new ProtocolException("Each field must be an object");
            JsonObject field = fieldElement.getAsJsonObject();
            String fieldId = requiredString(field, "id", 1, 64);
            if (!fieldId.matches("f(?:0|[1-9][0-9]?)")) throw new ProtocolException("Invalid form field id: " + fieldId);
            if (!fieldIds.add(fieldId)) throw new ProtocolException("Duplicate form field id: " + fieldId);
            fields.add(new FormField(
                fieldId,
                requiredString(field, "label", 1, 128),
                optionalString(field, "placeholder", 256, ""),
                optionalInt(field, "maxLength", 1, 1024, 64)
            ));
        }
        // Forms have no content controls, so an empty set is passed and navigation ids need only
        // be unique among themselves.
        List<UiControl> navigation = decodeOptionalNavigation(json, Set.of());
        return new OpenForm(major, instanceId, route, title, instruction, fields, navigation, submitToken);
    }

    /**
     * Returns an empty list when navigation is absent or JSON null. Ids are checked against a copy
     * of existingIds, so the caller's set, which may be immutable like Set.of(), is never
     * modified.
     */
    private static List<UiControl> decodeOptionalNavigation(
        JsonObject json, Set<String> existingIds) throws ProtocolException {
        JsonElement navigationElement = json.get("navigation");
        if (navigationElement == null || navigationElement.isJsonNull()) return List.of();
        if (!navigationElement.isJsonArray()) throw new ProtocolException("navigation must be an array");
        JsonArray navigationJson = navigationElement.getAsJsonArray();
        if (navigationJson.size() > MAX_NAVIGATION_CONTROLS) {
            throw new ProtocolException("navigation cannot contain more than 8 controls");
        }
        List<UiControl> navigation = new ArrayList<>(navigationJson.size());
        Set<String> controlIds = new HashSet<>(existingIds);
        for (JsonElement element : navigationJson) {
            if (!element.isJsonObject()) throw new ProtocolException("Each navigation control must be an object");
            JsonObject control = element.getAsJsonObject();
            String controlId = requiredString(control, "id", 1, 96);
            if (!controlId.matches("c(?:0|[1-9][0-9]{0,2})") || !controlIds.add(controlId)) {
                throw new ProtocolException("Invalid or duplicate navigation control id: " + controlId);
            }
            String region = controlRegion(control);
            if (!region.equals("navigation")) {
                throw new ProtocolException("Navigation controls must use the navigation region");
            }
            // Navigation controls never carry layout, so x, y, width and height are always null;
            // the other fields follow the content control rules.
            navigation.add(new UiControl(
                controlId,
                requiredString(control, "label", 1, 160),
                optionalString(control, "description", 512, ""),
                optionalString(control, "icon", 160, ""),
                requiredUuid(control, "token"),
                null,
                null,
                null,
                null,
                optionalString(control, "color", 32, ""),
                region,
                optionalBoolean(control, "selected", false),
                optionalItemId(control),
                optionalVisualKey(control, "visualKey"),
                optionalRole(control),
                optionalNullableInt(control, "quantity", 0, Integer.MAX_VALUE),
                optionalNullableLong(control, "totalPrice", 0L, Long.MAX_VALUE),
                optionalNullableInt(control, "owned", 0, Integer.MAX_VALUE)
            ));
        }
        return navigation;
    }

    /**
     * Lowercases before checking, so "Navigation" comes back as "navigation", and callers compare
     * against the lowercase form.
     */
    private static String controlRegion(JsonObject control) throws ProtocolException {
        String region = optionalString(control, "region", 24, "content").toLowerCase(Locale.ROOT);
        if (!region.equals("content") && !region.equals("navigation")) {
            throw new ProtocolException("Unsupported control region: " + region);
        }
        return region;
    }

    /**
     * An empty or whitespace-only value skips the pattern and is returned unchanged. Otherwise the
     * id needs the fixed namespace prefix shown, followed by 1 to 96 lowercase letters, digits or
     * underscores.
     */
    private static String optionalItemId(JsonObject control) throws ProtocolException {
        String itemId = optionalString(control, "itemId", 112, "");
        if (!itemId.isBlank() && !itemId.matches("minecraft:[a-z0-9_]{1,96}")) {
            throw new ProtocolException("Invalid vanilla item id");
        }
        return itemId;
    }

    /**
     * Keys are lowercase words joined by underscores and end in an underscore plus two digits, so
     * "oak_sign_01" passes while "oak_sign_1" and "Oak_01" fail.
     */
    private static String optionalVisualKey(JsonObject json, String name) throws ProtocolException {
        String visualKey = optionalString(json, name, 64, "");
        if (!visualKey.isEmpty() && !visualKey.matches("[a-z]+(?:_[a-z]+)*_[0-9]{2}")) {
            throw new ProtocolException(name + " must be a packaged local visual key");
        }
        return visualKey;
    }

    /**
     * A role must start with a lowercase letter, and later segments after single underscores may
     * start with digits, so "buy_64" passes but "buy__x" and "_buy" fail.
     */
    private static String optionalRole(JsonObject control) throws ProtocolException {
        String role = optionalString(control, "role", 64, "");
        if (!role.isEmpty() && !role.matches("[a-z][a-z0-9]*(?:_[a-z0-9]+)*")) {
            throw new ProtocolException("role must be snake_case");
        }
        return role;
    }

    /**
     * Absent or null gives an empty list. Up to eight distinct integers from 1 to 64 are kept in
     * the given order, so [1, 16, 64] comes back as is, while [1, 1] or [0] fails.
     */
    private static List<Integer> optionalQuantities(JsonObject presentation) throws ProtocolException {
        JsonElement quantitiesElement = presentation.get("quantities");
        if (quantitiesElement == null || quantitiesElement.isJsonNull()) return List.of();
        if (!quantitiesElement.isJsonArray()) throw new ProtocolException("quantities must be an array");
        JsonArray quantitiesJson = quantitiesElement.getAsJsonArray();
        if (quantitiesJson.size() > 8) throw new ProtocolException("quantities cannot contain more than 8 entries");
        List<Integer> quantities = new ArrayList<>(quantitiesJson.size());
        Set<Integer> distinct = new HashSet<>();
        for (JsonElement element : quantitiesJson) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                throw new ProtocolException("Each quantity must be an integer");
            }
            int quantity;
            try {
                quantity = element.getAsBigDecimal().intValueExact();
            } catch (ArithmeticException | NumberFormatException exception) {
                throw new ProtocolException("Each quantity must be an integer", exception);
            }
            if (quantity < 1 || quantity > 64 || !distinct.add(quantity)) {
                throw new ProtocolException("quantities must be distinct integers in [1, 64]");
            }
            quantities.add(quantity);
        }
        // The returned list is unmodifiable.
        return List.copyOf(quantities);
    }

    /**
     * status is lowercased after the 1 to 32 length check; message defaults to "".
     */
    private static UiResult decodeResult(JsonObject json) throws ProtocolException {
        return new UiResult(
            requiredUuid(json, "requestId"),
            requiredString(json, "status", 1, 32).toLowerCase(Locale.ROOT),
            optionalString(json, "message", 512, "")
        );
    }

    /**
     * Size is measured in UTF-8 bytes, not characters, so multi-byte text reaches the cap sooner.
     * Overflow throws IllegalArgumentException, the same unchecked type the encoders use for bad
     * fields.
     */
    private static byte[] encodeObject(JsonObject json) {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > ProtocolConstants.MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("BG Lands UI payload exceeds 30720 bytes");
        }
        return bytes;
    }

    /**
     * REPORT makes malformed or unmappable byte sequences throw instead of being replaced, so
     * invalid UTF-8 is rejected rather than silently altered.
     */
    private static String decodeUtf8(byte[] payload) throws ProtocolException {
        try {
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(payload))
                .toString();
        } catch (CharacterCodingException exception) {
            throw new ProtocolException("BG Lands UI payload is not valid UTF-8", exception);
        }
    }

    /**
     * Requires exactly 36 characters, then lets UUID.fromString parse them; the original text is
     * returned, so letter case is kept as sent.
     */
    private static String requiredUuid(JsonObject json, String name) throws ProtocolException {
        String value = requiredString(json, name, 36, 36);
        try {
            UUID.fromString(value);
            return value;
        } catch (IllegalArgumentException exception) {
            throw new ProtocolException(name + " must be a UUID", exception);
        }
    }

    /**
     * Missing, null, numeric and boolean values fail. Length bounds come from bounded, whose
     * unchecked exception is converted to ProtocolException with the same message.
     */
    private static String requiredString(JsonObject json, String name, int min, int max)
        throws ProtocolException {
        JsonElement value = json.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new ProtocolException(name + " must be a string");
        }
        try {
            return bounded(value.getAsString(), name, min, max);
        } catch (IllegalArgumentException exception) {
            throw new ProtocolException(exception.getMessage(), exception);
        }
    }

    /**
     * Absent or JSON null yields the fallback. There is no minimum length, so an empty string is
     * returned as is; length is counted in UTF-16 chars.
     */
    private static String optionalString(JsonObject json, String name, int max, String fallback)
        throws ProtocolException {
        JsonElement value = json.get(name);
        if (value == null || value.isJsonNull()) return fallback;
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new ProtocolException(name + " must be a string");
        }
        String string = value.getAsString();
        if (string.length() > max) throw new ProtocolException(name + " is too long");
        return string;
    }

    private static String requiredAsset(JsonObject json, String name) throws ProtocolException {
        String value = requiredString(json, name, 1, 256);
        if (!SCENE_ASSETS.contains(value)) {
            throw new ProtocolException(name + " is not a packaged BG Lands asset");
        }
        return value;
    }

    private static String requiredIconAsset(JsonObject json, String name) throws ProtocolException {
        String value = requiredString(json, name, 1, 256);
        if (!SCENE_ICON_ASSETS.contains(value)) {
            throw new ProtocolException(name + " is not a packaged BG Lands icon asset");
        }
        return value;
    }

    /**
     * Only rejects extra keys; it does not require any of the allowed keys to be present.
     */
    private static void requireOnly(JsonObject json, Set<String> allowed, String path) throws ProtocolException {
        for (String key : json.keySet()) {
            if (!allowed.contains(key)) throw new ProtocolException(path + " contains unsupported field: " + key);
        }
    }

    /**
     * The number goes through BigDecimal, so 7 and 7.0 both give 7, while 7.5 or a value beyond
     * int range fails intValueExact. The range check applies after conversion.
     */
    private static int requiredInt(JsonObject json, String name, int min, int max)
        throws ProtocolException {
        JsonElement value = json.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new ProtocolException(name + " must be an integer");
        }
        try {
            int number = value.getAsBigDecimal().intValueExact();
            if (number < min || number > max) throw new ProtocolException(name + " is outside the accepted range");
            return number;
        } catch (ArithmeticException | NumberFormatException exception) {
            throw new ProtocolException(name + " must be an integer", exception);
        }
    }

    /**
     * Absent or null gives the fallback; a present value must pass the full requiredInt checks and
     * never falls back when it is bad.
     */
    private static int optionalInt(JsonObject json, String name, int min, int max, int fallback)
        throws ProtocolException {
        return json.has(name) && !json.get(name).isJsonNull()
            ? requiredInt(json, name, min, max) : fallback;
    }

    /**
     * Works like optionalInt but reports absence as null, so callers can tell a missing field from
     * zero.
     */
    private static Integer optionalNullableInt(JsonObject json, String name, int min, int max)
        throws ProtocolException {
        return json.has(name) && !json.get(name).isJsonNull()
            ? requiredInt(json, name, min, max) : null;
    }

    /**
     * Applies the requiredInt rules widened to long; for example, 9000000000 fits here though it
     * would fail an int field.
     */
    private static Long optionalNullableLong(JsonObject json, String name, long min, long max)
        throws ProtocolException {
        JsonElement value = json.get(name);
        if (value == null || value.isJsonNull()) return null;
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new ProtocolException(name + " must be an integer");
        }
        long number;
        try {
            number = value.getAsBigDecimal().longValueExact();
        } catch (ArithmeticException | NumberFormatException exception) {
            throw new ProtocolException(name + " must be an integer", exception);
        }
        if (number < min || number > max) {
            throw new ProtocolException(name + " is outside the accepted range");
        }
        return number;
    }

    /**
     * Only a JSON true or false is accepted; the string "true" or the number 1 fails.
     */
    private static boolean optionalBoolean(JsonObject json, String name, boolean fallback)
        throws ProtocolException {
        JsonElement value = json.get(name);
        if (value == null || value.isJsonNull()) return fallback;
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new ProtocolException(name + " must be a boolean");
        }
        return value.getAsBoolean();
    }

    /**
     * Null fails like an out-of-range length. The IllegalArgumentException reaches encoder callers
     * directly and is rewrapped by requiredString.
     */
    private static String bounded(String value, String name, int min, int max) {
        if (value == null || value.length() < min || value.length() > max) {
            throw new IllegalArgumentException(name + " length must be in [" + min + ", " + max + "]");
        }
        return value;
    }

    /**
     * Applies to outgoing keys the same f0 to f99 rule that the form decoder applies to incoming
     * field ids.
     */
    private static String boundedFieldId(String value) {
        String id = bounded(value, "fieldId", 1, 64);
        if (!id.matches("f(?:0|[1-9][0-9]?)")) {
            throw new IllegalArgumentException("Invalid BG Lands form field id");
        }
        return id;
    }
}
