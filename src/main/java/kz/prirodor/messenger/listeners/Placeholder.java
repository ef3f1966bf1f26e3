/*
 * Empty class with no members or behaviour.
 */
package kz.prirodor.messenger.listeners;

public class Placeholder {
}
