/*
 * Thrown when the media cache fence cannot grant a file, entry slot or pin.
 */
package com.taltavex.core.messaging

class MediaCacheBusyException : IllegalStateException("MEDIA_CACHE_BUSY")
