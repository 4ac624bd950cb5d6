/*
 * Shows a dialog form for naming and saving a set of filter criteria as a saved search. The
 * criteria and source string come in through the arguments built by newInstance and are read in
 * onCreate. createContentView prefills the name from the criteria's derived description and
 * revalidates it on every edit. Pressing save hides the keyboard, puts the button into a loading
 * state and starts a background task that calls the saved-search HTTP API. On a "success" status
 * the fragment flags the criteria, switches to the success panel, notifies the listener and
 * records analytics; on any other result it returns to the form. Each state method shows one of
 * the form and success containers and hides the other two.
 */
package com.aldevex.fragments

import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.aldevex.BaseApplication
import com.aldevex.FilterCriteria
import com.aldevex.R
import com.aldevex.analytics.AnalyticsEvent
import com.aldevex.analytics.HsAnalytics
import com.aldevex.config.AppConfig
import com.aldevex.exceptions.AldeVexException
import com.aldevex.http.SavedSearchHttpApi
import com.aldevex.http.SavedSearchHttpApi.SavedSearchStatus
import com.aldevex.util.KeyboardUtils
import com.aldevex.util.derivedDescription
import com.aldevex.widgets.ProgressButton
import java.io.IOException
import java.lang.ref.WeakReference
import timber.log.Timber

class SaveSearchFragment2 : BaseDialogFragment() {

    /**
     * Read from the "searchCriteria" argument; it stays null if that argument is missing.
     */
    private var filterCriteria: FilterCriteria? = null
    private var nameLayout: TextInputLayout? = null
    private var nameView: TextView? = null
    private var saveButton: ProgressButton? = null
    private var progressContainer: ViewGroup? = null
    private var successContainer: ViewGroup? = null
    private var formContainer: ViewGroup? = null
    /**
     * A plain field, so it is not restored when the fragment is recreated and must be set again
     * through setListener.
     */
    private var listener: SaveSearchListener? = null
    private var searchSource: String? = null

    override fun getScreenTitle(): String {
        // TAG is the class's simple name.
        return TAG
    }

    override fun getTabId(): Int {
        return 0
    }

