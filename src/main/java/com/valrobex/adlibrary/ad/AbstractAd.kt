package com.valrobex.adlibrary.ad

import android.app.Activity

/**
 * Common type of the ad sources, so AdController can hold either one and tell them apart.
 */
abstract class AbstractAd(activity: Activity)
