package com.taltavex.app

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * A second installation of the app in the test's process, for the other side of a job: its own
 * files, database, wrapped key and preferences under [name], so a runtime built on it is another
 * account's device on the same backend stand-in.
 */
internal class OtherInstall(base: Context, private val name: String) : ContextWrapper(base) {
    private val root = File(base.dataDir, "other-install-$name")

    private fun folder(child: String) = File(root, child).apply { mkdirs() }

    override fun getApplicationContext(): Context = this
    override fun getDataDir(): File = root
    override fun getFilesDir(): File = folder("files")
    override fun getCacheDir(): File = folder("cache")
    override fun getNoBackupFilesDir(): File = folder("no_backup")
    override fun getDatabasePath(name: String): File = File(folder("databases"), name)
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("other-install-${this.name}-$name", mode)

    /**
     * The process's one call platform (its foreground service and media priority) belongs to the app under
     * test, so this installation may not use the microphone and its conferences start no platform of their own.
     */
    override fun checkPermission(permission: String, pid: Int, uid: Int): Int =
        if (permission == Manifest.permission.RECORD_AUDIO) PackageManager.PERMISSION_DENIED else super.checkPermission(permission, pid, uid)
}

/**
 * Another person's app: registered as [username] through its own runtime, as its activation does,
 * then reopened on the new session (which publishes its key bundle). The caller closes it.
 */
internal fun otherPerson(username: String, displayName: String): RavenRuntime = runBlocking {
    val install = OtherInstall(ApplicationProvider.getApplicationContext(), username)
    RavenRuntime.create(install).use { check(it.registerAccount(username, displayName) == null) }
    RavenRuntime.create(install)
}
