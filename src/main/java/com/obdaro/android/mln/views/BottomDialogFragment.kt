/*
 * Hosts any content fragment inside a bottom-sheet dialog with one confirm button. The Builder
 * packs the content class name, an optional nested argument bundle and a container height into the
 * fragment arguments. onViewCreated sizes the container from that height, and onActivityCreated
 * instantiates the content class into it. A confirm click passes the current content fragment to
 * the parent fragment, or else the activity, whichever implements OnConfirmListener.
 */
package com.obdaro.android.mln.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatDialogFragment
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.obdaro.android.mln.R
import com.ixrotor.android.mln.views.bottomsheet.SizeableBottomSheetDialog

class BottomDialogFragment : AppCompatDialogFragment(), View.OnClickListener {

  interface OnConfirmListener {
    fun onDialogConfirmed(contentFragment: Fragment)
  }

  data class Builder(val contentFragment: Class<out Fragment>,
                     var contentArgs: Bundle? = null,
                     val dialogHeight: Int = ViewGroup.LayoutParams.WRAP_CONTENT) {

    /**
     * Reuses the bundle already set or starts a new one, so repeated calls add to the same
     * arguments; the block runs with the bundle as receiver.
     */
    inline fun contentArgs(config: Bundle.() -> Unit): Builder {
      val bundle = contentArgs ?: Bundle()
      bundle.config()
      contentArgs = bundle
      return this
    }

    fun build(): BottomDialogFragment {
      val f = BottomDialogFragment()
      val args = Bundle()
      args.putString(ARGS_CONTENT_FRAGMENT_NAME, contentFragment.name)
      // The nested bundle is stored only when set, so the content fragment otherwise gets null
      // arguments.
      if (null != contentArgs) args.putParcelable(ARGS_CONTENT_ARGS, contentArgs)
      args.putInt(ARGS_DIALOG_HEIGHT, dialogHeight)
      f.arguments = args
      return f
    }
  }

  private lateinit var confirmButton: Button
  private var onConfirmListener: OnConfirmListener? = null

  val requester: Any
    get() {
      val parent = parentFragment
      // Prefers the parent fragment, which is non-null only when the dialog was added through a
      // fragment's child manager.
      return parent ?: activity
    }

  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val themedContext = ContextThemeWrapper(inflater!!.context, R.style.AppTheme)
    return LayoutInflater.from(themedContext).inflate(R.layout.fragment_bottom_dialog, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Uses the same order as requester; if neither host implements the interface the listener
    // stays null, and confirming just dismisses.
    onConfirmListener = parentFragment as? OnConfirmListener ?: activity as? OnConfirmListener
    val content = getContentFragment(context, arguments)
    childFragmentManager.beginTransaction()
      .replace(R.id.container, content)
      .commit()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val dialogHeight = getHeightArg(arguments)
    val container = view.findViewById<View>(R.id.container)
    if (null == container)
      throw IllegalStateException("Unable to find view with id ${view.resources.getResourceEntryName(R.id.container)} and type ${View::class.java.simpleName}")

    // With the default, the container's height becomes WRAP_CONTENT; if it has no params yet, it
    // gets new ones with MATCH_PARENT width.
    val layoutParams = container.layoutParams?.apply { height = dialogHeight }
      ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight)
    container.layoutParams = layoutParams

    var button = view.findViewById<View>(R.id.ok_button) as? Button
    if (null == button)
      throw IllegalStateException("Unable to find view with id ${view.resources.getResourceEntryName(R.id.ok_button)} and type ${Button::class.java.simpleName}")

    button.setOnClickListener(this)
    confirmButton = button
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    return SizeableBottomSheetDialog(activity!!, theme)
  }

  override fun onClick(v: View?) {
    if (v == confirmButton) {
      val contentFragment = childFragmentManager.findFragmentById(R.id.container)
      onConfirmListener?.onDialogConfirmed(contentFragment)
    }
    // Every click routed here dismisses the dialog, whether or not it was the confirm button.
    dismiss()
  }

  companion object {

    private val ARGS_CONTENT_FRAGMENT_NAME = "ARGS_CONTENT_FRAGMENT"
    private val ARGS_CONTENT_ARGS = "ARGS_CONTENT_ARGS"
    private val ARGS_DIALOG_HEIGHT = "ARGS_DIALOG_HEIGHT"

    /**
     * Falls back to WRAP_CONTENT only when the arguments are null; build always writes the height
     * key.
     */
    private fun getHeightArg(args: Bundle?): Int =
          args?.getInt(ARGS_DIALOG_HEIGHT) ?: ViewGroup.LayoutParams.WRAP_CONTENT

    private fun getContentFragment(context: Context, args: Bundle?): Fragment {
      args
        ?.getString(ARGS_CONTENT_FRAGMENT_NAME)
        ?.let {
          val contentArgs = args.getParcelable<Bundle>(ARGS_CONTENT_ARGS)
          // Creates the fragment from its class name with the nested bundle; null arguments or a
          // missing name reach the exception below.
          return Fragment.instantiate(context, it, contentArgs)
        }
        ?: throw IllegalStateException("Unable to show bottom dialog fragment without a content fragment argument")
    }
  }
}
