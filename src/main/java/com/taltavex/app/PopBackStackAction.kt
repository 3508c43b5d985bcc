/*
 * Builds a back action that pops the navigation stack when invoked.
 */
package com.taltavex.app

internal fun popBackStackAction(nav: androidx.navigation.NavHostController): () -> Unit = { nav.popBackStack() }
