// Stand-in for androidx data binding (no served runtime or compiler): the app's binding classes are written by hand.
package androidx.databinding

import android.view.View
import androidx.lifecycle.LifecycleOwner

abstract class ViewDataBinding(val root: View) {
    var lifecycleOwner: LifecycleOwner? = null
}

/**
 * bind loads the class the tag names, not the library's generated binding mapper.
 */
object DataBindingUtil {
    /** The layout's root tag names its binding class, which is built on the root view. */
    @Suppress("UNCHECKED_CAST")
    fun <T : ViewDataBinding> bind(root: View): T? =
        Class.forName(root.tag as String).getConstructor(View::class.java).newInstance(root) as T
}
