/*
 * Whether ConnectionManager may connect; only ENABLED lets connectIfEnabled proceed.
 */
package kz.prirodor.messenger.cache;

public enum ConnectionMode {
	DISABLED,
	ENABLED
}
