// Stand-in for a mod version (not the real Fabric).
package net.fabricmc.loader.api;

@FunctionalInterface
public interface Version {
    String getFriendlyString();
}
