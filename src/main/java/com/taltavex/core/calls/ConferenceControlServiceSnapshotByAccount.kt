package com.taltavex.core.calls

private object ConferenceControlServiceSnapshotByAccount : Comparator<ConferenceRoomMember> {
  /**
   * Orders by account id alone, so members of one account compare equal.
   */
  override fun compare(a: ConferenceRoomMember, b: ConferenceRoomMember): Int = compareValues(a.address.accountId, b.address.accountId)
}
