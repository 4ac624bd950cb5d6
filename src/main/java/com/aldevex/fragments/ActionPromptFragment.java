/*
 * Shows a dialog-style screen from the action_prompt layout with one close control. The close
 * control takes one of two paths depending on isAlertDialog: it removes this fragment by its TAG,
 * or it passes a back press to FragmentNavigator.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.R;

public class ActionPromptFragment extends BaseDialogFragment {

    public static final String TAG = ActionPromptFragment.class.getSimpleName();

    @Override
    public String getScreenTitle() {
        return ActionPromptFragment.TAG;
    }

    @Override
    public int getTitleResId() {
        return R.string.action_prompt_title;
    }

    @Override
    public int getTabId() {
        return -9999;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
      // The view is inflated with attachToRoot false, so it is returned without being added to
      // container. The null checks let a layout lacking close_button still be returned.
      View v = inflater.inflate(R.layout.action_prompt, container, false);
      if (v != null) {
        View closeButton = v.findViewById(R.id.close_button);
        if (closeButton != null) {
          closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
              if (isAlertDialog()) {
                // Removal looks the fragment up by TAG, so it only matches if this fragment was
                // added under that same tag.
                FragmentNavigator.removeFragment(getFragmentManager(), ActionPromptFragment.TAG);
              }
              else {
                FragmentNavigator.handleBackPressed(getFragmentManager());
              }
            }
          });
        }
      }
      return v;
    }
}
