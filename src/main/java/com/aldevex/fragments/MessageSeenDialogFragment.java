/*
 * Shows a notice dialog and keeps, in shared preferences, a count of how many times it has been
 * shown. shouldShowNotice returns true only while that count is below three. onStart adds one to
 * the count per fragment instance, guarded by seenThisSession. The close button and cancelling
 * both call dismissOrGoBack.
 */
package com.aldevex.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.BaseApplication;
import com.aldevex.R;

/*
    Show a notice when a message has been seen
 */
public class MessageSeenDialogFragment extends BaseDialogFragment {

    public static final String TAG = MessageSeenDialogFragment.class.getSimpleName();
    /**
     * Set per instance, so repeated onStart calls on the same instance add to the count only once;
     * a new instance counts again.
     */
    boolean seenThisSession;

    public static MessageSeenDialogFragment newInstance(){
        MessageSeenDialogFragment fragment = new MessageSeenDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public static boolean shouldShowNotice() {
        SharedPreferences prefs = BaseApplication.getPreferences();
        int timesSeen = prefs.getInt("fragment_messageAnyOneSeenCount", 0);
        // Counts 0, 1 and 2 return true; after the third showing the count is 3 and this returns
        // false.
        return timesSeen < 3;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    void recordSeen() {
        SharedPreferences prefs = BaseApplication.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // Reads the current count and writes it back plus one. apply updates the in-memory
        // preferences at once and writes to disk asynchronously.
        int seenCount = prefs.getInt("fragment_messageAnyOneSeenCount", 0);
        editor.putInt("fragment_messageAnyOneSeenCount", seenCount + 1);
        editor.apply();
        seenThisSession = true;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        dismissOrGoBack();
    }

    @Override
    public void onStart() {
        super.onStart();

        if(!seenThisSession){
            recordSeen();
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_seen_dialog_fragment, container, false);

        if(view != null){

            View closeButton = view.findViewById(android.R.id.closeButton);
            if(closeButton != null){
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissOrGoBack();
                    }
                });
            }
        }
        return view;
    }

    @Override
    public int getTabId() {
        return 0;
    }
}
