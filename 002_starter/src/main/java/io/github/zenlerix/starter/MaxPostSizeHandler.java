package io.github.zenlerix.starter;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

/**
 * Caps each request's body at maxPostSize bytes, so Undertow refuses a larger one, then hands the
 * exchange on to the wrapped handler.
 */
public class MaxPostSizeHandler implements HttpHandler {

	private final HttpHandler next;

	private final long maxPostSize;

	public MaxPostSizeHandler(HttpHandler next, long maxPostSize) {
		this.next = next;
		this.maxPostSize = maxPostSize;
	}

	@Override
	public void handleRequest(HttpServerExchange exchange) throws Exception {
		// Set before the next handler reads the body, so a read past maxPostSize bytes fails.
		exchange.setMaxEntitySize(maxPostSize);
		next.handleRequest(exchange);
	}
}
