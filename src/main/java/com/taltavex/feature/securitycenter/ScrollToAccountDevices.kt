/*
 * Animates the list to the account devices item, suspending until the scroll finishes.
 */
package com.taltavex.feature.securitycenter

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToAccountDevices(listState: LazyListState) {
    listState.animateScrollToItem(ACCOUNT_DEVICES_ITEM_INDEX)
}
