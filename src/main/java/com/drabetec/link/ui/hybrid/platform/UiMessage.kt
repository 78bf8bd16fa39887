/*
 * Ties each user-facing message to the key of its localized text.
 */
package com.drabetec.link.ui.hybrid.platform

enum class UiMessage(val id: String) {
    unauthorised("common.unable.to.validate.username.password")
}
