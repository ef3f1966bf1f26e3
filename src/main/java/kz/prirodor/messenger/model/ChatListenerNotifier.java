/*
 * A Runnable that reports one event on one chat to each listener in the chat's weakly held
 * observer collection. While it walks the collection, it removes entries whose listener has
 * already been garbage-collected.
 */
package kz.prirodor.messenger.model;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import kz.prirodor.messenger.listeners.ResponseListener;

class ChatListenerNotifier implements Runnable {
    final Chat chat;
    final ChatEvent event;

    ChatListenerNotifier(Chat chat, ChatEvent event) {
        this.chat = chat;
        this.event = event;
    }

    @Override
    public void run() {
        Iterator iterator = this.chat.observers.iterator();

        while (iterator.hasNext()) {
            ResponseListener listener = (ResponseListener) ((WeakReference) iterator.next()).get();
            if (listener != null) {
                listener.onResponse(this.chat, this.event);
            } else {
                // Drops the dead entry through the iterator itself, so later notifications skip it
                // and no ConcurrentModificationException is raised.
                iterator.remove();
            }
        }

    }
}
