/*
 * Immutable animal record whose img and name the adapters display.
 */
package com.valrobex.gouyu.bean

data class AnimalBean(
    val name: String,
    val url: String,
    val img: Int,
    val id: Int
)
