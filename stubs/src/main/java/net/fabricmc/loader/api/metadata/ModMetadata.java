// Stand-in for a mod's metadata (not the real Fabric): id and version from fabric.mod.json.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public record ModMetadata(String id, String version) {
    public Version getVersion() {
        return () -> version;
    }
}
