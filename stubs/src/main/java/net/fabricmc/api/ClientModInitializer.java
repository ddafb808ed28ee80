// Stand-in for the Fabric loader's client entrypoint type (not the real Fabric).
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
