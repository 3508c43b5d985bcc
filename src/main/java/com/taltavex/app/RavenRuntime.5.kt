/*
 * Bundles a byte-array key with enrollment, push-endpoint, canonical JSON, legacy decoding and
 * database checkpointing components in one object.
 */
package com.taltavex.app

import com.taltavex.core.network.DeviceEnrollmentActions
import com.taltavex.core.network.PushEndpointApi
import java.io.Closeable

/**
 * Only the key and enrollment actions are required. Every other component is nullable and defaults
 * to null, so any user of it must handle its absence. The internal constructor limits creation to
 * this module.
 */
public class RavenRuntime internal constructor(
    public val databaseKey: ByteArray,
    public val deviceEnrollmentActions: DeviceEnrollmentActions,
    public val rfc8785Canonicalizer: Rfc8785CanonicalJson? = null,
    public val legacyRecoveryDecoder: LegacyRecoveryAttachmentDecoder? = null,
    internal val databaseCheckpointer: SqlCipherDatabaseCheckpointer? = null,
    public val pushEndpointApi: PushEndpointApi? = null,
    public val legacyPushRegistrationDecoder: LegacyPushRegistrationDecoder? = null,
    public val legacyPushRegistrationImporter: LegacyPushRegistrationImporter? = null,
) : Closeable {
}
