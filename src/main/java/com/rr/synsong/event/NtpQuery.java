/*
 * Sends one NTP request over UDP to a named host and returns the raw TimeInfo. The caller must
 * call computeDetails on it to get offset and delay.
 */
package com.rr.synsong.event;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;

public class NtpQuery {

    /**
     * Queries the given NTP server and returns its response.
     */
    public static TimeInfo queryNtp(String host) throws IOException {
        final NTPUDPClient ntpUdpClient = new NTPUDPClient();
        // With a 10000 ms timeout, a lost reply surfaces as an IOException from getTime. The
        // finally block still closes the socket.
        ntpUdpClient.setDefaultTimeout(10000);
        try {
            ntpUdpClient.open();
            final InetAddress address = InetAddress.getByName(host);
            Log.d("NtpSyncUtils.detailedQuery", "> " + address.getHostName() + "/" + address.getHostAddress());
            final TimeInfo info = ntpUdpClient.getTime(address);
            return info;
        } finally {
            ntpUdpClient.close();
        }
    }

}
