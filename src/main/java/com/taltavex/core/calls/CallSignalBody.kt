/*
 * Models the closed set of call-signal payloads, and each payload validates its fields in init so
 * that an invalid instance cannot be built. MediaKeyAdvertisement also converts between raw key
 * bytes and Base64 text.
 */
package com.taltavex.core.calls

import java.util.Base64

sealed interface CallSignalBody {
    data object Ringing : CallSignalBody

    data class Offer(
        val mediaMode: CallMediaMode,
        val sessionDescription: String,
    ) : CallSignalBody {
        init {
            validateSdp(sessionDescription)
        }
    }

    data class Answer(val sessionDescription: String) : CallSignalBody {
        init {
            validateSdp(sessionDescription)
        }
    }

    data class IceCandidate(
        val sdpMid: String?,
        val sdpMLineIndex: Int,
        val candidate: String,
    ) : CallSignalBody {
        init {
            // The range 0 until 65536 admits 0 through 65535; for example, 65536 makes require
            // throw IllegalArgumentException.
            require(sdpMLineIndex in 0 until 65536) {
                "ICE m-line index out of range"
            }
            // A null sdpMid skips validation, so only a present value is checked.
            sdpMid?.let { validateText(it, MAX_MID_BYTES, false, "ICE sdpMid") }
            validateText(candidate, MAX_ICE_CANDIDATE_BYTES, false, "ICE candidate")
        }
    }

    data class Hangup(val reason: CallHangupReason) : CallSignalBody

    data class Reject(val reason: CallRejectReason) : CallSignalBody

    data class MediaKeyAdvertisement(
        val ephemeralPublicKeyBase64: String,
    ) : CallSignalBody {
        init {
            validateMediaKeyAdvertisement(ephemeralPublicKeyBase64)
        }

        /**
         * The basic Base64 decoder throws IllegalArgumentException if the input is malformed.
         */
        fun publicKeyBytes(): ByteArray = Base64.getDecoder().decode(ephemeralPublicKeyBase64)

        companion object {
            fun fromPublicKeyBytes(publicKey: ByteArray): MediaKeyAdvertisement {
                require(publicKey.size == MEDIA_EPHEMERAL_PUBLIC_KEY_BYTES) {
                    "Media ephemeral public key length is invalid"
                }
                // Masking with 0xff reads the first byte as an unsigned value from 0 to 255 before
                // the comparison.
                require((publicKey.first().toInt() and 0xff) == 0x05) {
                    "Media ephemeral public key type is invalid"
                }
                // The encoded string then also passes through the constructor's init validation.
                return MediaKeyAdvertisement(
                    Base64.getEncoder().encodeToString(publicKey),
                )
            }
        }
    }
}
