package com.renlalio.baselibrary.utils.maputils

object MapUtils {
    /**
     * The map's values sorted by value and joined with nothing between them: the signed part of
     * a form.
     */
    fun sortMapByValue(map: Map<String, String>): String = map.values.sorted().joinToString("")
}
