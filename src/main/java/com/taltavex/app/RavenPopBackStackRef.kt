/*
 * Pops the held controller's back stack once per call, ignoring whether a destination was actually
 * popped.
 */
package com.taltavex.app

import androidx.navigation.NavHostController

internal class RavenPopBackStackRef(private val controller: NavHostController) {
  operator fun invoke() {
    controller.popBackStack()
  }
}
