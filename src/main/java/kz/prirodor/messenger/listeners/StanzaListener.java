package kz.prirodor.messenger.listeners;

import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.model.MessageEvent;

public interface StanzaListener {
    void onIq(Message p, MessageEvent e);
}
