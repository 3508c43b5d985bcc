/*
 * Holds the fixed alias of the version-one device binding key.
 */
package com.taltavex.core.identity

object RavenDeviceKeyAliases {
    val DeviceBindingV1 = HardwareKeyAlias("raven.device.binding.v1")
}
