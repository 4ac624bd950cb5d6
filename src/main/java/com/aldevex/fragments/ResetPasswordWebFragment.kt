/*
 * Hosts a password-reset web page and catches its finishing redirect, turning the token data in
 * that URL into an email address for the login screen. While attached, the fragment switches the
 * window's soft-input mode to resize, and on detach it switches back to pan. Its web view client
 * checks every URL it is asked to handle. On a URL containing "reset_finished" it parses key=value
 * pairs from the URI fragment, posts them to the configured parse-token endpoint, and pops itself
 * off the back stack. A successful response's email travels back under the fragment result key
 * "registrationRequestKey", which the companion's listener helper passes to a LoginFragment2.
 */
package com.aldevex.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebView
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.lifecycleScope
import com.aldevex.BaseApplication
import com.aldevex.R
import com.aldevex.config.AppConfig
import com.aldevex.db.network.NetworkService
import com.aldevex.http.replaceBaseUrlString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import javax.inject.Inject
import timber.log.Timber

class ResetPasswordWebFragment : WebFragment() {

    @Inject
    lateinit var networkService: NetworkService

    init {
        // Injection runs in the initializer, so networkService is set before any lifecycle
        // callback or URL handling reads it.
        BaseApplication.instance().appComponent.inject(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Resize mode shrinks the web form above the keyboard instead of panning it; onDetach puts
        // the activity back into pan mode.
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
    }

    override fun onDetach() {
        super.onDetach()

        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
    }

    override fun configureWebViewClient() {
        // Replaces the parent's client so that handleUrl below sees the web view's navigations.
        webView.webViewClient = RegistrationWebViewClient(this)
    }

    class RegistrationWebViewClient(val fragment: ResetPasswordWebFragment) :
        DetailWebViewClient(fragment) {
        /**
         * Returns true when the URL is consumed here, in the reset_finished case, where every
         * branch ends by popping the back stack; any other URL goes to the parent client's
         * handleUrl.
         */
        override fun handleUrl(view: WebView?, uri: Uri?): Boolean {
            uri?.let { f ->
                Timber.d("Loading: $f")

                ensureHttps(f)

                f.scheme?.takeIf { it.contains("") }?.let {
                    if (f.toString().contains("reset_finished")) {
                        // the URI fragment carries the token parameters as key=value pairs joined by '&'
                        val uriFragment = f.fragment
                        AppConfig.instance().getValue("mraWebUserRegistrationParseTokenUrl")
                            ?.takeUnless { it.isEmpty() }
                            ?.let { apiUrl ->
                                uriFragment?.takeUnless { it.isEmpty() }?.let { fragmentString ->
                                    val tokenData = fragmentString.split('&')
                                        .mapNotNull {
                                            // Example: "token=abc&email=x" gives token→"abc" and
                                            // email→"x" as text/plain bodies. A piece without
                                            // exactly one '=', such as "flag" or "a=b=c", is
                                            // dropped, and for duplicate keys toMap keeps the last
                                            // value.
                                            it.split('=')
                                                .takeIf { it.size == 2 }
                                                ?.let {
                                                    Pair(
                                                        it.first(),
                                                        it.last().toRequestBody("text/plain".toMediaType())
                                                    )
                                                }
                                        }
                                        .toMap()

                                    // The call is built here but executed later on
                                    // Dispatchers.Default, because execute() blocks the thread it
                                    // runs on.
                                    val parseTokenCall = fragment.networkService.api().parseToken(replaceBaseUrlString(apiUrl), tokenData)
                                    fragment.lifecycleScope.launch(Dispatchers.Default) {

                                        // runCatching turns any thrown failure into null, so it
                                        // falls through to the dismissal exactly like a
                                        // non-successful response.
                                        val response = runCatching { parseTokenCall.execute() }.getOrNull()
                                        if (response?.isSuccessful == true) {
                                            // on success, pass the email back to the listening fragment
                                            val email = response.body()?.email
                                            // If the body or its email is null, the bundle still
                                            // carries an "email" key with null, and the listener's
                                            // getString()?.let ignores it.
                                            fragment.setFragmentResult(
                                                "registrationRequestKey",
                                                bundleOf("email" to email)
                                            )
                                        }

                                        // Switches back to the main thread for the fragment
                                        // transaction; the pop happens whether or not the token
                                        // call succeeded.
                                        withContext(Dispatchers.Main) {
                                            // dismiss the browser
                                            fragment.parentFragmentManager.popBackStack()
                                        }
                                    }
                                } ?: run {
                                    // missing token data - just dismiss
                                    fragment.parentFragmentManager.popBackStack()
                                }
                            } ?: run {
                            // missing api url - just dismiss
                            fragment.parentFragmentManager.popBackStack()
                        }

                        return true
                    }
                }
            }
            return super.handleUrl(view, uri)
        }
    }

    companion object {

        /**
         * The URL, layout and authentication flag go into the arguments bundle, which Android
         * keeps across recreation, while webTitle and tabId are set directly as fields.
         */
        fun newInstance(url: String?): ResetPasswordWebFragment {
            val fragment = ResetPasswordWebFragment()
            val args = Bundle().apply {
                putString("webUrl", url)
                putInt("layoutId", R.layout.hs__fragment_web_tab)
                putBoolean("authenticationRequired", false)
            }

            fragment.arguments = args
            fragment.webTitle = ResetPasswordWebFragment::class.simpleName
            fragment.tabId = R.string.menu_item_telex_registration

            return fragment
        }

        @JvmStatic
        fun setFragmentResultListener(fragment: LoginFragment2) {
            // Listens under the same key that handleUrl uses; a result without an email leaves the
            // login fragment untouched.
            fragment.setFragmentResultListener("registrationRequestKey") { _, bundle ->
                bundle.getString("email")?.let {
                    fragment.setEmail(it)
                }
            }
        }
    }
}
