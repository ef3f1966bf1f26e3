/*
 * Runs against the server from AppHost.server(): it registers this account, has four peers form a
 * group, waits for the room to arrive, then opens ChatSettingsActivity on it and reads its private
 * members list and its screen text.
 */
package kz.prirodor.messenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.Peer;
import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.ui.activities.ChatSettingsActivity;
import kz.prirodor.messenger.ui.activities.MainActivity;
import kz.prirodor.messenger.xml.packet.PacketList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: ChatSettingsActivity loads a group's members, sorted by name. */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @Test
    public void groupMembersAreLoadedSorted() throws Exception {
        String me = AppHost.registerAndLogIn("77715000010", "Me");
        AppHost.launch(MainActivity.class);
        PacketList members = Peer.list(Peer.map("id", me, "rank", 0));
        for (String name : new String[]{"Kim", "Bea", "Amy"}) {
            // members.size() is 1, 2 and 3 on the three passes, so the numbers end in 1 to 3; each
            // peer is closed right after registering.
            try (Peer p = Peer.register(AppHost.server(), "7771500000" + members.size(), "pw", name)) {
                members.add(Peer.map("id", p.accountId, "rank", 0));
            }
        }
        try (Peer zed = Peer.register(AppHost.server(), "77715000009", "pw", "Zed")) {
            // zed creates the room without being in members, yet appears in the list below, while
            // this account does not.
            zed.request(Peer.packet("room:register", "name", "Team", "members", members));
            assertTrue(AppHost.waitFor(() -> ChatManager.getInstance().getChats().size() == 1));
        }
        Chat team = ChatManager.getInstance().getChats().get(0);

        ChatSettingsActivity settings = AppHost.launch(ChatSettingsActivity.class,
                new Intent(AppHost.app(), ChatSettingsActivity.class).putExtra("chat_id", team.getId()));
        // members is private, so it is read by reflection.
        Field f = ChatSettingsActivity.class.getDeclaredField("members");
        f.setAccessible(true);
        List<String> names = new ArrayList<>();
        for (Object c : (List<?>) f.get(settings)) {
            names.add(((Contact) c).getDisplayName());
        }
        // Each entry is the name followed by the number in brackets, ordered by name.
        assertEquals(List.of("Amy (77715000003)", "Bea (77715000002)", "Kim (77715000001)", "Zed (77715000009)"), names);
        // The screen text ends with the same names, one per line, each indented by two spaces.
        assertTrue(AppHost.screenText(settings).endsWith("  " + String.join("\n  ", names) + "\n"));
    }
}
