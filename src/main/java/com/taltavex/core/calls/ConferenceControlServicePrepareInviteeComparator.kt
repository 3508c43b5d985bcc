package com.taltavex.core.calls

/**
 * Function-value wrapper; the address order comes entirely from compareConferenceAddresses.
 */
private object ConferenceControlServicePrepareInviteeComparator : (
  com.taltavex.core.protocol.MessagingDeviceAddress,
  com.taltavex.core.protocol.MessagingDeviceAddress,
) -> Int {
  override fun invoke(
    left: com.taltavex.core.protocol.MessagingDeviceAddress,
    right: com.taltavex.core.protocol.MessagingDeviceAddress,
  ): Int =
    compareConferenceAddresses(left, right)
}
