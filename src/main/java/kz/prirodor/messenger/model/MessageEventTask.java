/*
 * A Runnable that Message.notifyListeners posts to the UI thread when an event is raised on
 * another thread. The weak reference is resolved only when the task runs.
 */
package kz.prirodor.messenger.model;

import java.lang.ref.WeakReference;

import kz.prirodor.messenger.listeners.StanzaListener;

class MessageEventTask implements Runnable {
    final Message message;
    final WeakReference ref;
    final MessageEvent state;

    MessageEventTask(Message message, WeakReference ref, MessageEvent state) {
        this.message = message;
        this.ref = ref;
        this.state = state;
    }

    @Override
    public void run() {
        StanzaListener listener = (StanzaListener) ref.get();
        // A listener collected after the task was posted is skipped without error.
        if (listener != null) listener.onMessageEvent(message, state);
    }
}
