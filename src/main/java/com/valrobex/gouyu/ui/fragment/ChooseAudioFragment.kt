/*
 * Base fragment holding a host-set handler for a chosen clip.
 */
package com.valrobex.gouyu.ui.fragment

import androidx.fragment.app.Fragment
import com.valrobex.gouyu.bean.AnimalBean

open class ChooseAudioFragment : Fragment() {
    var chooseAudioAction: ((AnimalBean, Int) -> Unit)? = null
}
