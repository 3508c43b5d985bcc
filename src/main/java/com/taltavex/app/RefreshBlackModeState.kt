package com.taltavex.app

/**
 * Extension on RavenApplication that only calls refresh on the application's blackMode object.
 */
internal fun RavenApplication.refreshBlackModeState() {
    blackMode.refresh()
}
