/*
 * Lets the user set a lock password for the chat named by the `chat_id` extra. The screen finishes
 * when that extra is absent. The done button passes both password fields to
 * `SecuredSetPasswordListener`, which is built with this activity and can read `chat`.
 */
package kz.prirodor.messenger.ui.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.model.Chat;
import kz.salem.R;

public class SecuredSetlockActivity extends XmppBaseActivity {
    Chat chat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_secured_setlock);

        if (getIntent().hasExtra("chat_id")){
            this.chat = ChatManager.getInstance().requireChat(getIntent().getExtras().getString("chat_id"));
        } else {
            this.finish();
        }

        TextView passwordField = (TextView) findViewById(R.id.secured_setlock_password);
        TextView passwordConfirmField = (TextView) findViewById(R.id.secured_setlock_password_confirm);

        Button done = (Button) findViewById(R.id.button_next);

        done.setOnClickListener(new SecuredSetPasswordListener(this, passwordField,passwordConfirmField));
    }
}
