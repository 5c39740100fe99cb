/*
 * Wraps a plain function as a LiveData observer that passes each change to that function. Two such
 * observers around the same function compare equal and hash alike.
 */
package com.teltania.android.app_core.site.activity

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?>,
    FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(t: Any?) {
        function(t)
    }

    override fun equals(o: Any?): Boolean {
        // Equality requires the other object to be both an Observer and a FunctionAdapter.
        return if (o is Observer<*> && o is FunctionAdapter) {
            getFunctionDelegate() == (o as FunctionAdapter).getFunctionDelegate()
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
