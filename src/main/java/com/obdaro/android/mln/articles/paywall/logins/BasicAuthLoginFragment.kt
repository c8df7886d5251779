/*
 * Shows a username and password form, sends the credentials to the hosting activity's basic
 * authentication service, and hands the result or error back to that activity. newInstance stores
 * the short-mode flag that onCreate reads. onCreateView binds views and listeners, and
 * onActivityCreated applies the paywall text settings and tells the host about the action bar.
 * Each edit re-checks whether login is allowed, and a login request runs authorize on an IO thread
 * while setAuthMode locks the form until the single result returns on the main thread.
 */
package com.obdaro.android.mln.articles.paywall.logins

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.paywall.AssistTextUtil
import com.obdaro.android.mln.articles.paywall.config.LoginResources
import com.obdaro.android.mln.articles.paywall.config.PaywallResources
import com.obdaro.mlndata.utils.RxDataUtils
import com.obdaro.paywall.auth.BasicAuthenticationService

import kotlin.jvm.JvmStatic

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Finds a child view of the given type, failing if it is missing or of another type.
 */
private inline fun <reified T : View> View.findViewOrThrow(id: Int): T {
    // A missing view and a view of another type both become null through the safe cast, so either
    // case ends in the exception.
    val found: View? = findViewById(id)
    return found as? T ?: throw IllegalStateException(
            "Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}")
}

/**
 * Paywall implementation for simple username and password logins.
 *
 * Hosting activity must implement fragment's Host interface.  Host must
 * pass in true for isShortMode if this fragment is occupying an
 * isolated screen (e.g. shown modally over an article) and pass in
 * false if this fragment is occupying the full screen (e.g. shown
 * first on the main navigation flow).  Short mode will handle
 * displaying an action bar title/logo and/or friendly back button,
 * upon load.
 *
 * @see Host
 */
class BasicAuthLoginFragment : Fragment(), TextWatcher, TextView.OnEditorActionListener, AssistTextUtil.PaywallAssistListener {
    /**
     * When false, onCreateView shows the icon and title, and the value is passed on to the host's
     * setActionBarVisible.
     */
    private var isShortMode: Boolean = false

    /**
     * This stays null when the settings lookup yields no value, and configureLoginText then leaves
     * the inflated hints, button text and assist view untouched.
     */
    private var loginResources: LoginResources? = null
    private var paywallResources: PaywallResources? = null
    /**
     * This is resolved from the current activity on every access, so it also throws while
     * detached, because a null activity is not a Host.
     */
    private val paywallHost: Host
        get() {
            val act = activity
            if (act is Host) {
                return act
            } else {
                throw IllegalStateException(
                        "Unable to get paywall host : $activity is not ${Host::class.java.simpleName}")
            }
        }

    /**
     * This is true between a login request and its result, and while it is true the login button
     * is always disabled.
     */
    private var isAuthorizing: Boolean = false
    /**
     * This holds the in-flight authorization. It is replaced on each request and unsubscribed in
     * onDestroy.
     */
    private var authSub: Subscription? = null

    private lateinit var appIconView: ImageView
    private lateinit var appTitleView: TextView
    private lateinit var usernameView: EditText
    private lateinit var passwordView: EditText
    private lateinit var loginButton: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var assistTextView: TextView

    /**
     * The element fulfilled by the hosting Activity.  It is not valid
     * to use this element without defining it.
     */
    interface Host : PaywallHost {
        /**
         * Enable or disable showing the action bar title/logo and/or back button
         *
         * @param isVisible wether the action bar should be visible.
         */
        fun setActionBarVisible(isVisible: Boolean)

        /**
         * requestLogin reads this directly from the activity at request time.
         */
        val basicAuthService: BasicAuthenticationService
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This requires arguments, as set by newInstance, or it throws. A missing key reads as
        // false.
        isShortMode = arguments!!.getBoolean(ARGS_SHORT_MODE)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater!!.inflate(R.layout.fragment_basic_auth_login, container, false)

        appIconView = v.findViewOrThrow(R.id.appIcon)
        appTitleView = v.findViewOrThrow(R.id.appTitle)
        appTitleView.text = "KEXM"

        // In short mode the icon and title keep the visibility they were inflated with.
        if (!isShortMode) {
            appIconView.visibility = View.VISIBLE
            appTitleView.visibility = View.VISIBLE
        }

        usernameView = v.findViewOrThrow(R.id.paywallUsername)
        // Both fields share this fragment as watcher and editor listener, so edits or actions in
        // either field run the same logic.
        usernameView.addTextChangedListener(this)
        usernameView.setOnEditorActionListener(this)

        passwordView = v.findViewOrThrow(R.id.paywallPassword)
        passwordView.addTextChangedListener(this)
        passwordView.setOnEditorActionListener(this)

        loginButton = v.findViewOrThrow(R.id.loginButton)
        loginButton.setOnClickListener { requestLogin() }
        loginButton.setBackgroundColor(MobileLocalNews.getAppThemeTinter().color)

        assistTextView = v.findViewOrThrow(R.id.assistText)

        progressBar = v.findViewOrThrow(R.id.progressBar)

        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        paywallResources = MobileLocalNews.getSettingRetriever().getSettingForKey(
                "PAYWALL_TEXT_CONFIG_OBJECT",
                RxDataUtils.mapJsonFromString(PaywallResources::class.java)
        ).orNull()
        // Both resource fields are null together when the setting is absent.
        loginResources = if (paywallResources == null) null else paywallResources!!.loginResources
        configureLoginText()
        paywallHost.setActionBarVisible(isShortMode)
        // The window resizes around the soft keyboard and asks for it to be shown, so the form
        // stays reachable while typing.
        activity!!.window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops a late result from calling back into views and a host that are
        // gone.
        if (authSub != null) {
            authSub!!.unsubscribe()
        }
    }

