/** Stand-in for the GDT ad SDK, which can't be had here. */
package com.qq.e.ads.cfg

enum class DownAPPConfirmPolicy { Default }
