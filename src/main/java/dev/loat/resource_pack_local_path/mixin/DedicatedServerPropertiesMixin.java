/*
 * Hooks the end of the dedicated server's properties constructor so that a configured resource
 * pack whose URL names a local path gets the URL and SHA-1 that LocalResourcePackResolver produces
 * for the server port. The pack's id, required flag and prompt carry over unchanged.
 */
package dev.loat.resource_pack_local_path.mixin;

import dev.loat.resource_pack_local_path.http.LocalResourcePackResolver;

import java.util.Optional;
import java.util.Properties;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServerProperties;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DedicatedServerProperties.class)
public abstract class DedicatedServerPropertiesMixin {
    @Shadow
    @Mutable
    @Final
    public Optional<MinecraftServer.ServerResourcePackInfo> serverResourcePackInfo;

    @Shadow
    @Final
    public int serverPort;

    // Replaces a local resource pack path with the resolved URL and hash; unresolved packs are kept as they are.
    @Inject(
            method = "<init>(Ljava/util/Properties;)V",
            at = @At("TAIL")
    )
    private void resourcePackLocalPath$overrideLocalResourcePack(
            Properties properties, CallbackInfo callbackInfo) {
        // With no pack configured the Optional is empty, so map skips the resolver and the field
        // stays empty.
        this.serverResourcePackInfo = this.serverResourcePackInfo.map(info -> {
            return LocalResourcePackResolver.resolve(info.url(), this.serverPort)
                    .map(resolved -> new MinecraftServer.ServerResourcePackInfo(
                            info.id(),
                            resolved.url(),
                            resolved.sha1(),
                            info.isRequired(),
                            info.prompt()
                    ))
                    .orElse(info);
        });
    }
}
