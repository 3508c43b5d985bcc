/*
 * An owner and a revision that only this module can construct.
 */
package com.taltavex.core.calls

class ConferenceOperation internal constructor(
    internal val owner: Any,
    internal val revision: Long,
)
