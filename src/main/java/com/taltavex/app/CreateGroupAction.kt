/*
 * Creates a group from the trimmed draft title, then closes the creation UI and passes the
 * runtime's returned string to onGroupCreated.
 */
package com.taltavex.app

import androidx.compose.runtime.MutableState

internal suspend fun createGroupAction(
    runtime: RavenRuntime,
    onCreateClosed: () -> Unit,
    onGroupCreated: (String) -> Unit,
    createTitle: MutableState<String>,
) {
    val conv = runtime.createGroup(createTitle.value.trim())
    // If createGroup throws, neither callback runs.
    onCreateClosed()
    onGroupCreated(conv)
}
