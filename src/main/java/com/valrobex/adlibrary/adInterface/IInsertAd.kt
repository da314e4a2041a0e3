/*
 * Slot type for an interstitial ad that needs no container.
 */
package com.valrobex.adlibrary.adInterface

interface IInsertAd {
    fun showInsertAd()
}
