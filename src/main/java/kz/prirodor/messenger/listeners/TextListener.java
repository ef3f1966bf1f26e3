/*
 * Single-method callback that receives a piece of text.
 */
package kz.prirodor.messenger.listeners;

public interface TextListener {
    void onText(String text);
}
