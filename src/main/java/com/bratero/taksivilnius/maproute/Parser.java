package com.bratero.taksivilnius.maproute;

/**
 * Interface for parsers that produce a {@link Route}.
 */
public interface Parser {
	/**
	 * Takes no arguments, so an implementation must already hold its input.
	 */
	Route parse();
}
