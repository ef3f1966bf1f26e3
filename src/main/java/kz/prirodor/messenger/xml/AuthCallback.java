/*
 * First login step, handling the reply to auth:start. On a successful reply that carries a nonce,
 * it stores the session id and sends auth:authenticate. That request's password is the MD5 hex of
 * the nonce followed by the account password (nonce ab and password pw hash abpw), plus the push
 * token if one is stored. AuthResultCallback handles the answer. The status test runs first, so
 * the null reply from a failed send is never touched; any other reply is dropped.
 */
package kz.prirodor.messenger.xml;

import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.media.Crypto;
import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.model.Account;
import kz.prirodor.messenger.xml.packet.Packet;

class AuthCallback implements RequestCallback {
    final XmppConnection connection;

    AuthCallback(XmppConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onResult(SendResult status, Packet reply) {
        if (status == SendResult.OK && reply.isSuccess() && reply.getData().containsKey("nonce")) {
            connection.setSession(reply.getData().getString("session"));
            Packet authenticate = new Packet("auth:authenticate");
            authenticate.getData().putString("password", Crypto.md5Hex(reply.getData().getString("nonce") + Account.getInstance().getPassword()));

            String gcmToken = Preferences.getString("pref_gcm_token", null);

            if (gcmToken != null)
                authenticate.getData().putString("token", gcmToken);

            connection.sendStanza(authenticate, new AuthResultCallback(this));
        }
    }
}
