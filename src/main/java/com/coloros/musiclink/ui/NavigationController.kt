/*
 * Drives a bottom navigation bar, found in an activity by viewId, and ties it to a Lifecycle so
 * running animations stop on destroy. bindActivity looks the bar up once, inflates its menu, wraps
 * it in a BottomMarginDecorator and then posts a show animation. detachFromActivity clears the
 * item listener and posts a hide. Show and hide are AnimatorSets that are built lazily and then
 * reused. Each one fades alpha while driving the decorator's bottom margin, and a listener
 * switches the bar between VISIBLE and GONE at their edges.
 */
package com.coloros.musiclink.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.view.MenuItem
import android.view.View
import android.view.animation.PathInterpolator
import androidx.lifecycle.Lifecycle
import com.coloros.musiclink.MusicLinkApplication
import com.coloros.musiclink.R
import com.coloros.musiclink.ui.widget.BottomMarginDecorator
import com.coui.appcompat.bottomnavigation.COUINavigationView
import com.google.android.material.navigation.NavigationBarView
import app.permission.Logger
import app.permission.OsUtils

/**
 * viewId is the id of the COUINavigationView that is looked up in whichever activity gets bound.
 */
class NavigationController(lifecycle: Lifecycle, val viewId: Int) : BaseLifeController {

    /**
     * Null until the first bind finds the view, and set back to null by onDestroy, so every use
     * goes through a null check.
     */
    private var navigationView: COUINavigationView? = null
    private var marginDecorator: BottomMarginDecorator? = null

    /**
     * Built on first use by runVisibilityAnimation and then reused; it stays null while the view
     * or decorator is missing, so a later call tries again.
     */
    private var showAnimator: AnimatorSet? = null
    private var hideAnimator: AnimatorSet? = null

    /**
     * Holds only the delete item, keyed by its id; it stays null when the inflated menu has no
     * items.
     */
    private var menuItems: HashMap<Int, MenuItem>? = null

    companion object {
        /**
         * Enabled icons get alpha 255. Disabled icons get 255 * 0.3f = 76.5, which toInt truncates
         * to 76. A null item or icon is skipped.
         */
        fun setItemEnabled(item: MenuItem?, isEnable: Boolean) {
            item?.also {
                it.isEnabled = isEnable
                it.icon?.alpha = (if (isEnable) {
                    255 * 1.0f
                } else {
                    255 * 0.3f
                }).toInt()
            }
        }

        /**
         * Sits in the companion but reads and writes the given controller's private animator and
         * view fields.
         */
        fun runVisibilityAnimation(show: Boolean, controller: NavigationController) {
            if (show) {
                if (controller.showAnimator == null) {
                    controller.showAnimator = controller.createAnimator(true)
                }
                // A running hide is cancelled first: its end, which cancel also fires, sets GONE.
                // Then the bar is made visible before starting so the fade-in can be seen.
                controller.hideAnimator?.cancel()
                controller.navigationView?.visibility = View.VISIBLE
                controller.showAnimator?.start()
            } else {
                if (controller.hideAnimator == null) {
                    controller.hideAnimator = controller.createAnimator(false)
                }
                // If the view was never attached, createAnimator returned null and nothing starts.
                controller.hideAnimator?.start()
            }
        }
    }

    init {
        // Registering here makes onDestroy run when the passed lifecycle is destroyed.
        lifecycle.addObserver(this)
    }

    /**
     * Returns null until both the view and its decorator exist. Show lasts 300 ms, with alpha
     * going 0→1 and margin going -yOffset→0. With a 40 px offset, the bar rises from 40 px below
     * its rest position while it fades in. Hide reverses this over 230 ms on a different curve.
     */
    private fun createAnimator(show: Boolean): AnimatorSet? {
        val view = navigationView
        val decorator = marginDecorator
        if (view == null || decorator == null) {
            return null
        }
        val context = MusicLinkApplication.getContext()
        val yOffset = context.resources.getDimensionPixelSize(R.dimen.tool_navigation_translation)

        val interpolator: PathInterpolator
        val duration: Long
        val alphaValues: Pair<Float, Float>
        val marginValues: Pair<Int, Int>
        if (show) {
            interpolator = PathInterpolator(0.17f, 0.17f, 0.67f, 1.0f)
            duration = 300L
            alphaValues = Pair(0.0f, 1.0f)
            marginValues = Pair(-yOffset, 0)
        } else {
            interpolator = PathInterpolator(0.33f, 0.0f, 0.83f, 0.83f)
            duration = 230L
            alphaValues = Pair(1.0f, 0.0f)
            marginValues = Pair(0, -yOffset)
        }
        val alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", alphaValues.first, alphaValues.second)
        alphaAnimator.interpolator = interpolator
        alphaAnimator.duration = duration
        // ObjectAnimator finds setBottomMargin and getBottomMargin on the decorator by this
        // property name, so the name has to match those methods.
        val marginAnimator = ObjectAnimator.ofInt(marginDecorator, "bottomMargin", marginValues.first, marginValues.second)
        marginAnimator.interpolator = interpolator
        marginAnimator.duration = duration
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(marginAnimator, alphaAnimator)
        // The listener makes the bar visible when a show starts and sets it GONE when a hide ends.
        animatorSet.addListener(AnimationVisibilityListener(show, this))
        return animatorSet
    }

