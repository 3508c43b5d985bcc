package com.taltavex.core.calls

internal enum class ConferenceRoomRole { HOST, MEMBER }
