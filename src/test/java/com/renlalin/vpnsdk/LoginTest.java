/*
 * Logs in with command 1 against the host's account server, after each test initialises and
 * authorises the SDK. The first argument picks the form of login: an email with a password, or
 * markers such as $$get_token$$, $$short_token$$, $$token$$ and $$reload$$ that read, check,
 * exchange or refresh tokens. Accounts made with newAccount, paid or unpaid, drive the error codes
 * for each plan and for the wrong-password captcha flow. Tokens live in the domain's stored prefs,
 * so a later authorize reads back what earlier steps wrote or removed.
 */
package com.renlalin.vpnsdk;

import static com.ixroto.host.ApiHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixroto.host.ApiHost;
import com.ixroto.host.ApiHost.Note;
import com.renlalin.vpnsdk.rest.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void init() {
        ApiHost.initSdk(RuntimeEnvironment.getApplication());
        ApiHost.authorize();
    }

    /**
     * The cast only holds for notes whose data is a map.
     */
    private static Map<?, ?> data(Note note) {
        return (Map<?, ?>) note.data;
    }

    @Test
    public void passwordLoginGivesThePaidAccountAndLogoutEndsIt() {
        // With true, the new account logs in as Premium Monthly with free set to false; newAccount
        // returns its email.
        String email = ApiHost.newAccount("secret-1", true);
        Note login = call(1, email, "secret-1");
        assertEquals(1, login.code);
        assertEquals(0, login.error);
        assertEquals("Premium Monthly", data(login).get("name"));
        assertTrue(((String) data(login).get("username")).startsWith("vpn"));
        assertEquals(false, data(login).get("free"));

        // Command 38 logs out with error 0. After that, $$get_token$$ gives no token and command
        // 18 answers error 4.
        assertEquals(0, call(38).error);
        assertNull(data(call(1, "$$get_token$$", "")).get("token"));
        assertEquals(4, call(18).error);
        // After a restart (a login manager read from the stored prefs) the account is gone too.
        ApiHost.authorize();
        assertEquals(4, call(62, "own-user", "own-pass").error);
    }

    @Test
    public void anAccountWithoutAPaidPlanLogsInAsNoActivePlan() {
        String email = ApiHost.newAccount("secret-1", false);
        // An unpaid account logs in with error 11. Command 59 with "yearly" succeeds, yet the next
        // login still answers 11, as does an anonymous-ID login.
        assertEquals(11, call(1, email, "secret-1").error);
        assertEquals(0, call(59, "yearly").error);
        assertEquals(11, call(1, email, "secret-1").error);
        assertEquals(11, call(1, "$RCAnonymousID:abc123", "").error);
    }

    @Test
    public void wrongPasswordsLeadToACaptchaThatTheNextLoginEchoes() {
        String email = ApiHost.newAccount("secret-1", true);
        // Three wrong passwords each answer error 4. The right password then answers error 90 and
        // carries an hcaptcha token in its data.
        for (int i = 0; i < 3; i++) assertEquals(4, call(1, email, "wrong").error);
        Note captcha = call(1, email, "secret-1");
        assertEquals(90, captcha.error);
        String token = (String) data(captcha).get("hcaptcha");
        assertNotNull(token);
        // A wrong fourth argument is refused with 90 again. The login succeeds only with the fresh
        // token, passed as the fourth argument.
        assertEquals(90, call(1, email, "secret-1", "not-the-token").error);
        String fresh = (String) data(call(1, email, "secret-1")).get("hcaptcha");
        assertEquals(0, call(1, email, "secret-1", fresh).error);
    }

    @Test
    public void tokenLoginsReuseOrExchangeTheTokens() {
        // The demo account is marked paid first so that logging in with its short token gives
        // error 0.
        ApiHost.server().markPaid(ApiHost.DEMO_EMAIL, "monthly");
        assertEquals(0, call(1, "$$short_token$$", ApiHost.DEMO_SHORT_TOKEN).error);
        // $$get_token$$ returns the short token with "Bearer " in front.
        assertEquals("Bearer " + ApiHost.DEMO_SHORT_TOKEN, data(call(1, "$$get_token$$", "")).get("token"));
        assertEquals(0, call(1, "$$reload$$", "").error);
        // An unknown short token answers error 4.
        assertEquals(4, call(1, "$$short_token$$", "not-a-token").error);

        String email = ApiHost.newAccount("secret-1", true);
        String longToken = (String) data(call(1, email, "secret-1")).get("long_token");
        // The session's short token is still valid: the long token is exchanged all the same.
        Note exchanged = call(1, "$$token$$", longToken);
        assertEquals(0, exchanged.error);
        // The exchange hands back a long token that differs from the one sent.
        assertNotEquals(longToken, data(exchanged).get("long_token"));
    }

    @Test
    public void aReloadThatCannotReachTheServerKeepsTheTokens() throws Exception {
        ApiHost.loginPaid();
        // An expiry of 0 seconds lies in the past, so the stored short token counts as expired and
        // a reload must reach the server; authorize then reads the changed prefs.
        Prefs.getPrefsForDomain(ApiHost.domain(), RuntimeEnvironment.getApplication()).edit().putLong("shortTokenExpire", 0).commit();
        ApiHost.authorize();
        // Without an API domain every request fails with an I/O error, as without a network.
        Field domain = ApiClient.class.getDeclaredField("fallbackManager");
        domain.setAccessible(true);
        domain.set(null, null);
        // The failed reload answers error 4 and keeps the stored tokens, so the reload after the
        // domain is restored succeeds with error 0.
        assertEquals(4, call(1, "$$reload$$", "").error);
        ApiClient.setApiDomain(RuntimeEnvironment.getApplication(), ApiHost.domain());
        assertEquals(0, call(1, "$$reload$$", "").error);
    }
}