    fun setListener(listener: SaveSearchListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // getParcelable and getString return null for a missing key.
            filterCriteria = it.getParcelable("searchCriteria")
            searchSource = it.getString("searchSource")
        }
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.hs__fragment_save_search, container, false)

        progressContainer = view.findViewById(R.id.hs__save_progress_container)
        successContainer = view.findViewById(R.id.hs__save_success_container)
        formContainer = view.findViewById(R.id.hs__save_form_container)

        nameLayout = view.findViewById(R.id.hs__save_name_layout)
        nameView = view.findViewById(R.id.hs__save_name)
        // Re-running validation on every edit shows or clears the error text live and keeps the
        // button's enabled state in step with the name.
        nameView?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                saveButton?.isEnabled = validateName()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // no-op
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // no-op
            }
        })
        // Falls back to the generic hs__search string when there is no context or the criteria
        // yield no description.
        nameView?.setText(
            context?.let { ctx ->
                filterCriteria?.derivedDescription(ctx)
            } ?: getString(R.string.hs__search)
        )

        // Save click listener
        saveButton = view.findViewById(R.id.hs__save_save_button)
        saveButton?.setOnClickListener {
            // Validates again at click time, so a blank or overlong name is never sent.
            if (validateName()) {
                saveSearch(nameView?.text.toString())
            }
        }

        view.findViewById<TextView>(R.id.hs__save_confirmation_text)?.let {
            // Config can replace the confirmation text per device type; a missing or empty value
            // keeps the layout's own text.
            AppConfig.instance().getValue(
                if (BaseApplication.isTablet()) "mraSavedSearchConfirmationTablet"
                else "mraSavedSearchConfirmationPhone"
            )?.takeIf { text -> text.isNotEmpty() }?.let { text -> it.text = text }
        }

        // Back button
        view.findViewById<View>(R.id.hs__save_back_inset)
            ?.setOnClickListener { dismissOrGoBack() }
        // Cancel click listener
        view.findViewById<View>(R.id.hs__save_cancel_button)
            ?.setOnClickListener { dismissOrGoBack() }
        // Done click listener
        view.findViewById<View>(R.id.hs__save_done_button)
            ?.setOnClickListener { dismissOrGoBack() }

        return view
    }

    /**
     * Shows the form again after saving the search fails.
     */
    private fun showForm() {
        // Clears the loading state set in saveSearch before the form panel is shown again.
        saveButton?.setLoading(false, null)
        applyFormState()
    }

    /**
     * Display confirmation when the search save status comes back as success.
     */
    private fun onSaveSuccess(searchId: String) {
        // Flags the criteria as saved before showing success and passing the new id to the
        // listener.
        filterCriteria?.isHomeSpotterSavedSearch = true

        applySuccessState()
        listener?.onSearchSaved(searchId)
    }

    /**
     * Save the search name that was configured on the form.
     */
    private fun saveSearch(searchName: String) {
        KeyboardUtils.hideKeyboard(view)

        // The button stays loading until the task's onPostExecute calls showForm or onSaveSuccess.
        saveButton?.setLoading(true, getString(R.string.hs__searching))

        // The task receives the fragment and holds it only through a weak reference.
        searchSource?.let { source ->
            filterCriteria?.let { criteria ->
                SaveSearchTask(searchName, source, criteria, this).execute()
            }
        }
    }

    private fun applyFormState() {
        progressContainer?.visibility = View.GONE
        successContainer?.visibility = View.GONE
        formContainer?.visibility = View.VISIBLE
    }

    private fun applySuccessState() {
        progressContainer?.visibility = View.GONE
        successContainer?.visibility = View.VISIBLE
        formContainer?.visibility = View.GONE
    }

    /**
     * Example: "" or "   " shows the hs__save_error_name message and returns false. A
     * 256-character name returns false without touching the layout's error. "Beach homes" clears
     * the error and returns true, and null text returns false.
     */
    private fun validateName(): Boolean {
        var error: String? = null
        val name = nameView?.text?.toString() ?: return false

        if (name.isBlank()) {
            error = getString(R.string.hs__save_error_name)
        } else if (name.length > 255) {
            // names over 255 characters are rejected without an error message
            return false
        }

        nameLayout?.isErrorEnabled = error != null
        nameLayout?.error = error

        return error == null
    }

    interface SaveSearchListener {
        fun onSearchSaved(searchId: String?)
    }

    private class SaveSearchTask(
        private val searchName: String,
        private val searchSource: String,
        private val filterCriteria: FilterCriteria,
        fragment: SaveSearchFragment2
    ) :
        AsyncTask<Void?, Void?, SavedSearchStatus>() {

        private val fragmentRef = WeakReference(fragment)

        /**
         * Only AldeVexException and IOException are caught and turned into a null status; any
         * other exception propagates out of the task.
         */
        override fun doInBackground(vararg params: Void?): SavedSearchStatus? {
            try {
                return SavedSearchHttpApi().createSavedSearch(searchName, filterCriteria)
            } catch (e: AldeVexException) {
                Timber.d(e, "Exception saving search: $searchName")
            } catch (e: IOException) {
                Timber.d(e, "Exception saving search: $searchName")
            }
            return null
        }

        override fun onPostExecute(status: SavedSearchStatus?) {
            // If the fragment has already been garbage-collected, the result is dropped, and so is
            // the analytics tracking.
            val f = fragmentRef.get()
            if (f != null) {
                // Only the exact status string "success" counts; a null status or any other value
                // sends the user back to the form.
                if (status != null && "success" == status.status) {
                    f.onSaveSuccess(status.searchId)

                    val eventOptions: Map<String, String?> = mapOf(searchName to "name")
                    HsAnalytics.trackEvent(
                        "search",
                        "add saved search",
                        searchSource,
                        null,
                        eventOptions
                    )
                    HsAnalytics.track(AnalyticsEvent.create("Connect Search Saved"))
                } else {
                    Timber.d("Error saving search:$searchName")
                    f.showForm()
                }
            }
        }
    }

    companion object {

        /**
         * Also serves as the screen title through getScreenTitle.
         */
        private val TAG = SaveSearchFragment2::class.java.simpleName

        @JvmStatic
        fun newInstance(searchCriteria: FilterCriteria, source: String) =
            SaveSearchFragment2().apply {
                // Parcels the criteria into the arguments, which onCreate reads back under the
                // same keys.
                arguments = Bundle().apply {
                    putParcelable("searchCriteria", searchCriteria)
                    putString("searchSource", source)
                }
            }
    }
}
