package com.taltavex.core.calls

private class ConferenceControlServiceSnapshotThenByDevice(private val thenBy: Comparator<ConferenceRoomMember>) :
  Comparator<ConferenceRoomMember> {
  /**
   * Device id breaks ties only when the wrapped comparator returns zero.
   */
  override fun compare(
    a: ConferenceRoomMember,
    b: ConferenceRoomMember,
  ): Int = thenBy.compare(a, b).takeIf { it != 0 } ?: compareValues(a.address.deviceId, b.address.deviceId)
}
