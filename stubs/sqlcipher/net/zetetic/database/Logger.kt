/*
 * Stand-in for sqlcipher-android's net.zetetic.database.Logger and NoopTarget, whose library cannot
 * load on this JVM (see SQLiteDatabase.kt beside it). The stand-in database writes no log of its
 * own, so the target is only kept.
 */
package net.zetetic.database

object Logger {
    @Volatile
    private var target: NoopTarget? = null

    @JvmStatic
    fun setTarget(target: NoopTarget) {
        this.target = target
    }
}

/** The target that drops every log line. */
class NoopTarget
