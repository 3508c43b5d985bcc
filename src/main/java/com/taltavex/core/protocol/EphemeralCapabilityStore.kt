/*
 * Keeps per-message capability negotiation state in the backend under one namespace, encoded as a
 * versioned binary plan. `prepare` issues one PROBE control per recipient, `acknowledge` records
 * matching ACKs, and `withReadyPermit` lets a caller commit a fanout only once every probe is
 * acknowledged, then marks the plan prepared. Each public method runs inside `backend.transaction`
 * and goes through `read`/`write`. A plan is fresh only while both the monotonic 30-second window
 * and every control's wall-clock window are open, and only for the store instance whose random
 * owner scope wrote it.
 */
package com.taltavex.core.protocol

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

// The trailing Unit parameter keeps this constructor's signature apart from the public three-argument one.
internal class EphemeralCapabilityStore private constructor(
  private val backend: ProtocolStateBackend,
  private val nowEpochMillis: () -> Long,
  private val elapsedMillis: () -> Long,
  @Suppress("UNUSED_PARAMETER") marker: Unit,
) {
  /**
   * Uses a monotonic clock whose zero is the moment this store is constructed.
   */
  constructor(
    backend: ProtocolStateBackend,
    nowEpochMillis: () -> Long = System::currentTimeMillis,
  ) : this(backend, nowEpochMillis, relativeMonotonicClock(), Unit)

  /**
   * Lets the caller supply the monotonic clock, for example a fixed or stepped one.
   */
  constructor(
    backend: ProtocolStateBackend,
    nowEpochMillis: () -> Long,
    elapsedMillis: () -> Long,
  ) : this(backend, nowEpochMillis, elapsedMillis, Unit)

  /**
   * Random per instance and written into every plan, so `fresh` rejects a plan written by another
   * store instance; only a prepared plan stays usable across instances.
   */
  private val ownerScope = ByteArray(32)
    .also(SecureRandom()::nextBytes)

  fun prepare(
    messageId: String,
    snapshot: EphemeralCapabilitySnapshot,
    request: EphemeralCapabilityPolicyRequest,
    queueFreshControls: (List<EphemeralCapabilityControl>, List<EphemeralCapabilityControl>) -> Unit,
  ): EphemeralCapabilityPreparation =
    backend.transaction {
      // A malformed id throws `IllegalArgumentException` rather than returning a result.
      require(RavenEphemeralProtocol.isLogicalId(messageId))
      val existing = read(messageId)
      // A prepared plan is final: a differing snapshot or request throws instead of replacing it,
      // and a matching one is returned even if it has expired.
      if (existing?.prepared == true) {
        check(matches(existing, messageId, snapshot, request)) {
          "EPHEMERAL_PREPARED_FANOUT_CHANGED"
        }
        return@transaction result(existing)
      }
      // Reuses an unexpired matching plan so repeated calls keep the same probe ids and verifiers.
      if (existing != null && matches(existing, messageId, snapshot, request) && fresh(existing)) {
        return@transaction result(existing)
      }
      val now = nowEpochMillis()
      // The upper bound keeps `now + 30_000` from overflowing, and zero or negative wall time is
      // rejected.
      require(now in 1..(Long.MAX_VALUE - 30_000L))
      val senderCommitment = snapshot.digest()
      val policyCommitment = request.commitment()
      val controls = try {
        // Controls follow `snapshot.recipients` order, which `matches` relies on when it zips the
        // two lists.
        snapshot.recipients.map { recipient ->
          val verifier = ByteArray(32)
            .also(SecureRandom()::nextBytes)
          try {
            EphemeralCapabilityControl(
              kind = EphemeralCapabilityControlKind.PROBE,
              binding = EphemeralCapabilityBinding(
                probeId = UUID.randomUUID().toString(),
                messageId = messageId,
                sender = snapshot.sender,
                recipient = recipient.address,
                senderIdentitySha256 = snapshot.senderIdentitySha256,
                recipientIdentitySha256 = recipient.signalIdentitySha256,
                directoryRevision = snapshot.directoryRevision,
                requiredFeatures = request.requiredFeatures,
                requestedTtlMillis = request.ttlMillis,
                issuedAtEpochMillis = now,
                notAfterEpochMillis = now + 30_000L,
                snapshotDigest = senderCommitment,
                policyCommitment = policyCommitment,
                nonce = verifier,
              ),
            )
          } finally {
            // The local verifier buffer is zeroed once the control is built.
            verifier.fill(0)
          }
        }
      } finally {
        senderCommitment.fill(0)
        policyCommitment.fill(0)
      }
      // With the default clock, a store created at elapsed 0 that prepares at 5_000 ms gets
      // deadline 35_000, so the plan is fresh for elapsed 5_000..34_999.
      val issued = elapsedMillis()
      require(
        issued in 0..(Long.MAX_VALUE - 30_000L),
      )
      // A new plan replaces any earlier plan for this id, which drops its acknowledgements.
      val plan = Plan(
        controls = controls,
        acknowledged = emptySet(),
        prepared = false,
        ownerScope = ownerScope.copyOf(),
        issuedElapsedMillis = issued,
        deadlineElapsedMillis = issued + 30_000L,
      )
      write(messageId, plan)
      // Runs only after the write and inside the same transaction; it receives the new controls
      // and the controls of any replaced plan, or an empty list.
      queueFreshControls(controls, existing?.controls.orEmpty())
      result(plan)
    }

  fun acknowledge(
    control: EphemeralCapabilityControl,
    authenticatedSender: MessagingDeviceAddress,
    actualSenderIdentitySha256: String,
    localAddress: MessagingDeviceAddress,
    localIdentitySha256: String,
  ): Boolean =
    backend.transaction {
      // Any other kind throws; every later mismatch returns false instead.
      require(control.kind == EphemeralCapabilityControlKind.ACK)
      val binding = control.binding
      val plan = read(binding.messageId) ?: return@transaction false
      // Prepared or expired plans no longer accept acknowledgements.
      if (plan.prepared || !fresh(plan)) return@transaction false
      val expected = plan.controls.singleOrNull { it.binding.probeId == binding.probeId }
        ?: return@transaction false
      // The ACK must repeat the stored binding, come from the probed recipient's authenticated
      // address and identity, and reach the original sender.
      if (
        !expected.binding.matches(binding) ||
        authenticatedSender != binding.recipient ||
        actualSenderIdentitySha256 != binding.recipientIdentitySha256 ||
        localAddress != binding.sender ||
        localIdentitySha256 != binding.senderIdentitySha256
      ) {
        return@transaction false
      }
      // Acknowledgements are a set of device ids, so a repeated valid ACK returns true without
      // changing the count.
      write(
        binding.messageId,
        Plan(
          controls = plan.controls,
          acknowledged = plan.acknowledged + binding.recipient.deviceId,
          prepared = false,
          ownerScope = plan.ownerScope,
          issuedElapsedMillis = plan.issuedElapsedMillis,
          deadlineElapsedMillis = plan.deadlineElapsedMillis,
        ),
      )
      true
    }

  fun <T> withReadyPermit(
    messageId: String,
    snapshot: EphemeralCapabilitySnapshot,
    request: EphemeralCapabilityPolicyRequest,
    validateCurrentAdmission: () -> Unit,
    commit: (EphemeralFanoutPermit) -> T,
  ): T =
    backend.transaction {
      // A missing plan and an incomplete one raise the same message.
      val plan = read(messageId) ?: error("CAPABILITY_NEGOTIATION_PENDING")
      check(
        matches(plan, messageId, snapshot, request) &&
          plan.acknowledged.size == plan.controls.size &&
          (plan.prepared || fresh(plan)),
      ) {
        "CAPABILITY_NEGOTIATION_PENDING"
      }
      // Checks that the admission callback still passes and that the stored plan is unchanged
      // since it was first read; the permit gets the same check.
      val revalidate = {
        validateCurrentAdmission()
        val current = read(messageId) ?: error("CAPABILITY_NEGOTIATION_RETIRED")
        check(
          samePlan(plan, current) &&
            matches(current, messageId, snapshot, request) &&
            current.acknowledged.size == current.controls.size &&
            (current.prepared || fresh(current)),
        ) {
          "CAPABILITY_NEGOTIATION_RETIRED"
        }
      }
      // Runs the check before any permit exists, so a failing callback never reaches `commit`.
      revalidate()
      val permit = EphemeralFanoutPermit(
        backend = backend,
        messageId = messageId,
        sender = snapshot.sender,
        recipients = snapshot.recipients.map(EphemeralCapabilityRecipient::address),
        request = request,
        validateCurrent = revalidate,
      )
      try {
        val value = commit(permit)
        // Unless the plan was already prepared, `commit` must have marked the permit prepared,
        // otherwise the whole call fails without writing.
        check(plan.prepared || permit.prepared) {
          "EPHEMERAL_COMPLETE_FANOUT_REQUIRED"
        }
        revalidate()
        // Runs only after the second revalidation, which compares against the unprepared plan read
        // at the start.
        write(
          messageId,
          Plan(
            controls = plan.controls,
            acknowledged = plan.acknowledged,
            prepared = true,
            ownerScope = plan.ownerScope,
            issuedElapsedMillis = plan.issuedElapsedMillis,
            deadlineElapsedMillis = plan.deadlineElapsedMillis,
          ),
        )
        value
      } finally {
        // Runs on success and failure, so the permit cannot be used after this call returns.
        permit.invalidate()
      }
    }

  private fun result(plan: Plan): EphemeralCapabilityPreparation =
    EphemeralCapabilityPreparation(
      controls = plan.controls,
      acknowledgedDeviceCount = plan.acknowledged.size,
      alreadyPrepared = plan.prepared,
    )

  /**
   * The owner-scope check fails for a plan read back by a different store instance.
   */
  private fun fresh(plan: Plan): Boolean {
    if (!MessageDigest.isEqual(ownerScope, plan.ownerScope)) return false
    val elapsed = elapsedMillis()
    // Uses the half-open range, so elapsed equal to the deadline is already stale.
    return elapsed in plan.issuedElapsedMillis until plan.deadlineElapsedMillis &&
      plan.controls.all {
        // Reads the wall clock again for each control.
        val now = nowEpochMillis()
        it.binding.issuedAtEpochMillis <= now && now < it.binding.notAfterEpochMillis
      }
  }

  private fun matches(
    plan: Plan,
    messageId: String,
    snapshot: EphemeralCapabilitySnapshot,
    request: EphemeralCapabilityPolicyRequest,
  ): Boolean {
    // A change in recipient count alone makes the plan differ.
    if (plan.controls.size != snapshot.recipients.size) return false
    val senderCommitment = snapshot.digest()
    val policyCommitment = request.commitment()
    return try {
      // Compares position by position, so the same recipients in a different order do not match.
      plan.controls.zip(snapshot.recipients).all { (control, recipient) ->
        val binding = control.binding
        binding.messageId == messageId &&
          binding.sender == snapshot.sender &&
          binding.senderIdentitySha256 == snapshot.senderIdentitySha256 &&
          binding.recipient == recipient.address &&
          binding.recipientIdentitySha256 == recipient.signalIdentitySha256 &&
          binding.directoryRevision == snapshot.directoryRevision &&
          binding.requiredFeatures == request.requiredFeatures &&
          binding.requestedTtlMillis == request.ttlMillis &&
          binding.matchesCommitments(senderCommitment, policyCommitment)
      }
    } finally {
      // Both commitment buffers are zeroed even when a comparison throws.
      senderCommitment.fill(0)
      policyCommitment.fill(0)
    }
  }

  /**
   * Compares owner scope, timing, each binding, the acknowledged set and the prepared flag, so any
   * write in between makes `revalidate` fail.
   */
  private fun samePlan(a: Plan, b: Plan): Boolean =
    MessageDigest.isEqual(a.ownerScope, b.ownerScope) &&
      a.issuedElapsedMillis == b.issuedElapsedMillis &&
      a.deadlineElapsedMillis == b.deadlineElapsedMillis &&
      a.controls.size == b.controls.size &&
      a.controls.zip(b.controls).all { (left, right) -> left.binding.matches(right.binding) } &&
      a.acknowledged == b.acknowledged &&
      a.prepared == b.prepared

  private fun read(messageId: String): Plan? {
    // Any decoding failure throws rather than returning null; null means only that no plan is
    // stored.
    val bytes = backend.get(NS, messageId) ?: return null
    try {
      require(bytes.size in 1..MAX_PLAN_BYTES)
      DataInputStream(ByteArrayInputStream(bytes)).use { input ->
        require(input.readInt() == 2)
        val scope = EphemeralMessageFrameCodec.readBytes(
          input,
          32,
          32,
        )
        val issued = input.readLong()
        val deadline = input.readLong()
        // Rejects any window that is not exactly 30_000 ms, such as issued 5_000 with deadline
        // 40_000.
        require(
          issued >= 0L &&
            deadline > issued &&
            deadline - issued == 30_000L,
        )
        val count = input.readInt()
        // A stored plan always has between 1 and 256 controls.
        require(count in 1..256)
        val controls = mutableListOf<EphemeralCapabilityControl>()
        val acknowledged = mutableSetOf<Int>()
        repeat(count) {
          val encoded = EphemeralMessageFrameCodec.readBytes(
            input,
            1,
            4096,
          )
          val control = try {
            EphemeralCapabilityControlCodec.decode(encoded)
          } finally {
            // The encoded frame is zeroed whether or not decoding succeeds.
            encoded.fill(0)
          }
          require(
            control.kind == EphemeralCapabilityControlKind.PROBE &&
              control.binding.messageId == messageId,
          )
          controls += control
          val ackFlag = input.readUnsignedByte()
          require(ackFlag in 0..1)
          if (ackFlag == 1) acknowledged += control.binding.recipient.deviceId
        }
        // Duplicate probe ids or recipients make the whole plan unreadable.
        require(controls.map { it.binding.probeId }.distinct().size == controls.size)
        require(controls.map { it.binding.recipient }.distinct().size == controls.size)
        val preparedFlag = input.readUnsignedByte()
        // Trailing bytes after the prepared flag are rejected.
        require(preparedFlag in 0..1 && input.available() == 0)
        // A plan flagged prepared must have every control acknowledged.
        require(preparedFlag == 0 || acknowledged.size == controls.size)
        return Plan(
          controls = controls,
          acknowledged = acknowledged,
          prepared = preparedFlag == 1,
          ownerScope = scope,
          issuedElapsedMillis = issued,
          deadlineElapsedMillis = deadline,
        )
      }
    } finally {
      // The buffer from the backend is zeroed on every exit path.
      bytes.fill(0)
    }
  }

  private fun write(messageId: String, plan: Plan) {
    // Subclassed to reach the protected `buf`, so the internal buffer and not only the copy can be
    // zeroed.
    val output = object : ByteArrayOutputStream() {
      fun wipe() {
        buf.fill(0)
        reset()
      }
    }
    val encoded = try {
      DataOutputStream(output).use { stream ->
        stream.writeInt(2)
        EphemeralMessageFrameCodec.writeBytes(
          stream,
          plan.ownerScope,
          32,
          32,
        )
        stream.writeLong(plan.issuedElapsedMillis)
        stream.writeLong(plan.deadlineElapsedMillis)
        stream.writeInt(plan.controls.size)
        plan.controls.forEach { control ->
          val frame = EphemeralCapabilityControlCodec.encode(control)
          try {
            EphemeralMessageFrameCodec.writeBytes(
              stream,
              frame,
              1,
              4096,
            )
          } finally {
            frame.fill(0)
          }
          // Written as a 0 or 1 byte, which `read` checks against 0..1.
          stream.writeBoolean(control.binding.recipient.deviceId in plan.acknowledged)
        }
        stream.writeBoolean(plan.prepared)
      }
      // Fails before anything reaches the backend if the plan would exceed the read limit.
      output.toByteArray().also { require(it.size <= MAX_PLAN_BYTES) }
    } catch (failure: Throwable) {
      output.wipe()
      throw failure
    }
    output.wipe()
    try {
      // The encoded copy is zeroed after `put`, even if `put` throws.
      backend.put(NS, messageId, encoded)
    } finally {
      encoded.fill(0)
    }
  }

  /**
   * `acknowledged` holds recipient device ids and `ownerScope` the writing instance's random
   * scope.
   */
  private class Plan(
    val controls: List<EphemeralCapabilityControl>,
    val acknowledged: Set<Int>,
    val prepared: Boolean,
    val ownerScope: ByteArray,
    val issuedElapsedMillis: Long,
    val deadlineElapsedMillis: Long,
  )

  private companion object {
    const val NS = "content.ephemeral_capabilities.v1"
    /**
     * The limit `read` and `write` share, 1 MiB.
     */
    const val MAX_PLAN_BYTES = 1_048_576

    fun relativeMonotonicClock(): () -> Long {
      val origin = System.nanoTime()
      // Converts nanoseconds to whole milliseconds since `origin`, so it starts at 0 and never
      // goes negative.
      return { (System.nanoTime() - origin) / 1_000_000L }
    }
  }
}
