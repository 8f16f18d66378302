package com.alsarex.skyso.utils

import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.LinkedHashSet

object SingleInstanceActivity : DefaultLifecycleObserver {

    // Activity classes that currently have a live instance
    private val active = LinkedHashSet<Class<*>>()

    // Finishes the activity if another instance of its class is already alive
    fun register(activity: ComponentActivity): SingleInstanceActivity? =
        if (active.add(activity.javaClass)){
            // Only the first instance of a class gets the observer, so its onDestroy alone frees
            // the class. Finished duplicates never touch the set.
            activity.lifecycle.addObserver(this)
            this
        }else{
            activity.finish()
            null
        }

    override fun onDestroy(owner: LifecycleOwner) {
        if (!active.remove(owner.javaClass)) throw IllegalStateException("Double destroy?")
    }

}
