/*
 * Empty final class in the app package; it holds no constants or members.
 */
package kz.prirodor.messenger;

public final class Constants {
}
