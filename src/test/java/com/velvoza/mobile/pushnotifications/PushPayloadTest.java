/*
 * Tests PushPayload.localizeTitle, which replaces the payload's title key with localized text.
 * getTitleLocKey then returns that text, so each case checks which text replaced the key.
 */
package com.velvoza.mobile.pushnotifications;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** A push's text: the string its key names, with its arguments or its server's name. */
@RunWith(RobolectricTestRunner.class)
public class PushPayloadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String localized(String... data) {
        Map<String, String> map = new HashMap<>();
        // Arguments come as key, value pairs, so an odd count would index past the end of data.
        for (int i = 0; i < data.length; i += 2) {
            map.put(data[i], data[i + 1]);
        }
        PushPayload payload = new PushPayload(map);
        payload.localizeTitle(context);
        // localizeTitle works in place, so the result is read back from the same payload.
        return payload.getTitleLocKey();
    }

    @Test
    public void aKeyWithoutItsStringIsShownAsItCame() {
        assertEquals("SOME_NEWER_MESSAGE", localized("title_loc_key", "SOME_NEWER_MESSAGE"));
    }

    @Test
    public void aSystemMessageOfAServerNotInTheListHasTheTextWithoutAName() {
        assertEquals("A recording server is offline",
                localized("title_loc_key", "SYSTEM_RECORDING_SERVER_OFFLINE", "serverId", "0B3C2A57-1D0E-4F55-8E0C-6E4BC9C8B0D2"));
    }
}
