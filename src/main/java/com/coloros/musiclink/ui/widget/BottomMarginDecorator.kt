/*
 * Exposes a single int property, the bottom margin, that an ObjectAnimator can drive across every
 * view added here. The getter reads the first live view's margin, and the setter writes to each
 * live view. Views are held weakly, so the decorator does not keep them alive.
 */
package com.coloros.musiclink.ui.widget

import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import java.lang.ref.WeakReference

class BottomMarginDecorator() {

    private var marginViews: MutableList<WeakReference<View>>? = null

    /**
     * Returns this decorator so calls can be chained; the list is created on the first add.
     */
    fun addView(view: View) = apply {
        if (marginViews == null) {
            marginViews = arrayListOf()
        }
        marginViews!!.add(WeakReference(view))
    }

    /**
     * Gives 0 for views whose layout params carry no margins.
     */
    private fun getViewBottomMargin(view: View): Int {
        val params = view.layoutParams
        return if (params != null && params is ViewGroup.MarginLayoutParams) {
            params.bottomMargin
        } else 0
    }

    private fun setViewBottomMargin(view: View, bottomMargin: Int) {
        val params = view.layoutParams
        if (params != null && params is ViewGroup.MarginLayoutParams) {
            params.bottomMargin = bottomMargin
            // Reassigning the params makes the view lay out again with the new margin.
            view.layoutParams = params
        }
    }

    @Keep
    fun getBottomMargin(): Int {
        if (marginViews != null && !marginViews.isNullOrEmpty()) {
            marginViews?.forEach { ref ->
                ref.get()?.let {
                    // The first live reference wins and cleared ones are skipped; with none left,
                    // the result is 0.
                    return getViewBottomMargin(it)
                }
            }
        }
        return 0
    }

    @Keep
    fun getPropertyName(): String {
        return "bottomMargin"
    }

    @Keep
    fun setBottomMargin(bottomMargin: Int) {
        if (marginViews != null && !marginViews.isNullOrEmpty()) {
            marginViews?.forEach { ref ->
                ref.get()?.let {
                    setViewBottomMargin(it, bottomMargin)
                }
            }
        }
    }
}
