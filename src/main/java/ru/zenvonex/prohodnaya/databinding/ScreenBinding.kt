/*
 * Wraps the inflated screen layout, whose root must be a FrameLayout, and looks up its four child
 * views once when the binding is built.
 */
package ru.zenvonex.prohodnaya.databinding

import android.view.LayoutInflater
import android.view.SurfaceView
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import ru.zenvonex.prohodnaya.R

// привязка разметки screen, как её строит view binding
class ScreenBinding private constructor(val root: FrameLayout) {
    /**
     * requireViewById throws if an id is missing, so a renamed view fails as soon as inflate runs
     * rather than at first use.
     */
    val web: WebView = root.requireViewById(R.id.web)
    val settingsBtn: Button = root.requireViewById(R.id.settings_btn)
    val viewfinderBox: FrameLayout = root.requireViewById(R.id.viewfinder_box)
    val viewfinder: SurfaceView = root.requireViewById(R.id.viewfinder)

    companion object {
        fun inflate(inflater: LayoutInflater) = ScreenBinding(inflater.inflate(R.layout.screen, null) as FrameLayout)
    }
}
