/*
 * Element kinds: text content, opening, closing and self-closing tags.
 */
package kz.prirodor.messenger.xml.node;

public enum TagType {
    CONTENT,
    START,
    END,
    SINGLE
}
