/*
 * Reads the bundled animal catalogue JSON and turns it into an immutable list of entries,
 * rejecting the whole file on the first rule it breaks. loadBundled opens the classpath resource
 * and hands it to load with the fixed expected count. load checks the root fields, then walks the
 * animals array in order, checking each entry's fields, its derived identifiers and its uniqueness
 * before building an Entry. Rule violations raise an IllegalArgumentException that names the field
 * or index, and no partial catalogue is ever returned.
 */
package fr.velrelor.client.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/** Strictly validated bundled catalogue of creative animal entries. */
public final class AnimalCreativeCatalog {
    /**
     * Only this schema number is accepted by load; any other value in the file is rejected
     * outright.
     */
    public static final int SCHEMA = 1;
    /**
     * Exact number of animals the bundled file must contain; a file with more or fewer entries
     * fails to load rather than silently changing the creative set.
     */
    public static final int EXPECTED_ENTRY_COUNT = 315;
    public static final String RESOURCE = "/assets/velrelor_client/animals/catalog.json";

    /**
     * Ids are 2 to 96 characters of lowercase letters, digits, underscore, dot, slash or hyphen;
     * the model and Bedrock patterns reuse the same body after their fixed prefixes.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_./-]{2,96}");
    private static final Pattern MODEL = Pattern.compile("velrelor_animals:[a-z0-9_./-]{2,96}");
    private static final Pattern BEDROCK_ID = Pattern.compile("bga:[a-z0-9_./-]{2,96}");

    private final List<Entry> entries;

    private AnimalCreativeCatalog(List<Entry> entries) {
        // List.copyOf makes the stored list unmodifiable and rejects null elements, which is why
        // entries() can return it directly.
        this.entries = List.copyOf(entries);
    }

    public List<Entry> entries() {
        return entries;
    }

    public static AnimalCreativeCatalog loadBundled() throws IOException {
        InputStream stream = AnimalCreativeCatalog.class.getResourceAsStream(RESOURCE);
        if (stream == null) throw new IOException("Missing bundled animal creative catalogue " + RESOURCE);
        // Declaring the raw stream as its own resource closes it even if building the reader
        // throws; resources close in reverse order, reader first.
        try (InputStream ownedStream = stream; Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return load(reader, EXPECTED_ENTRY_COUNT);
        }
    }

    /**
     * Parses a whole catalogue from the reader without closing it, so the caller keeps ownership
     * of the reader. The count bound of 1 to 10000 is checked before any parsing.
     */
    public static AnimalCreativeCatalog load(Reader reader, int expectedEntryCount) {
        Objects.requireNonNull(reader, "reader");
        if (expectedEntryCount < 1 || expectedEntryCount > 10000) {
            throw new IllegalArgumentException("Invalid expected animal count " + expectedEntryCount);
        }
        JsonElement parsed = JsonParser.parseReader(reader);
        if (!parsed.isJsonObject()) throw new IllegalArgumentException("Animal creative catalogue root must be an object");
        JsonObject root = parsed.getAsJsonObject();
        // requiredInt rejects a missing or non-numeric schema before the value is compared.
        if (requiredInt(root, "schema") != SCHEMA) {
            throw new IllegalArgumentException("Unsupported animal creative catalogue schema");
        }
        // The comparison is exact and case-sensitive, so "paper" is refused.
        if (!"PAPER".equals(requiredString(root, "base_material"))) {
            throw new IllegalArgumentException("Animal creative catalogue base material must be PAPER");
        }
        JsonElement animalsElement = root.get("animals");
        if (animalsElement == null || !animalsElement.isJsonArray()) {
            throw new IllegalArgumentException("Animal creative catalogue animals must be an array");
        }
        JsonArray animals = animalsElement.getAsJsonArray();
        // The size is checked before any entry, so a wrong-sized array fails even when every entry
        // in it is valid.
        if (animals.size() != expectedEntryCount) {
            throw new IllegalArgumentException("Expected " + expectedEntryCount + " creative animals, got " + animals.size());
        }
        List<Entry> entries = new ArrayList<>(animals.size());
        // One set per identity kind, presized to the array length since each set gains at most one
        // value per entry.
        Set<String> ids = new HashSet<>(animals.size());
        Set<String> models = new HashSet<>(animals.size());
        Set<String> bedrockIds = new HashSet<>(animals.size());
        for (int index = 0; index < animals.size(); index++) {
            JsonElement element = animals.get(index);
            if (!element.isJsonObject()) throw new IllegalArgumentException("animals[" + index + "] must be an object");
            JsonObject value = element.getAsJsonObject();
            String id = requiredString(value, "id");
            // Only the name is stripped; the id, model and Bedrock identifier must match their
            // patterns exactly, so surrounding spaces make them invalid.
            String name = requiredString(value, "name").strip();
            String model = requiredString(value, "model");
            String bedrockIdentifier = requiredString(value, "bedrock_identifier");
            if (!ID.matcher(id).matches()) {
                throw new IllegalArgumentException("Invalid animal creative id at index " + index + ": " + id);
            }
            // Length is measured after stripping, so a name made only of spaces counts as empty.
            if (name.isEmpty() || name.length() > 128) {
                throw new IllegalArgumentException("Invalid animal creative name for " + id);
            }
            // Model and Bedrock identifier are derived from the id, e.g. id "fox" requires
            // "velrelor_animals:fox" and "bga:fox". Hand-written variants are rejected.
            if (!MODEL.matcher(model).matches() || !model.equals("velrelor_animals:" + id)) {
                throw new IllegalArgumentException("Invalid animal creative model for " + id + ": " + model);
            }
            if (!BEDROCK_ID.matcher(bedrockIdentifier).matches()
                    || !bedrockIdentifier.equals("bga:" + id)) {
                throw new IllegalArgumentException("Invalid animal Bedrock identifier for " + id
                        + ": " + bedrockIdentifier);
            }
            // Short-circuit order means a repeated id stops at the first set. Because model and
            // Bedrock identifier are rebuilt from the id, a repeat in either of those sets can
            // only follow a repeated id.
            if (!ids.add(id) || !models.add(model) || !bedrockIds.add(bedrockIdentifier)) {
                throw new IllegalArgumentException("Duplicate animal creative identity for " + id);
            }
            entries.add(new Entry(id, name, model, bedrockIdentifier));
        }
        return new AnimalCreativeCatalog(entries);
    }

    /**
     * Accepts only a JSON string primitive; a number, boolean, null, array or object under the key
     * is reported as missing.
     */
    private static String requiredString(JsonObject value, String key) {
        JsonElement element = value.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Missing string " + key);
        }
        return element.getAsString();
    }

    private static int requiredInt(JsonObject value, String key) {
        JsonElement element = value.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Missing integer " + key);
        }
        // A NumberFormatException from the conversion is rethrown as IllegalArgumentException
        // carrying the key, so callers catch one exception type for bad fields.
        try {
            return element.getAsInt();
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException(key + " must be an integer", error);
        }
    }

    /**
     * One validated row; the compact constructor only checks for nulls, so format rules come from
     * load, not from the record.
     */
    public record Entry(String id, String name, String model, String bedrockIdentifier) {
        public Entry {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(model, "model");
            Objects.requireNonNull(bedrockIdentifier, "bedrockIdentifier");
        }
    }
}
