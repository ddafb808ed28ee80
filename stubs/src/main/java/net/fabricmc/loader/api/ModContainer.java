// Stand-in for a loaded mod (not the real Fabric).
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

@FunctionalInterface
public interface ModContainer {
    ModMetadata getMetadata();
}
