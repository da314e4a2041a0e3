/*
 * Names the two animal collections, each with its screen title.
 */
package com.valrobex.gouyu.ui.fragment

enum class Animal (val title: String){
    cat("猫语合集"), dog("狗语合集")
}
