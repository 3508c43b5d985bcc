/*
 * Publishes the local signed and Kyber pre-key bundle with one PUT. It accepts the result only on
 * a 200 response whose JSON body has the single key status with the value ok. Byte fields go out
 * as standard Base64 strings, and no one-time pre-keys are sent. The transport's authorization is
 * told of the publication only after these receipt checks pass.
 */
package com.taltavex.core.network

import com.taltavex.core.protocol.SerializedSignalPreKeyBundle

import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

class AuthenticatedRavenPreKeyPublisher(
    private val transport: AuthenticatedBackendTransport,
) : LocalPreKeyPublisher {
    override suspend fun publish(bundle: SerializedSignalPreKeyBundle): NetworkResult<Unit> {
        val body = JSONObject()
            .put("registrationId", bundle.registrationId)
            .put("signedPreKeyId", bundle.signedPreKeyId)
            .put(
                "signedPreKeyPublicBase64",
                Base64.getEncoder().encodeToString(bundle.signedPreKeyPublic),
            )
            .put(
                "signedPreKeySignatureBase64",
                Base64.getEncoder().encodeToString(bundle.signedPreKeySignature),
            )
            .put(
                "identityKeyBase64",
                Base64.getEncoder().encodeToString(bundle.identityKey),
            )
            .put("kyberPreKeyId", bundle.kyberPreKeyId)
            .put(
                "kyberPreKeyPublicBase64",
                Base64.getEncoder().encodeToString(bundle.kyberPreKeyPublic),
            )
            .put(
                "kyberPreKeySignatureBase64",
                Base64.getEncoder().encodeToString(bundle.kyberPreKeySignature),
            )
            .put("oneTimePreKeys", JSONArray())
            .toString()
            .encodeToByteArray()

        return when (
            val transportResult = transport.execute(
                method = BackendHttpMethod.PUT,
                path = "/v1/devices/me/prekeys",
                body = body,
            )
        ) {
            is NetworkResult.Failure -> transportResult
            is NetworkResult.Success -> {
                // The body is decoded before the status is checked, so an unparsable body, a
                // non-200 status and an unexpected payload all end as INVALID_PREKEY_RECEIPT. The
                // value 256 is passed as the decoder's second argument.
                val accepted = runCatching {
                    val payload = JSONObject(
                        StrictAccountDeviceJson.decodeAndValidate(transportResult.value.body, 256),
                    )
                    require(transportResult.value.statusCode == 200)
                    require(payload.keys().asSequence().toSet() == setOf("status"))
                    require(payload.get("status") == "ok")
                }.isSuccess
                if (!accepted) {
                    NetworkResult.Failure("INVALID_PREKEY_RECEIPT")
                } else {
                    // This call is reached only on the accepted path and gets the raw transport
                    // response, so a rejected receipt is never reported here.
                    transport.authorization.recordVerifiedPreKeyPublication(transportResult.value)
                    NetworkResult.Success(Unit)
                }
            }
        }
    }
}
