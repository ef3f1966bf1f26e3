/*
 * Empty event type whose only member is a public no-argument constructor.
 */
package kz.prirodor.messenger.listeners;

public class Event {
    public Event() {
    }
}
