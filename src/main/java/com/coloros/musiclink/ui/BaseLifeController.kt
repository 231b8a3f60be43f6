/*
 * Observer contract whose onDestroy is invoked when the observed lifecycle reaches ON_DESTROY.
 */
package com.coloros.musiclink.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

interface BaseLifeController : LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy()
}
