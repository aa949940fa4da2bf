/*
 * Defines three fixed brand variant values, in declaration order PRIMARY, FAMILY and PREMIUM.
 */
package com.almemex.app.ui

enum class BrandVariant {
    PRIMARY,
    FAMILY,
    PREMIUM
}
