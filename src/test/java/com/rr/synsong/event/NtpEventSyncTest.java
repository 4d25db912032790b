/*
 * Checks NtpEventSync through the store from AppTestBase: the network time and clock offset,
 * encoding and parsing of the event payload passed between devices, the NTP pool chosen for each
 * locale, and lookup of songs in the media store by file name.
 */
package com.rr.synsong.event;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.provider.MediaStore;

import com.rr.synsong.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NtpEventSyncTest extends AppTestBase {
    @Test
    public void networkTimeIsTheServersTime() {
        // The result must fall within 2000 ms of the local clock shifted by SERVER_SKEW, and the
        // store must also keep it in networkTime with the skew in clockOffset.
        long time = store.getNetworkTime();
        long expected = System.currentTimeMillis() + SERVER_SKEW;
        assertTrue(Math.abs(time - expected) < 2000);
        assertEquals(time, store.networkTime);
        assertTrue(Math.abs(store.clockOffset - SERVER_SKEW) < 2000);
    }

    @Test
    public void payloadRoundTripsAndBadOnesAreRejected() {
        saveEvent(5, "A", "b");
        String payload = store.encodeEventPayload();
        // The encoded form is a synsong| prefix followed by an encoded body and a newline, and
        // decoding then parsing gives back the timestamp, name and song.
        assertEquals("synsong|NXxBfGI=\n", payload);
        assertArrayEquals(new String[] {"5", "A", "b"},
                store.parseEventPayload(context, store.decodeEventPayload(payload)));
        // Parsing must return null for each of these: a zero timestamp, a non-numeric one, a
        // fourth field, an empty song and an empty name.
        for (String bad : new String[] {"0|a|b", "x|a|b", "5|a|b|c", "5|a|", "5||b"}) {
            assertNull(bad, store.parseEventPayload(context, bad));
        }
        // A body that cannot be decoded yields an empty string.
        assertEquals("", store.decodeEventPayload("synsong|!!"));
    }

    @Test
    public void ntpServerFollowsTheLocale() {
        // Qualifiers take the form language-rREGION: US and Canada map to the North American pool,
        // Germany to Europe, Japan to Asia, and Australia to plain pool.ntp.org.
        String[][] cases = {{"en-rUS", "north-america.pool.ntp.org"}, {"fr-rCA", "north-america.pool.ntp.org"},
                {"de-rDE", "europe.pool.ntp.org"}, {"ja-rJP", "asia.pool.ntp.org"}, {"en-rAU", "pool.ntp.org"}};
        for (String[] c : cases) {
            RuntimeEnvironment.setQualifiers(c[0]);
            store.selectNtpServerForLocale(RuntimeEnvironment.getApplication());
            // The qualifier doubles as the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], NtpEventSync.ntpServer);
        }
    }

    @Test
    public void songsAreFoundByFileNameOnEitherVolume() {
        // There is one song on each volume, so the two lookups show the search covers both the
        // internal and the external audio tables.
        Uri internal = addSong(MediaStore.Audio.Media.getContentUri("internal"), "/system/media/ring.ogg");
        Uri external = addSong(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/Music/song.mp3");
        assertEquals(internal, store.findSongUri(context, "ring.ogg"));
        assertEquals(external, store.findSongUri(context, "song.mp3"));
        assertNull(store.findSongUri(context, "other.mp3"));
        assertEquals("/sdcard/Music/song.mp3", store.getFilePathFromUri(context, external));
    }
}
