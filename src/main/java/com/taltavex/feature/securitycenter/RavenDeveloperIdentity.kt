/*
 * Constant developer details: role text, a website label with its address, and an Instagram
 * profile link.
 */
package com.taltavex.feature.securitycenter

object RavenDeveloperIdentity {
    const val ROLE_TEXT: String = "Founder & Product Developer"
    const val WEBSITE_LABEL: String = "developer.example"
    const val WEBSITE_URI: String = "https://developer.example/"
    const val INSTAGRAM_URI: String =
        "https://www.instagram.com/example.developer"
}
