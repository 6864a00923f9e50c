/*
 * Covers the server-list commands 24, by plan or zt, and 25, by country, and the registry cache
 * that DatabaseHandler keeps. Each test initialises and authorises the SDK. The cache test
 * rewrites the stored list in SQLite to show that a repeat request reads the cache. It then
 * changes the host's servers to show that a changed list is fetched. The last test checks that
 * reads return the stored value while other keys are written again and again.
 */
package com.renlalin.vpnsdk;

import static com.ixroto.host.ApiHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixroto.host.ApiHost;
import com.ixroto.host.ApiHost.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void init() {
        ApiHost.initSdk(context);
        ApiHost.authorize();
    }

    private static Note zt() {
        // The zt list is asked for in JSON form, and the test waits for the first notification
        // with code 29.
        return ApiHost.next(n -> n.code == 29, () -> VPNSDK.CmdProc("{\"cmd\":24,\"data\":{\"zt\":true}}"));
    }

    @Test
    public void listsByGeoByCountryAndZt() {
        // true gives the premium list of three servers with code 29; false gives the free list.
        Note premium = call(24, true);
        assertEquals(29, premium.code);
        assertEquals(3, ((List<?>) premium.data).size());
        assertEquals("{\"name\":\"us1.vpn.localhost\",\"ip\":\"127.0.0.2\",\"country\":\"US\"}", ((List<?>) premium.data).get(0).toString());
        assertTrue(call(24, false).data.toString().contains("free1.vpn.localhost"));

        // Command 25 answers a map keyed by server IP; for DE there is one entry.
        Map<?, ?> germany = (Map<?, ?>) call(25, "DE", true).data;
        assertEquals(1, germany.size());
        assertTrue(germany.get("127.0.0.4").toString().contains("de1.vpn.localhost"));

        // After authorize alone, zt answers error 2; after loginPaid it lists zt1.
        assertEquals(2, zt().error);
        ApiHost.loginPaid();
        assertTrue(zt().data.toString().contains("zt1.vpn.localhost"));
    }

    @Test
    public void anUnchangedListIsServedFromTheCacheAndANewerOneIsFetched() {
        assertEquals(1, ((List<?>) call(24, false).data).size());
        // Registry names add a suffix made from the domain. For example, "api.example" gives
        // "_NP__api__example", appended to SERVER_LIST_TS and SERVER_LIST.
        String key = "_NP__" + ApiHost.domain().replace(".", "__");
        try (DatabaseHandler db = new DatabaseHandler(context)) {
            // Both rows are awaited because they may be written after the answer arrives.
            assertTrue(ApiHost.await(() -> db.getRegistryValue("SERVER_LIST_TS" + key) != null
                    && db.getRegistryValue("SERVER_LIST" + key) != null));
            // Only the list row is overwritten and its timestamp row is left as it was, so the
            // next request is answered with the planted cached.vpn entry.
            db.getWritableDatabase().execSQL("UPDATE registry SET value = ? WHERE name = ?",
                    new Object[]{"[{\"name\":\"cached.vpn.localhost\",\"ip\":\"127.0.0.99\",\"country\":\"NL\"}]", "SERVER_LIST" + key});
        }
        assertTrue(call(24, false).data.toString().contains("cached.vpn.localhost"));

        // The host now serves two free servers. The answer of 2 rather than the single cached
        // entry shows the new list was fetched.
        ApiHost.server().replaceServers(false, List.of(
                Map.of("name", "free1.vpn.localhost", "ip", "127.0.0.10", "country", "NL"),
                Map.of("name", "free2.vpn.localhost", "ip", "127.0.0.11", "country", "NL")));
        assertEquals(2, ((List<?>) call(24, false).data).size());
    }

    @Test
    public void aReadDuringABackgroundWriteStillFindsItsValue() {
        try (DatabaseHandler db = new DatabaseHandler(context)) {
            // The first write is awaited because the value may not be readable right after
            // setRegistryValue returns.
            db.setRegistryValue("kept", "value");
            assertTrue(ApiHost.await(() -> db.getRegistryValue("kept") != null));
            // Each of the 200 writes to another name is followed by a read of "kept", which must
            // still return "value".
            for (int i = 0; i < 200; i++) {
                db.setRegistryValue("other", Integer.toString(i));
                assertEquals("value", db.getRegistryValue("kept"));
            }
        }
    }
}
