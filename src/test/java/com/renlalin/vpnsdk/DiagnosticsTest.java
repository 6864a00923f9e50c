/*
 * Issues the diagnostic commands 6, 8, 11 and 12 through ApiHost.call on an initialised and
 * authorised SDK. The answer helper checks the code and error of each resulting notification.
 * Network state is set through Robolectric's shadow ConnectivityManager, and the port check runs
 * against a real loopback ServerSocket. The ping and CPU-flag checks call DeviceTools.require()
 * first and compare the answers with what the host machine reports. The parsing of ping output is
 * tested on its own by overriding SDKCore.executeCMD with canned text.
 */
package com.renlalin.vpnsdk;

import static com.ixroto.host.ApiHost.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.ixroto.host.ApiHost;
import com.ixroto.host.ApiHost.Note;
import com.ixroto.host.DeviceTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/** CHECK_INTERNET, CHECK_PORT, GET_PING_RESULT and CHECK_AES answer with what they measured. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    @Before
    public void init() {
        ApiHost.initSdk(RuntimeEnvironment.getApplication());
        // authorize runs after initSdk so the commands are issued as an authorised app would send
        // them.
        ApiHost.authorize();
    }

    /** Issues the command as the app does, checks the notification code and error, returns its data. */
    private static Map<?, ?> answer(int code, int error, int command, Object... args) {
        Note note = call(command, args);
        assertEquals(code, note.code);
        // The note's text is the failure message, so a wrong error shows the whole notification.
        assertEquals(note.toString(), error, note.error);
        // The cast only holds when the data is a map; callers that ignore the return value still
        // get the checks.
        return (Map<?, ?>) note.data;
    }

    @Test
    public void checkInternetCountsWifiCellularEthernetAndBluetoothButNotVpnOrNoNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);
        int[] transports = {NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR,
                NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_BLUETOOTH,
                NetworkCapabilities.TRANSPORT_VPN};
        // Each pass gives the active network a single transport. Every answer is code 9; only the
        // VPN transport gets error 5, and the others get 0.
        for (int transport : transports) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(transport);
            shadow.setNetworkCapabilities(cm.getActiveNetwork(), caps);
            answer(9, transport == NetworkCapabilities.TRANSPORT_VPN ? 5 : 0, 6);
        }
        // With the default network inactive, the answer is also error 5.
        shadow.setDefaultNetworkActive(false);
        answer(9, 5, 6);
    }

    @Test
    public void checkPortAnswersOpenClosedOrMissingForTcpOnLoopback() throws Exception {
        int port;
        try (ServerSocket open = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = open.getLocalPort();
            // While the socket listens, the TCP check answers code 11 with error 0.
            answer(11, 0, 8, "127.0.0.1", "tcp", port);
        }
        // Once the try block has closed the socket, the same port answers error 7.
        answer(11, 7, 8, "127.0.0.1", "tcp", port);
        // The udp protocol answers error 1, and so does a call that leaves out the port.
        answer(11, 1, 8, "127.0.0.1", "udp", port);
        answer(11, 1, 8, "127.0.0.1", "tcp");
    }

    @Test
    public void getPingResultAnswersTheAverageRttOfTheDevicesPing() {
        DeviceTools.require();
        // Command 11 answers code 14. The data echoes the address under ip_addr and gives time as
        // digits, a dot and digits.
        Map<?, ?> data = answer(14, 0, 11, "127.0.0.1");
        assertEquals("127.0.0.1", data.get("ip_addr"));
        assertTrue(data.toString(), data.get("time").toString().matches("\\d+\\.\\d+"));
    }

    @Test
    public void checkAesAnswersWhetherTheCpuFlagsListAes() throws Exception {
        DeviceTools.require();
        // The expectation comes from the host's own /proc/cpuinfo: any flags or features line, in
        // any case, that holds the word aes.
        boolean flagged = Files.readAllLines(Paths.get("/proc/cpuinfo")).stream()
                .anyMatch(line -> line.matches("(?i)(flags|features)\\s*:.*\\baes\\b.*"));
        assertEquals(flagged, answer(15, 0, 12).get("AES_Support"));
    }

    /** The SDK's parse of the given ping output: {average, min/avg/max/mdev group, loss digits}. */
    private static String[] parsed(String pingOutput) {
        // The static instance is saved before the anonymous subclass is built and restored after
        // it, so later code keeps using the SDK's own core.
        SDKCore sdk = SDKCore.instance;
        // executeCMD is overridden to return the canned text, so no process runs and the parse
        // sees exactly that output.
        String[] result = new SDKCore() {
            @Override
            public String executeCMD(String... command) {
                return pingOutput;
            }
        }.getLatencyAndPacketLost("127.0.0.1");
        SDKCore.instance = sdk;
        return result;
    }

    @Test
    public void pingOutputGivesTheLastSummaryGroupsAverageAndTheLossDigits() {
        // Worked case: the rtt line yields the group 0.047/0.051/0.057/0.004. Its second field,
        // 0.051, is the average, and 25 comes from "25% packet loss".
        assertArrayEquals(new String[]{"0.051", "0.047/0.051/0.057/0.004", "25"}, parsed(
                "--- 127.0.0.1 ping statistics ---\n4 packets transmitted, 3 received, 25% packet loss, time 3004ms\n"
                        + "rtt min/avg/max/mdev = 0.047/0.051/0.057/0.004 ms\n"));
        // Without an rtt line, the average and the group are null, but the loss digits 100 are
        // still read.
        assertArrayEquals(new String[]{null, null, "100"},
                parsed("4 packets transmitted, 0 received, 100% packet loss, time 3062ms\n"));
    }

    @Test
    public void noPingOutputGivesTheWebApiError() {
        // With no ping output the answer is code 14 with error 2.
        DeviceTools.require();
        // ping refuses "-w" without its value on stderr, before resolving or sending anything.
        answer(14, 2, 11, "-w");
    }
}
