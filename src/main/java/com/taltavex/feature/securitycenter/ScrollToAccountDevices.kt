package com.taltavex.feature.securitycenter

import androidx.compose.foundation.lazy.LazyListState

/**
 * Index 8 is zero-based, the ninth item. This suspends until the animation ends.
 */
internal suspend fun scrollToItemEight(listState: LazyListState) {
    listState.animateScrollToItem(8)
}
