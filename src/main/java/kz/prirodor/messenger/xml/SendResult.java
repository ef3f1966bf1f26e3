/*
 * Request outcomes for RequestCallback; replies arrive as OK and failed writes as SEND_FAILED.
 */
package kz.prirodor.messenger.xml;

public enum SendResult {
    OK, DISCONNECTED, SEND_FAILED, TIMEOUT
}
