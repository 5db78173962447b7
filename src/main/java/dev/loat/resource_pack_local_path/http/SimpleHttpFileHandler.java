/*
 * Answers an aggregated HTTP request. A URI exactly equal to the context path gets the whole pack
 * file as application/zip. Any other URI gets an empty 404. The connection is closed once the
 * response is written.
 */
package dev.loat.resource_pack_local_path.http;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.file.Files;
import java.nio.file.Path;

public class SimpleHttpFileHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    private final Path resourcePackFile;
    private final String contextPath;

    public SimpleHttpFileHandler(Path resourcePackFile, String contextPath) {
        this.resourcePackFile = resourcePackFile;
        this.contextPath = contextPath;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, FullHttpRequest request) throws Exception {
        FullHttpResponse response;

        // Exact string match, so a query string such as ?x=1 makes the URI differ and yields 404.
        if (request.uri().equals(contextPath)) {
            // Reads the whole file into memory for each matching request, whatever the method.
            byte[] bytes = Files.readAllBytes(resourcePackFile);
            ByteBuf content = Unpooled.wrappedBuffer(bytes);

            response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, content);
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/zip");
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes());
        } else {
            response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND, Unpooled.EMPTY_BUFFER);
        }

        // Closing after the write ends keep-alive, so each download uses its own connection.
        channelHandlerContext.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
}
