/*
 * Sets a fixed order for subclasses: onAttach stores the context, onCreateView inflates the layout
 * id the subclass returns, and onViewCreated hands that view to onCreateViewAfterViewStubInflated.
 * baseContext throws until the fragment has been attached. baseActivity throws
 * IllegalStateException when no activity is attached.
 */
package e0

import ak.im.utils.Log
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/** The base of the app's fragments: inflates the layout the subclass names, then hands it the view. */
abstract class ViewStubFragment : Fragment() {
    protected val TAG: String = javaClass.simpleName
    protected lateinit var mContext: Context
    protected val baseContext: Context
        get() = mContext
    protected val baseActivity: FragmentActivity
        get() = requireActivity()

    abstract fun getViewStubLayoutResource(): Int

    abstract fun onCreateViewAfterViewStubInflated(view: View?)

    /** Called when the view is made with no activity to work in. */
    protected open fun onNoActivity() {
        Log.w(TAG, "no activity")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(getViewStubLayoutResource(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        onCreateViewAfterViewStubInflated(view)
    }
}
