package com.taltavex.app

internal class PushRuntimeUnavailable :
    IllegalStateException("Background runtime unavailable")
