/*
 * Hooks the initializer that runs for each incoming server connection. When the resolver reports
 * an active local pack, it puts a ResourcePackMultiplexHandler at the head of the pipeline, built
 * from that pack's file and context path.
 */
package dev.loat.resource_pack_local_path.mixin;

import dev.loat.resource_pack_local_path.http.LocalResourcePackResolver;
import dev.loat.resource_pack_local_path.http.ResourcePackMultiplexHandler;

import io.netty.channel.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.server.network.ServerConnectionListener$1")
public abstract class ServerConnectionListenerChannelInitializerMixin {
    // Puts the pack handler in front of the pipeline so it sees incoming data before the game protocol does.
    @Inject(method = "initChannel", at = @At("HEAD"))
    private void resourcePackLocalPath$injectResourcePackMultiplexer(
            Channel channel, CallbackInfo callbackInfo) {
        // If no pack is active, the pipeline is left untouched and connections are set up
        // unchanged.
        LocalResourcePackResolver.getActivePack().ifPresent(active -> {
            channel.pipeline().addFirst(
                    "resourcepack_multiplex",
                    new ResourcePackMultiplexHandler(active.packFile(), active.contextPath())
            );
        });
    }
}
