/*
 * Adapts a Kotlin lambda to View.OnLongClickListener and returns the lambda's consumed flag
 * unchanged.
 */
package pl.zallatia.camera.ui

import android.view.View

class LongClickListenerWrapper(private val function: (view: View) -> Boolean) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        return function(v)
    }
}
