// Stand-in for the Fabric loader (not the real Fabric): reads every fabric.mod.json on the
// classpath for the mods' ids, versions and entrypoints.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static FabricLoader instance;

    private final List<JsonObject> mods = new ArrayList<>();

    private FabricLoader() {
        try {
            // Only fabric.mod.json files on the classpath count; Fabric also adds built-in mods
            // such as minecraft and java.
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) {
            instance = new FabricLoader();
        }
        return instance;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return mods.stream()
                .filter(mod -> mod.get("id").getAsString().equals(id))
                .findFirst()
                .map(mod -> () -> new ModMetadata(mod.get("id").getAsString(), mod.get("version").getAsString()));
    }

    /** Creates each class named under entrypoints.<key> in the mods' fabric.mod.json, as the loader does. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject all = mod.getAsJsonObject("entrypoints");
            if (all == null || !all.has(key)) {
                continue;
            }
            // Only plain class names work here; Fabric also accepts entry objects with an adapter
            // and a value.
            for (JsonElement name : all.getAsJsonArray(key)) {
                try {
                    Class<?> entrypoint = Class.forName(name.getAsString());
                    entrypoints.add(type.cast(entrypoint.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Could not create entrypoint " + name.getAsString(), exception);
                }
            }
        }
        return entrypoints;
    }
}
