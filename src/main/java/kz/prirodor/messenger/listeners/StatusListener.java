package kz.prirodor.messenger.listeners;

import kz.prirodor.messenger.model.Message;

public interface StatusListener {
    void onStatusChanged(Message message , MessageSelectionListener selectionListener);
    void onReset();
}
