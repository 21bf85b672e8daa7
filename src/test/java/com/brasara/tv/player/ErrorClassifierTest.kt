package com.brasara.tv.player

import android.net.Uri
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import com.brasara.tv.core.playback.FailureKind
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorClassifierTest {
    private fun classify(code: Int, cause: Throwable? = null) = ErrorClassifier.classify(PlaybackException("failed", cause, code))

    @Test
    fun errorCodesFallIntoTheirGroups() {
        assertEquals(FailureKind.BEHIND_LIVE_WINDOW, classify(PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW))
        assertEquals(FailureKind.NETWORK, classify(PlaybackException.ERROR_CODE_TIMEOUT))
        assertEquals(FailureKind.NETWORK, classify(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))
        assertEquals(FailureKind.BAD_STREAM, classify(PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED))
        assertEquals(FailureKind.BAD_STREAM, classify(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND))
        assertEquals(FailureKind.DECODER, classify(PlaybackException.ERROR_CODE_DECODER_INIT_FAILED))
        assertEquals(FailureKind.UNKNOWN, classify(PlaybackException.ERROR_CODE_DRM_UNSPECIFIED))
    }

    @Test
    fun aRefusedUrlIsToldFromOtherHttpErrorsByTheResponseCodeInTheCauseChain() {
        fun status(code: Int) = IOException(
            InvalidResponseCodeException(code, null, null, emptyMap(), DataSpec(Uri.parse("http://host/x")), ByteArray(0)),
        )
        for (code in listOf(401, 403, 410)) {
            assertEquals(FailureKind.URL_REJECTED, classify(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, status(code)))
        }
        assertEquals(FailureKind.HTTP_ERROR, classify(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, status(404)))
        assertEquals(FailureKind.HTTP_ERROR, classify(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, IOException("no code")))
    }
}
