package com.rr.synsong.event;

import a.a.a.a.a.d;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;

public class NtpQuery {

    /**
     * Queries the given NTP server and returns its response.
     */
    public static d queryNtp(String host) throws IOException {
        final a.a.a.a.a.a_2 ntpUdpClient = new a.a.a.a.a.a_2();
        ntpUdpClient.a(10000);
        try {
            ntpUdpClient.a();
            // An unresolvable host throws UnknownHostException, an IOException. getNetworkTime
            // catches it like any other query failure.
            final InetAddress address = InetAddress.getByName(host);
            Log.d("NtpSyncUtils.detailedQuery", "> " + address.getHostName() + "/" + address.getHostAddress());
            final d info = ntpUdpClient.a(address);
            return info;
        } finally {
            ntpUdpClient.b();
        }
    }

}
