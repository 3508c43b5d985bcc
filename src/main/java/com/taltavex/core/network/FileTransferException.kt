/*
 * An exception whose message is its code string, also exposed as code.
 */
package com.taltavex.core.network

class FileTransferException(val code: String) : Exception(code)
