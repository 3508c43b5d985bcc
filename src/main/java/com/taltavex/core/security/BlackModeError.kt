/*
 * Names the step that failed: reading the stored setting, saving it, or clearing notifications.
 */
package com.taltavex.core.security

enum class BlackModeError {
    READ,
    SAVE,
    NOTIFICATIONS
}
