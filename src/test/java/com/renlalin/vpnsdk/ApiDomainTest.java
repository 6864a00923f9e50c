/*
 * Tests command 9, which sets the API domain and the SDK key, in both the numeric CmdProc form and
 * the JSON form. Each test first hands the Robolectric application to initSdk. It then reads the
 * notifications ApiHost collects as Notes with a code, an error and data. While the key stands
 * refused, other commands are held back with error 80. A callback passed during that time gets
 * only that answer, even after an accepted key lets the same command answer with its own code.
 */
package com.renlalin.vpnsdk;

import static com.ixroto.host.ApiHost.call;
import static com.ixroto.host.ApiHost.domain;
import static com.ixroto.host.ApiHost.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixroto.host.ApiHost;
import com.ixroto.host.ApiHost.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ApiDomainTest {
    @Before
    public void init() {
        ApiHost.initSdk(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aRefusedKeyClosesTheGateAndAnAcceptedOneOpensIt() {
        // A key the server does not know is refused: code 12, error 80, and a message in the data
        // map.
        Note refused = call(9, domain(), "not-a-known-sdk-key-0123456789");
        assertEquals(12, refused.code);
        assertEquals(80, refused.error);
        assertEquals("Invalid SDK key", ((Map<?, ?>) refused.data).get("message"));

        // The predicate n -> true takes whatever notification comes first after the command runs.
        // While the gate is closed, command 18 answers code 0 with error 80 instead of its own
        // code.
        Note gated = next(n -> true, () -> VPNSDK.CmdProc(18, null));
        assertEquals(0, gated.code);
        assertEquals(80, gated.error);
        // Only the code is checked here: command 5 still answers with its own code 8 while the key
        // stands refused.
        assertEquals(8, call(5).code);
        // A gated command's own callback gets that answer, once, and not a later one of its code.
        List<Integer> codes = new CopyOnWriteArrayList<>();
        VPNSDK.CmdProc(18, (code, error, data) -> codes.add(code));
        // The callback may fire off the test thread, so the list is copy-on-write and the test
        // waits for the first entry.
        assertTrue(ApiHost.await(() -> !codes.isEmpty()));

        // With the accepted key the data is the protocol list, and its first entry is wg on port
        // 51820.
        Note accepted = call(9, domain(), ApiHost.SDK_KEY);
        assertEquals(0, accepted.error);
        List<?> protocols = (List<?>) accepted.data;
        assertEquals("{\"name\":\"wg\",\"port\":51820}", protocols.get(0).toString());
        // Once the gate is open, command 18 answers its own code 22.
        assertEquals(22, call(18).code);
        // The callback registered while gated still holds only the 0 it got then. The later
        // code-22 answer did not reach it.
        assertEquals(List.of(0), codes);
    }

    @Test
    public void theJsonFormAnswersThroughTheJsonCallback() {
        List<String> answers = new CopyOnWriteArrayList<>();
        // InitOVSCore registers the string callback, so each JSON-form answer arrives as one
        // string.
        VPNSDK.InitOVSCore(answers::add, RuntimeEnvironment.getApplication());
        VPNSDK.CmdProc("{\"cmd\":9,\"data\":{\"api_domain\":\"" + domain() + "\",\"csid\":\"" + ApiHost.SDK_KEY + "\"}}");
        assertTrue(ApiHost.await(() -> !answers.isEmpty()));
        // The answer is checked with contains rather than parsed, so field order does not matter.
        assertTrue(answers.get(0), answers.get(0).contains("\"code\":12") && answers.get(0).contains("\"err\":0")
                && answers.get(0).contains("\"name\":\"openvpn\""));
        // Input that is not JSON gets an answer of code 0 with err 1, delivered through the same
        // callback.
        VPNSDK.CmdProc("not json");
        assertTrue(ApiHost.await(() -> answers.size() > 1));
        assertTrue(answers.get(1), answers.get(1).contains("\"code\":0") && answers.get(1).contains("\"err\":1"));
    }
}