    /**
     * Does nothing if no view was ever found; the hide goes through postVisibilityAnimation so
     * that it runs on the UI thread.
     */
    fun detachFromActivity(activity: Activity) {
        navigationView?.also {
            it.setOnItemSelectedListener(null)
            postVisibilityAnimation(activity, false)
        }
    }

    /**
     * Only the first call that finds a view does the lookup, menu inflation and decorator setup.
     * If findViewById returns null, navigationView stays null and the next call tries again.
     */
    private fun attachToActivity(activity: Activity, listener: NavigationBarView.OnItemSelectedListener?) {
        if (navigationView == null) {
            val navView = activity.findViewById<COUINavigationView>(viewId)
            navView?.also {
                it.inflateMenu(R.menu.navigation_tool_remove)
                if (it.menu.size() > 0) {
                    val deleteItem = it.menu.findItem(R.id.navigation_delete)
                    // The menu size is only the initial capacity; a single entry is stored.
                    val items = HashMap<Int, MenuItem>(it.menu.size())
                    items[R.id.navigation_delete] = deleteItem
                    menuItems = items
                }
                it.setOnItemSelectedListener(listener)
                // The decorator holds the bar so that the margin animator can move it.
                val decorator = BottomMarginDecorator()
                decorator.addView(it)
                marginDecorator = decorator
            }
            navigationView = navView
        } else {
            navigationView?.setOnItemSelectedListener(
                    if (activity is NavigationBarView.OnItemSelectedListener) activity else null)
        }
    }

    private fun postVisibilityAnimation(activity: Activity?, show: Boolean) {
        if (activity == null) {
            return
        }
        // runOnUiThread runs the block at once when already on the UI thread, and otherwise posts
        // it, because animators and view changes belong on that thread.
        activity.runOnUiThread {
            runVisibilityAnimation(show, this@NavigationController)
        }
    }

    /**
     * Does nothing until a non-empty menu has been inflated.
     */
    fun setNavigateItemEnabled(isEnable: Boolean) {
        Logger.log("NavigationController", "setNavigateItemEnable isEnable = $isEnable")
        menuItems?.apply {
            for (key in keys) {
                setItemEnabled(get(key), isEnable)
            }
        }
    }

    fun bindActivity(activity: Activity, listener: NavigationBarView.OnItemSelectedListener?) {
        // Attaching has to come first, so that the show animator can be built from the view and
        // decorator it finds.
        attachToActivity(activity, listener)
        postVisibilityAnimation(activity, true)
        if (activity is BaseActivity) {
            applyBottomPadding(activity.mNavPadding)
        }
    }

    private fun applyBottomPadding(bottomPadding: Int) {
        // Padding changes only when OsUtils.isAfterAndroid14() is true; left, top and right
        // padding are kept.
        if (OsUtils.isAfterAndroid14()) {
            navigationView?.also {
                it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, bottomPadding)
            }
        }
    }

    /**
     * Running animators are cancelled before the view is cleared, so that a cancelled hide's end
     * callback can still set the bar GONE.
     */
    override fun onDestroy() {
        showAnimator?.apply {
            if (isRunning) {
                cancel()
            }
        }
        hideAnimator?.apply {
            if (isRunning) {
                cancel()
            }
        }
        navigationView = null
    }

    /**
     * Keeps the controller, so each callback reads navigationView as it is at that moment rather
     * than when the animator was built.
     */
    private class AnimationVisibilityListener(private val show: Boolean, private val controller: NavigationController) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            if (!show) {
                controller.navigationView?.visibility = View.GONE
            }
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
            if (show) {
                controller.navigationView?.visibility = View.VISIBLE
            }
        }
    }
}
