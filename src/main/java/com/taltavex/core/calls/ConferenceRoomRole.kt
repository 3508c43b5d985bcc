/*
 * Names the two roles a device can hold in a conference room.
 */
package com.taltavex.core.calls

enum class ConferenceRoomRole { HOST, MEMBER }
