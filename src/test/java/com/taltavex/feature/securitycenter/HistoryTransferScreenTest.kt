/*
 * Renders HistoryTransferScreen with one saved archive and checks two things: the import button
 * starts disabled, and the archive's open and export controls pass the archive id, not its title,
 * to their callbacks. The callbacks only append what they receive to lists, so the assertions at
 * the end see exactly which ids reached the host and how many times.
 */
package com.taltavex.feature.securitycenter

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HistoryTransferScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun savedArchiveOpensOrExportsByItsId() {
        val opened = mutableListOf<String>()
        val exported = mutableListOf<String>()
        compose.setContent {
            HistoryTransferScreen(
                state = HistoryTransferUiState(available = true, archives = listOf(HistoryArchiveUi("a1", "May archive"))),
                onPrepareExport = {}, onSaveExport = {}, onPickImport = {}, onImportKeyChanged = {},
                onImport = {}, onClearTransfer = {},
                onOpenArchive = { opened += it }, onExportArchive = { exported += it },
                onBack = {},
            )
        }
        compose.onNodeWithText("TRANSFER HISTORY").assertExists()
        // Import needs both a file and a key.
        compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("history-import"))
        compose.onNodeWithTag("history-import").assertIsNotEnabled()
        // The archive row is scrolled into view by its tag before the test reads its title and
        // clicks its buttons.
        compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("history-open-a1"))
        compose.onNodeWithText("May archive").assertExists()
        compose.onNodeWithTag("history-open-a1").performClick()
        compose.onNodeWithTag("history-export-a1").performClick()
        // Each list is compared with listOf("a1"), so a second call, a missed call, or the title
        // "May archive" passed in place of the id fails the test.
        assertEquals(listOf("a1"), opened)
        assertEquals(listOf("a1"), exported)
    }
}
