// Stand-in for the mod loader (a host, not served by any registry): reads each fabric.mod.json on
// the classpath, applies its mixin configs with the served Mixin library through a class loader of
// its own, calls its "main" entry points, then starts the game server stand-in.
package net.fabricmc.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class Launcher {

    /**
     * Defines game and mod classes itself, each passed through the Mixin transformer first; every
     * other class comes from the parent.
     */
    private static final class GameClassLoader extends ClassLoader {
        private final List<String> packages;
        private final IMixinTransformer transformer;

        private GameClassLoader(List<String> packages, IMixinTransformer transformer) {
            super(Launcher.class.getClassLoader());
            this.packages = packages;
            this.transformer = transformer;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (packages.stream().noneMatch(name::startsWith)) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) return loaded;

                byte[] bytes;
                try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) throw new ClassNotFoundException(name);
                    bytes = transformer.transformClassBytes(name, name, in.readAllBytes());
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                return defineClass(name, bytes, 0, bytes.length);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        MixinBootstrap.init();

        List<String> packages = new ArrayList<>(List.of("net.minecraft."));
        List<String> entryPoints = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            JsonObject mod;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mod = new JsonParser().parse(reader).getAsJsonObject();
            }
            for (JsonElement config : mod.getAsJsonArray("mixins")) {
                Mixins.addConfiguration(config.getAsString());
            }
            for (JsonElement entryPoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                String name = entryPoint.getAsString();
                entryPoints.add(name);
                packages.add(name.substring(0, name.lastIndexOf('.') + 1));
            }
        }

        // Mixin only applies configs once the environment reaches DEFAULT, and its phase change is
        // not public.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        ClassLoader loader = new GameClassLoader(packages, MixinService.transformerFactory.createTransformer());
        MixinService.gameClassLoader = loader;

        for (String entryPoint : entryPoints) {
            ((ModInitializer) loader.loadClass(entryPoint).getDeclaredConstructor().newInstance()).onInitialize();
        }
        loader.loadClass("net.minecraft.server.MinecraftServer")
                .getMethod("main", String[].class)
                .invoke(null, (Object) args);
    }
}
