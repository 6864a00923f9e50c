/*
 * Checks two rules of the REST layer directly rather than through commands. The first is when
 * LoginManager.getShortToken refreshes the short token. The test writes shortTokenExpire into the
 * domain's prefs, asks a new LoginManager for the token and compares it with the current one. The
 * second is how SDKCore's private getTimeApiKey builds its key: the test rebuilds the expected MD5
 * itself and calls the method by reflection.
 */
package com.renlalin.vpnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixroto.host.ApiHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RestRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets the expiry expiresIn seconds from now, in epoch seconds, and returns the token that
     * getShortToken hands to its callback.
     */
    private String shortTokenWith(long expiresIn) throws InterruptedException {
        // Early in a second, so that the clock does not tick between setting the expiry and the check.
        while (System.currentTimeMillis() % 1000 > 300) Thread.sleep(5);
        SharedPreferences prefs = Prefs.getPrefsForDomain(ApiHost.domain(), context);
        // commit writes synchronously, so the LoginManager built next reads the new expiry.
        prefs.edit().putLong("shortTokenExpire", System.currentTimeMillis() / 1000 + expiresIn).commit();
        String[] token = new String[1];
        new LoginManager(ApiHost.domain(), context).getShortToken(t -> token[0] = t);
        // The callback may answer later, so the test waits until the token is set.
        assertTrue(ApiHost.await(() -> token[0] != null));
        return token[0];
    }

    @Test
    public void theShortTokenIsRefreshedFromFiveSecondsBeforeItExpires() throws InterruptedException {
        ApiHost.initSdk(context);
        ApiHost.loginPaid();
        String current = (String) ((java.util.Map<?, ?>) ApiHost.call(1, "$$get_token$$", "").data).get("token");
        // With 6 seconds left the token is reused. With 5 it is refreshed, and the new value is
        // written back to prefs without the "Bearer " prefix.
        assertEquals(current, shortTokenWith(6));
        String refreshed = shortTokenWith(5);
        assertNotEquals(current, refreshed);
        assertEquals(refreshed, "Bearer " + Prefs.getPrefsForDomain(ApiHost.domain(), context).getString("shortToken", null));
    }

    @Test
    public void theTimeKeyHashesTheKeyWithDayAndHourSplicedInAtTheHour() throws Exception {
        ApiHost.initSdk(context);
        Method timeKey = SDKCore.class.getDeclaredMethod("getTimeApiKey", String.class);
        timeKey.setAccessible(true);
        String key = "abcdefghijklmnopqrstuvwxyz";
        // Day of month and hour, both two-digit and in GMT, are spliced into the key.
        SimpleDateFormat format = new SimpleDateFormat("dd HH", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String[] dayHour = format.format(new Date()).split(" ");
        int hour = Integer.parseInt(dayHour[1]);
        // Worked example: at hour 07 on day 14, hour is 7, giving "abcdefg" + "14" + "07" +
        // "hijklmnopqrstuvwxyz". The 26-letter key covers every hour up to 23.
        String spliced = key.substring(0, hour) + dayHour[0] + dayHour[1] + key.substring(hour);
        // %032x pads to 32 hex digits and keeps the leading zeros that BigInteger would drop.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(spliced.getBytes("UTF-8"))));
        assertEquals(md5, timeKey.invoke(SDKCore.instance, key));
    }
}
