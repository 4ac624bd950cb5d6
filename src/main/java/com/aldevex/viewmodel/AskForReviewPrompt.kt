/*
 * Connects an activity's AskForReviewViewModel to two dialogs. When promptEligible carries an
 * event whose a() is true, it asks whether the user likes the app and writes the chosen
 * UserLikesAppSentiment key into userLikesApp. When askForReviewSignal does the same, it offers to
 * rate the app now, later, or never, and never sets dontShowAgain. Both observers are tied to the
 * activity's lifecycle, so attach belongs in the activity's setup.
 */
package com.aldevex.viewmodel

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.aldevex.R

/** Asks the user's opinion and then for a review when AskForReviewViewModel signals it, and records the answers. */
object AskForReviewPrompt {

    @JvmStatic
    fun attach(activity: FragmentActivity) {
        // The provider is scoped to the activity, so this is the same model instance any other
        // part of the activity gets.
        val model = ViewModelProvider(activity).get(AskForReviewViewModel::class.java)
        model.promptEligible.observe(activity) { event ->
            if (event.a() != true) return@observe
            // The date is saved before the dialog shows, so it counts even if the user dismisses
            // the dialog without answering.
            AskForReviewPrefs.recordOpinionPromptDate()
            AlertDialog.Builder(activity).setMessage(R.string.ask_for_review_opinion)
                .setPositiveButton(R.string.ask_for_review_yes) { _, _ -> model.userLikesApp.value = UserLikesAppSentiment.TRUE.key }
                .setNegativeButton(R.string.ask_for_review_no) { _, _ -> model.userLikesApp.value = UserLikesAppSentiment.FALSE.key }
                .show()
        }
        model.askForReviewSignal.observe(activity) { event ->
            if (event.a() != true) return@observe
            // once a screen: the next screen checks again, against the last prompt's date
            model.askForReviewSignal.removeObservers(activity)
            AskForReviewPrefs.recordLastPromptDate()
            // Rate opens the store page for this package through a market: URI. Later passes no
            // listener, so it only closes the dialog.
            AlertDialog.Builder(activity).setMessage(R.string.ask_for_review_message)
                .setPositiveButton(R.string.ask_for_review_rate) { _, _ ->
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
                }
                .setNegativeButton(R.string.ask_for_review_later, null)
                .setNeutralButton(R.string.ask_for_review_never) { _, _ -> model.dontShowAgain.value = true }
                .show()
        }
    }
}
