/*
 * Checks the SDK's account commands against the API server: each test initializes the SDK, then
 * authorizes or logs in through ApiHost and issues commands by number with ApiHost.call. It reads
 * the error code and data of the Note each command answers with. The paid state changes only on
 * the server side through markPaid, and "$$reload$$" logins show whether a change reached the
 * account.
 */
package com.renlalin.vpnsdk;

import static com.ixroto.host.ApiHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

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
public class AccountTest {
    @Before
    public void init() {
        ApiHost.initSdk(RuntimeEnvironment.getApplication());
    }

    private static Object data(Note note, String key) {
        return ((Map<?, ?>) note.data).get(key);
    }

    @Test
    public void accountQueriesAnswerFromTheLoggedInAccount() {
        ApiHost.loginPaid();
        // With a paid login, 18 gives the plan name, 19 VPN credentials with a name starting
        // "vpn", 20 an expiry date as yyyy-mm-dd, and 7 the device's ANDROID_ID.
        assertEquals("Premium Monthly", data(call(18), "account_type"));
        Note credential = call(19);
        assertTrue(((String) data(credential, "username")).startsWith("vpn"));
        assertTrue(((String) data(call(20), "exp_date")).matches("\\d{4}-\\d\\d-\\d\\d"));
        assertEquals(Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID), data(call(7), "device_id"));

        // After 62 stores its own user and password, 19 returns them instead of the generated
        // ones.
        assertEquals(0, call(62, "own-user", "own-pass").error);
        assertEquals("own-user", data(call(19), "username"));
        assertEquals("own-pass", data(call(19), "password"));
    }

    @Test
    public void clientsAreCreatedResetClosedAndDeleted() {
        ApiHost.authorize();
        String email = ApiHost.newAccount("secret-1", true);
        // Command 21 for an email that newAccount already registered answers error 9.
        assertEquals(9, call(21, email, "secret-1", "US", "monthly").error);
        assertEquals(0, call(23, email).error);
        assertEquals("Email not found", data(call(23, "nobody@example.com"), "err"));

        assertEquals(0, call(1, email, "secret-1").error);
        // Account deletion has no positional form: it runs through the JSON form.
        Note delete = ApiHost.next(n -> n.code == 98, () -> VPNSDK.CmdProc("{\"cmd\":98}"));
        assertEquals(0, delete.error);
        // The deletion answer's data is a URL path carrying a confirm parameter.
        assertTrue((String) delete.data, ((String) delete.data).contains("/account/delete?confirm="));
        assertEquals(0, call(22).error);
        // After 22 the password login fails with error 4, and the JSON deletion answers error 2.
        assertEquals(4, call(1, email, "secret-1").error);
        assertEquals(2, ApiHost.next(n -> n.code == 98, () -> VPNSDK.CmdProc("{\"cmd\":98}")).error);
    }

    @Test
    public void plansStayUnpaidUntilBillingSaysOtherwise() {
        ApiHost.authorize();
        String email = ApiHost.newAccount("secret-1", false);
        // An account without a paid plan logs in with error 11, and the plan calls made before
        // markPaid don't change that.
        assertEquals(11, call(1, email, "secret-1").error);
        Note products = call(57);
        assertEquals(0, products.error);
        // The first product is the monthly plan at 9.99.
        assertEquals("{\"type\":\"monthly\",\"name\":\"Premium Monthly\",\"price\":\"9.99\"}", ((List<?>) products.data).get(0).toString());
        assertEquals(0, call(59, "yearly").error);
        assertEquals("Unknown plan", data(call(59, "weekly"), "message"));
        assertEquals("No active product", data(call(50, "yearly"), "message"));
        assertEquals("No active product", data(call(58, "other"), "err"));
        assertEquals(11, call(1, email, "secret-1").error);

        ApiHost.server().markPaid(email, "yearly");
        assertEquals(0, call(1, email, "secret-1").error);
        // Once paid, 50 switches the plan: the reload login then shows Premium Monthly although
        // yearly was paid.
        assertEquals(0, call(50, "monthly").error);
        assertEquals(0, call(1, "$$reload$$", "").error);
        assertEquals("Premium Monthly", data(call(18), "account_type"));
        Note badType = call(58, "later");
        assertEquals(1, badType.error);
        // 58 accepts only immediate or other; immediate succeeds, and the next reload login is
        // refused with 11 again.
        assertEquals("Type could be immediate or other", data(badType, "err"));
        assertEquals(0, call(58, "immediate").error);
        assertEquals(11, call(1, "$$reload$$", "").error);
    }

    @Test
    public void adBlockReadsBackWhatWasSet() {
        ApiHost.loginPaid();
        assertEquals("0", data(call(82), "adblock"));
        assertEquals(0, call(81, "1").error);
        assertEquals("1", data(call(82), "adblock"));
        // Only "0" and "1" are accepted; "yes" gets an error message.
        assertEquals("set must be 0 or 1", data(call(81, "yes"), "message"));
    }
}
