package kz.prirodor.messenger.ui.view;

import android.view.View;

import kz.prirodor.messenger.media.MessageHandler;

/**
 * Handles a media button tap by the button's current state. PLAY and PAUSE are ignored here.
 */
class MediaButtonClickListener implements View.OnClickListener {

    final ChatMessageItem item;

    MediaButtonClickListener(ChatMessageItem item) {
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // действие зависит от текущего состояния кнопки:
        // - upload: запускаем startMediaCheck для сообщения;
        // - download: запускаем скачивание медиа;
        // - stop: прерываем поток текущей передачи файла.
        switch (item.actionButton.getCurrentState()) {
            case UPLOAD:
                MessageHandler.startMediaCheck(item.message);
                break;
            case DOWNLOAD:
                MessageHandler.startDownload(item.message);
                break;
            case STOP:
                // A transfer is cancelled by interrupting its thread. With no thread there is
                // nothing to interrupt.
                Thread current = item.message.getThread();
                if (current != null) {
                    current.interrupt();
                }
                break;
        }
    }
}