    override fun afterTextChanged(s: Editable?) {
        checkEnableLoginButton()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // Do Nothing
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Do Nothing
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only action id 6 starts a login and is consumed by returning true, and other actions
        // fall through to default handling. requestLogin throws if either field is blank at that
        // moment.
        if (actionId == 6) {
            requestLogin()
            return true
        }
        return false
    }

    override fun sendEmail(emailAddress: String?, subject: String?,
                           defaultIntent: Intent?) {
        try {
            // The address and subject are ignored and the prepared intent is launched as is. A
            // failure, such as no activity to handle it, is logged rather than rethrown.
            startActivity(defaultIntent)
        } catch (ex: Exception) {
            Timber.e(ex, "Could not launch email intent!")
        }

    }

    override fun callPhoneNumber(phoneNumber: String?, defaultIntent: Intent?) {
        try {
            // The phone number is ignored and the prepared intent is launched as is, with failures
            // logged.
            startActivity(defaultIntent)
        } catch (ex: Exception) {
            Timber.e(ex, "Could not launch dial intent!")
        }

    }

    private fun configureLoginText() {
        if (loginResources != null) {
            usernameView.hint = loginResources!!.idHint
            passwordView.hint = loginResources!!.secretHint

            loginButton.text = loginResources!!.action

            // This fragment is passed as the PaywallAssistListener. LinkMovementMethod lets the
            // user tap the link spans in the assist text.
            val assist = AssistTextUtil.getAssistTextSpan(resources, paywallResources, this)
            if (!assist.isPresent) {
                assistTextView.visibility = View.GONE
            } else {
                assistTextView.text = assist.orNull()
                assistTextView.visibility = View.VISIBLE
                assistTextView.movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }

    private fun checkEnableLoginButton() {
        val disableLogin: Boolean
        if (!isAuthorizing) {
            val username = usernameView.text
            // Blank means empty or whitespace only. With username "  " and password "x" the button
            // is disabled, and with "a" and "b" it is enabled unless a login is in progress.
            val emptyUsername = username == null || username.isBlank()
            disableLogin = if (emptyUsername) {
                true
            } else {
                val password = passwordView.text
                val emptyPassword = password == null || password.isBlank()
                emptyPassword
            }
        } else {
            disableLogin = true
        }

        loginButton.isEnabled = !disableLogin
    }

    private fun requestLogin() {
        // Both fields are read on the main thread before the work moves to the IO scheduler.
        val username = usernameView.text.toString()
        val password = passwordView.text.toString()

        check(!username.isBlank()) { "Unable to request login with empty username" }
        check(!password.isBlank()) { "Unable to request login with empty password" }
        // This throws IllegalStateException when the fragment is not attached to a Host, before
        // any UI state changes.
        val authService = checkNotNull((activity as? Host)?.basicAuthService) { "Attempted to request auth service while not attached to a Host" }

        setAuthMode(true)

        // An earlier request is dropped so only the latest one can deliver a result.
        if (authSub != null) {
            authSub!!.unsubscribe()
        }

        // defer postpones authorize until subscription, so it runs on the IO scheduler rather than
        // the calling thread. toSingle expects exactly one value, and observing on the main thread
        // lets both callbacks update views.
        authSub = Observable.defer {
            Observable.just(authService
                    .authorize(username, password))
        }.subscribeOn(Schedulers.io()).toSingle().observeOn(AndroidSchedulers.mainThread())
                .subscribe({ paywallAuth ->
                    paywallHost.onPaywallAuthorization(paywallAuth)
                    // The form unlocks only after the host has received the authorization.
                    setAuthMode(false)
                }) { throwable ->
                    paywallHost.onPaywallError(throwable)
                    // On failure the host gets the throwable and the form unlocks the same way.
                    setAuthMode(false)
                }
    }

    private fun setAuthMode(isAuth: Boolean) {
        isAuthorizing = isAuth
        usernameView.isEnabled = !isAuthorizing
        passwordView.isEnabled = !isAuthorizing
        if (isAuthorizing) {
            progressBar.visibility = View.VISIBLE
            // The label is cleared while the progress bar shows. Unlocking restores the string
            // resource, not loginResources.action.
            loginButton.text = ""
        } else {
            progressBar.visibility = View.GONE
            loginButton.setText(R.string.paywall_login_button_text)
        }
        // When unlocking, the button's state again depends on the current contents of the fields.
        checkEnableLoginButton()
    }

    companion object {

        private const val ARGS_SHORT_MODE = "BasicAuthLoginFragment.ARGS_SHORT_MODE"

        /**
         * Create a new BasicAuthLoginFragment
         *
         * @param isShortMode configure the instance to occupy an isolated (TRUE) or full (FALSE) screen.  This should be false
         * if not in an isolated, modal instance.
         * @return new BasicAuthLoginFragment
         */
        @JvmStatic
        fun newInstance(isShortMode: Boolean): BasicAuthLoginFragment {
            val fragment = BasicAuthLoginFragment()
            val args = Bundle()
            args.putBoolean(ARGS_SHORT_MODE, isShortMode)
            // The arguments are set before the fragment is attached, so onCreate can read the
            // flag.
            fragment.arguments = args
            return fragment
        }
    }
}
