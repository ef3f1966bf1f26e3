/*
 * Checked throwable constructed from a single Object argument.
 */
package kz.prirodor.messenger.media;

class ChatException extends Throwable {
	public ChatException(Object messageResId) {

	}
}
