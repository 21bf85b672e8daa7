package com.brasara.tv.core.playback

import com.brasara.tv.core.playback.StreamUrl.Result.Invalid
import com.brasara.tv.core.playback.StreamUrl.Result.Valid
import org.junit.Assert.assertEquals
import org.junit.Test

class StreamUrlTest {
    @Test
    fun validateRejectsWhatCannotBePlayedAndTrims() {
        assertEquals(Invalid("No stream URL configured"), StreamUrl.validate(null))
        assertEquals(Invalid("No stream URL configured"), StreamUrl.validate("  "))
        assertEquals(Invalid("Malformed URL"), StreamUrl.validate("http://bad host/live.m3u8"))
        assertEquals(Invalid("URL must start with http:// or https://"), StreamUrl.validate("rtmp://host/live"))
        assertEquals(Invalid("URL must start with http:// or https://"), StreamUrl.validate("/live/index.m3u8"))
        assertEquals(Invalid("URL has no host"), StreamUrl.validate("http:///live/index.m3u8"))
        assertEquals(Valid("http://host/live.m3u8"), StreamUrl.validate(" http://host/live.m3u8\n"))
        assertEquals(Valid("HTTPS://host/live.m3u8"), StreamUrl.validate("HTTPS://host/live.m3u8"))
    }

    @Test
    fun maskHidesCredentialsQueryValuesAndFragments() {
        assertEquals(
            "https://host:8443/live/index.m3u8?token=****&flag&user=****",
            StreamUrl.mask("https://me:secret@host:8443/live/index.m3u8?token=abc&flag&user=x#part"),
        )
        assertEquals("****", StreamUrl.mask("http://bad host/?token=abc"))
    }
}
