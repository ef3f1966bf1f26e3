// Stand-in for the push service's token source: no push service runs here, so each call makes a
// fresh random token in place of the one the push service would issue for this device.
package kz.prirodor.messenger.push;

import android.content.Context;

import java.util.UUID;

public class PushTokenSource {
    public static String getToken(Context context) {
        return UUID.randomUUID().toString();
    }
}
