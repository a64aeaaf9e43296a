// Stand-in for the org.alexd.jsonrpc client library, which no registry serves: only the members
// this app calls.
package org.alexd.jsonrpc;

/** A call that failed: the server was not reached, answered an error, or answered no JSON. */
public class JSONRPCException extends Exception {
	public JSONRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
