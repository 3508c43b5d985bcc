/*
 * Holds screen-scoped state. The lease and the pending flag are Compose state that trigger
 * recomposition, while the answered and declined nonces are plain fields.
 */
package com.taltavex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

internal class IncomingCallScreenState : ViewModel() {
    var surface by mutableStateOf<IncomingCallSurfaceLease?>(null)
    var answerPending by mutableStateOf(false)
    var answeredNonce: String? = null
    var declinedNonce: String? = null
}
