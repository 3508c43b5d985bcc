/*
 * The three sections of the home screen: chats, contacts and calls.
 */
package com.taltavex.feature.home

enum class HomeSection {
    CHATS, CONTACTS, CALLS
}
