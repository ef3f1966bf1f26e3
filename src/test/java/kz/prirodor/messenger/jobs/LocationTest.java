/*
 * Drives the location attachment flow end to end under Robolectric. The chat's attach menu starts
 * MapActivity for a result, and the picker's location updates must stop once it is left. A tap on
 * the map picks a point, and OK returns it as lat/lon strings. ChatActivity then turns that result
 * into a GEO message pushed to the peer. The peer sends a GEO message back, and tapping its bubble
 * opens MapActivity in view mode with its buttons hidden.
 */
package kz.prirodor.messenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.Peer;
import kz.prirodor.messenger.model.MessageType;
import kz.prirodor.messenger.ui.activities.ChatActivity;
import kz.prirodor.messenger.ui.activities.MapActivity;
import kz.prirodor.messenger.ui.view.ChatMessageItem;
import kz.prirodor.messenger.xml.packet.PacketMap;
import kz.salem.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 9: MapActivity picks a point that ChatActivity sends as a location; a received one opens the map to view. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * The other side of the chat, created before each test by ChatTest.prepare and closed after
     * it. It receives what the app sends and sends messages of its own.
     */
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        // The second phone given here is the one openChat uses below to open the chat.
        peer = ChatTest.prepare("77019000002", "77019000001", "Gul");
    }

    @After
    public void tearDown() throws Exception {
        // Closing here keeps one test's peer connection from carrying into the next test.
        peer.close();
    }

    @Test
    public void pickSendReceiveAndView() throws Exception {
        ChatActivity chat = ChatTest.openChat("77019000001");
        chat.findViewById(R.id.attach_button).performClick();
        ChatTest.choose(R.id.mi_attach_geo);
        // The attach item must start MapActivity for a result. Its intent is reused below to
        // launch the picker and to hand the result back, so the request code checked next is the
        // one the chat later receives.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(7, pick.requestCode);
        // Where the phone has no fix yet, the updates the picker asks for end when it is left.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MapActivity left = AppHost.switchTo(chat, MapActivity.class, pick.intent);
        // waitFor polls until at least one location listener is registered. Going back must then
        // leave that list empty.
        assertTrue(AppHost.waitFor(() -> !shadowOf(location).getLocationUpdateListeners().isEmpty()));
        AppHost.back(left);
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
        // Denying the permission again makes the second launch below run without location access.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // A fresh launch with the same pick intent stands in for the picker the chat started.
        MapActivity map = AppHost.launch(MapActivity.class, pick.intent);
        // An always-true condition returns at once. It is used here to let queued work run before
        // the map fragment's view is read.
        AppHost.waitFor(() -> true);
        View mapView = map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long t = SystemClock.uptimeMillis();
        // An ACTION_UP 40 px right of and 30 px above the view's centre is the tap that picks a
        // point. Down time and event time are both t.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP,
                mapView.getWidth() / 2f + 40, mapView.getHeight() / 2f - 30, 0));
        map.findViewById(R.id.button_ok).performClick();
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        // Both coordinates come back as string extras, so they are parsed before the check. The
        // test only requires that both are above zero.
        double lat = Double.parseDouble(shadowOf(map).getResultIntent().getStringExtra("lat"));
        double lon = Double.parseDouble(shadowOf(map).getResultIntent().getStringExtra("lon"));
        assertTrue(lat > 0 && lon > 0);

        // Feeding the map's result intent back under the pick's request makes the chat send the
        // location. The peer's next push must be a GEO message with the same coordinates, compared
        // with zero tolerance after parsing.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        PacketMap sent = peer.push("message:message").getData();
        assertEquals(MessageType.GEO.getCode(), (int) sent.getInteger("type"));
        assertEquals(lat, Double.parseDouble(sent.getString("media_latitude")), 0);
        assertEquals(lon, Double.parseDouble(sent.getString("media_longitude")), 0);

        // The peer answers with its own GEO message addressed to the app's sender id, with
        // coordinates and zoom sent as strings.
        peer.request(Peer.packet("message:message", "id", "g1", "recipient_id", sent.getString("sender_id"),
                "type", MessageType.GEO.getCode(), "media_latitude", "43.25", "media_longitude", "76.95", "media_zoom", "15"));
        // A one-slot array lets the lambda keep the row it finds. The row whose message has a
        // sender is taken as the received one.
        ChatMessageItem[] got = new ChatMessageItem[1];
        assertTrue(AppHost.waitFor(() -> {
            for (ChatMessageItem row : ChatTest.rows(chat)) {
                if (row.getMessage().hasSender()) {
                    got[0] = row;
                }
            }
            return got[0] != null;
        }));
        got[0].findViewById(R.id.message_bubble).performClick();
        // Tapping the bubble starts MapActivity directly rather than for a result. It carries a
        // view extra and passes the received coordinate strings through unchanged.
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), view.getComponent().getClassName());
        assertTrue(view.hasExtra("view"));
        assertEquals("43.25", view.getStringExtra("lat"));
        assertEquals("76.95", view.getStringExtra("lon"));
        MapActivity viewer = AppHost.launch(MapActivity.class, view);
        AppHost.waitFor(() -> true);
        // In view mode both the centre button and the button row are hidden.
        assertEquals(View.GONE, viewer.findViewById(R.id.button_center).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.layout_buttons).getVisibility());
    }
}
