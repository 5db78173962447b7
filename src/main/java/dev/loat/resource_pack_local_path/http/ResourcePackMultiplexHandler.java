/*
 * Sniffs the first bytes of a connection on the game port to tell resource-pack downloads from
 * game traffic. If the readable bytes start with "GET " or "HEAD ", the handler inserts an HTTP
 * codec, a 64 KiB aggregator and SimpleHttpFileHandler right after itself, then removes itself;
 * otherwise it only removes itself. Either way it consumes nothing, so the buffered bytes reach
 * whichever handlers now follow it.
 */
package dev.loat.resource_pack_local_path.http;

import dev.loat.resource_pack_local_path.logging.Logger;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

public class ResourcePackMultiplexHandler extends ByteToMessageDecoder {

    /**
     * Both prefixes keep their trailing space, so a stream beginning "GETX" is not treated as
     * HTTP.
     */
    private static final byte[][] HTTP_METHOD_PREFIXES = {
            "GET ".getBytes(StandardCharsets.US_ASCII),
            "HEAD ".getBytes(StandardCharsets.US_ASCII)
    };

    private final Path resourcePackFile;
    private final String contextPath;

    /**
     * Uses getByte at absolute indices, so the reader index stays unchanged.
     */
    private boolean matchesPrefix(ByteBuf in, byte[] prefix) {
        if (in.readableBytes() < prefix.length) return false;

        for (int i = 0; i < prefix.length; i++) {
            if (in.getByte(in.readerIndex() + i) != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private boolean looksLikeHttp(ByteBuf in) {
        for (byte[] prefix : HTTP_METHOD_PREFIXES) {
            if (matchesPrefix(in, prefix)) return true;
        }
        return false;
    }

    private void switchToHttp(ChannelHandlerContext channelHandlerContext) {
        ChannelPipeline pipeline = channelHandlerContext.pipeline();

        // Each handler is added after the previous one, so bytes flow codec, then aggregator, then
        // file handler.
        pipeline.addAfter(channelHandlerContext.name(), "http-codec", new HttpServerCodec());
        pipeline.addAfter("http-codec", "http-aggregator", new HttpObjectAggregator(65536));
        pipeline.addAfter("http-aggregator", "resourcepack-http-handler", new SimpleHttpFileHandler(resourcePackFile, contextPath));

        pipeline.remove(this);

        Logger.debug("Incoming connection detected as HTTP, switched to resource pack file handler.");
    }

    public ResourcePackMultiplexHandler(Path resourcePackFile, String contextPath) {
        this.resourcePackFile = resourcePackFile;
        this.contextPath = contextPath;
    }

    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf in, List<Object> out) {
        // Five bytes covers the longer prefix; with fewer, decode returns and runs again when more
        // data arrives.
        int maxPrefixLen = "HEAD ".length();
        if (in.readableBytes() < maxPrefixLen) {
            // Not enough data yet to decide
            return;
        }

        if (looksLikeHttp(in)) {
            switchToHttp(channelHandlerContext);
        } else {
            // Not HTTP: remove ourselves from the pipeline and let the rest of the
            // pipeline handle the game protocol normally.
            channelHandlerContext.pipeline().remove(this);
            // Do NOT consume from `in` - leave the bytes for the next handler.
        }
    }
}
