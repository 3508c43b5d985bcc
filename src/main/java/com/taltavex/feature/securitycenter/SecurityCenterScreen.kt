package com.taltavex.feature.securitycenter

private const val ACCOUNT_DEVICES_ITEM_INDEX = 8
