/*
 * States of a media action button, each mapped to its own icon.
 */
package kz.prirodor.messenger.ui.view;

public enum MediaActionState {

    UPLOAD,

    DOWNLOAD,

    STOP,

    PAUSE,

    PLAY

}
