/*
 * Shows a registration page in a web view. When the page navigates to a URL containing
 * registration_finished, it sends the key/value pairs from that URL's fragment to a configured
 * token-parsing endpoint. If the reply succeeds, its email is posted as a fragment result under
 * registrationRequestKey, and setFragmentResultListener passes that result to the login fragment;
 * in every case the fragment then pops itself off the back stack. Dependencies are injected in
 * init, so networkService is set before any URL is handled.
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
import javax.inject.Inject
import timber.log.Timber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class RegistrationWebFragment : WebFragment() {

    init {
        BaseApplication.instance().appComponent.inject(this)
    }

    private var viewCache: HashMap<*,*>? = null
    @Inject
    lateinit var networkService: NetworkService

    companion object {
        /**
         * Puts the start URL, the registration layout and authenticationRequired=false into the
         * arguments bundle, and sets the title and tab id directly on the instance.
         */
        fun newInstance(webUrl:String) : RegistrationWebFragment {
            val fragment = RegistrationWebFragment()
            val args = Bundle().apply {
                putString("webUrl", webUrl)
                putInt("layoutId", R.layout.fragment_registration_web)
                putBoolean("authenticationRequired", false)
            }
            fragment.arguments = args
            fragment.webTitle = RegistrationWebFragment::class.simpleName
            fragment.tabId = R.id.registration_web
            return fragment
        }

        /**
         * The email arrives only when the token call succeeded; if the bundle holds a null email,
         * setEmail is skipped.
         */
        @JvmStatic
        fun setFragmentResultListener(fragment: LoginFragment2) {
            fragment.setFragmentResultListener("registrationRequestKey") { _, bundle ->
                bundle.getString("email")?.let {
                    fragment.setEmail(it)
                }
            }

        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The window resizes for the keyboard while this page is attached; onDetach switches it
        // back to pan.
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
        webView.webViewClient = RegistrationWebViewClient(this)
    }


    class RegistrationWebViewClient(val fragment: RegistrationWebFragment) : DetailWebViewClient(fragment) {
        override fun handleUrl(view: WebView?, uri: Uri?): Boolean {
            uri?.let {
                // The URI fragment may carry registration tokens, so it is left out of the log
                Timber.d("Loading: ${it.buildUpon().fragment(null).build()}")
                ensureHttps(it)
                if (it.scheme?.contains("") == true) {
                    if (it.toString().contains("registration_finished")) {
                        val fragment = it.fragment
                        val registrationUrl = AppConfig.instance().getString("mraWebUserRegistrationParseTokenUrl")
                        // Without an endpoint or a fragment to send, there is nothing to parse, so
                        // the page is simply closed.
                        if (registrationUrl.isNullOrEmpty() || fragment.isNullOrEmpty()) {
                            this.fragment.parentFragmentManager.popBackStack()
                        } else {

                            // Key/value pairs from the URI fragment, sent as plain-text parts
                            val map = fragment.split('&').mapNotNull {
                                // Pairs without exactly one '=' are dropped, so "a=1&b&c=2=3"
                                // keeps only a=1; for duplicate keys, associate keeps the last
                                // value.
                                it.split('=').takeIf { splits -> splits.count() == 2 }
                            }.associate {
                                Pair(it.first(), it.last().toRequestBody("text/plain".toMediaType()))
                            }

                            val parseTokenCall = this.fragment.networkService.api().parseToken(replaceBaseUrlString(registrationUrl), map)

                            // The blocking execute() runs on the IO dispatcher; a thrown exception
                            // becomes a null response and is handled like a failure.
                            this.fragment.lifecycleScope.launch(Dispatchers.IO) {
                                val response = runCatching { parseTokenCall.execute() }.getOrNull()
                                if (response?.isSuccessful == true) {
                                    val email = response.body()?.email
                                    this@RegistrationWebViewClient.fragment.setFragmentResult("registrationRequestKey", bundleOf("email" to email))
                                }
                                // Back stack changes must run on the main thread, so the pop
                                // switches back to Main whether or not the token call succeeded.
                                withContext(Dispatchers.Main) {
                                    this@RegistrationWebViewClient.fragment.parentFragmentManager.popBackStack()
                                }
                            }
                        }
                        // The completion URL is handled here and never passed on to
                        // super.handleUrl.
                        return true
                    }
                }
            }
            return super.handleUrl(view, uri)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops cached views together with the view hierarchy.
        clearViewCache()
    }

    fun clearViewCache()  {
        viewCache?.clear()
    }
}
