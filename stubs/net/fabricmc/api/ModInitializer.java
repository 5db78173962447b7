// Stand-in for the mod loader's entry point type (the loader is a host, not served by any registry).
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
