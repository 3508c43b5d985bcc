package com.taltavex.feature.chat

/** The peer a chat's media composer sends to. */
class Contact(val accountId: String)
