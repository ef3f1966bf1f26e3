/*
 * Lock screen for the chat named by the `chat_id` extra, finishing when the extra is absent. The
 * unlock button goes to `SecuredUnlockListener`, which is built with this activity and can reach
 * `chat` and `passwordField`.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.model.Chat;
import kz.salem.R;

public class SecuredUnlockActivity extends XmppBaseActivity {
    Chat chat;
    TextView passwordField;

    @Override
    public void onBackPressed() {
        // Back always starts `MainActivity` with `CLEAR_TOP`, clearing any screens stacked above
        // it, before the normal back handling closes this one.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_secured_unlock);

        if (getIntent().hasExtra("chat_id")){
            this.chat = ChatManager.getInstance().requireChat(getIntent().getExtras().getString("chat_id"));
        } else {
            this.finish();
        }

        this.passwordField = (TextView) findViewById(R.id.secured_unlock_password);

        Button unlockButton = (Button) findViewById(R.id.button_next);

        unlockButton.setOnClickListener(new SecuredUnlockListener(this));
    }
}
