/*
 * Shows a photo, either a new local file or an existing server photo, with title and description
 * inputs, and submits it as an add or edit request through ApiRequestTask. The factory methods
 * store the photo, options and an isNewPhoto flag in the arguments, and onCreate reads them back
 * into fields. createContentView binds the inputs from PhotoOptions and loads the image. Local
 * images are first checked on a background AsyncTask. The submit button runs submitPhoto, which
 * validates input, may ask for confirmation, then starts the task. The task reports back through
 * the Listener callbacks, which finish the activity with a result code.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.IdRes;
import com.aldevex.ColorRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.agent.BitmapLoader;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoField;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.tasks.ApiRequestTask;
import com.aldevex.config.AppConfig;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.core.Logger;

public class PhotoEditFragment extends BaseDataFragment implements ApiRequestTask.Listener {

    static final String TAG = PhotoEditFragment.class.getSimpleName();

    /**
     * Stores only the URI's path, or an empty string when the URI is null. An empty path does not
     * start with "http", so it is later treated as a local file and goes through the background
     * bitmap check.
     */
    public static PhotoEditFragment newInstanceFromUri(Uri uri, PhotoOptions photoOptions) {
        PhotoEditFragment fragment = new PhotoEditFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("editPhotoFileUriConstant", uri != null ? uri.getPath() : "");
        args.putParcelable("editPhotoOptionsConstant", photoOptions);
        args.putBoolean("isNewPhoto", true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * isNewPhoto follows from whether a photo was passed, so a null photo opens the screen in add
     * mode.
     */
    public static PhotoEditFragment newInstanceForPhoto(MraPhoto photo, PhotoOptions photoOptions) {
        PhotoEditFragment fragment = new PhotoEditFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putParcelable("editPhotoFileConstant", photo);
        args.putParcelable("editPhotoOptionsConstant", photoOptions);
        args.putBoolean("isNewPhoto", photo == null);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null in add mode, which is how onSuccess, submitPhoto and createContentView tell add apart
     * from edit.
     */
    MraPhoto photo;
    /**
     * A local file path or a URL. It is saved and restored across recreation so the same image is
     * reloaded.
     */
    String photoFilePath;
    PhotoOptions photoOptions;
    View rootView;
    /**
     * Kept so onSaveInstanceState can persist an in-flight request and onCreate can resume it.
     */
    ApiRequestTask task;

    ProgressDialog progressDialog;

    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public int getTabId() {
        // New photos always get the add title. Existing photos get the edit title only when the
        // options allow editing, and otherwise keep the view title.
        int tabId = ResourceIds2.viewPhotoTitle;
        if (getArguments().getBoolean("isNewPhoto")) {
            tabId = ResourceIds2.addPhotoTitle;
        } else {
            PhotoOptions options = (PhotoOptions) getArguments().getParcelable("editPhotoOptionsConstant");
            if (options != null && options.canEdit()) {
                tabId = ResourceIds2.editPhotoTitle;
            }
        }
        return tabId;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    @Override
    public void onCancel() {
        cancelEdit();
    }

    @Override
    public void onError(Exception error) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (!handleException(error)) {
            showErrorMessage("There was an unknown error. Please try again.", false);
        }
    }

    @Override
    public void onSuccess(int actionId, int result) {
        if (getActivity() != null) {
            // Only the add path is tracked. An edit leaves the photo non-null.
            if (photo == null) {
                HsAnalytics.trackEvent(
                        "mls integration",
                        "add photo",
                        "from ldp"
                );
            }
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    public void showProgress(int titleResId, int messageResId) {
        // The dialog is indeterminate and not cancelable, so it stays up until hideProgress or
        // onError dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), getStringOrNull(titleResId), getStringOrNull(messageResId), true, false);
        if (progressDialog != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Tint the progress dialog on pre-Lollipop devices.
            AppConfig appConfig = AppConfig.getInstance();
            int accentColor = ContextCompat.getColor(getActivity(), ColorRes.progressTint);
            appConfig.tintProgressDialog(getResources(), progressDialog, accentColor);
        }
    }

    /**
     * Returns null when the layout or its edit text is absent. submitPhoto checks text with
     * TextUtils.isEmpty, which counts null as empty.
     */
    String getFieldText(int inputLayoutId) {
        String text = null;
        TextInputLayout inputLayout = ((TextInputLayout) rootView.findViewById(inputLayoutId));
        if (inputLayout != null) {
            TextView editText = inputLayout.getEditText();
            if (editText != null) {
                text = editText.getText().toString();
            }
        }
        return text;
    }

    String resolvePhotoPath(Bundle savedInstanceState) {
        String path;
        // A saved path takes priority over the arguments, so the path survives recreation.
        if (savedInstanceState != null) {
            path = savedInstanceState.getString("editPhotoUrlConstant");
        } else {
            path = photo != null ? photo.getUrl() : getArguments().getString("editPhotoFileUriConstant");
        }
        return path;
    }

    /**
     * Hides the whole layout when the options give no description field or the layout has no edit
     * text. Otherwise it fills in the existing description, sets the hint, and caps typing at the
     * field's maxLength with a matching counter.
     */
    void bindDescriptionField(final TextInputLayout descLayout, PhotoOptions options, MraPhoto photo) {
        final EditText edit = descLayout.getEditText();
        PhotoField descField = options.getDescField();
        if (descField != null && edit != null) {
            if (photo != null) {
                edit.setText(photo.getDescription());
            }

            int maxLength = descField.getMaxLength();

            descLayout.setCounterMaxLength(maxLength);

            descLayout.setHint(descField.getLabel());
            edit.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(maxLength)
            });

            // Read-only only for an existing photo. A new photo stays editable even when canEdit
            // is false.
            if (!options.canEdit() && photo != null) {
                descLayout.setEnabled(false);
                descLayout.setCounterEnabled(false);
                edit.setFocusable(false);
                edit.setFocusableInTouchMode(false);
            }

        } else {
            descLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Expects the layout's edit text to be an AutoCompleteTextView. The field's input mode picks
     * the behaviour: modes 1 and 2 get a suggestion adapter, mode 0 loses its compound drawable,
     * and any other value is left as inflated. With no title field the layout is hidden, but an
     * existing title is still written into the input first.
     */
    void bindTitleField(final TextInputLayout titleLayout, PhotoOptions options, MraPhoto photo) {
        final AutoCompleteTextView autoComplete = ((AutoCompleteTextView) titleLayout.getEditText());
        if (autoComplete != null) {
            PhotoField titleField = options.getTitleField();

            if (photo != null) {
                autoComplete.setText(photo.getTitle());
            }

            if (titleField != null) {
                int maxLength = titleField.getMaxLength();

                titleLayout.setCounterMaxLength(maxLength);

                titleLayout.setHint(titleField.getLabel());

                if (!options.canEdit() && photo != null) {
                    titleLayout.setEnabled(false);
                    titleLayout.setCounterEnabled(false);
                    autoComplete.setFocusable(false);
                    autoComplete.setFocusableInTouchMode(false);
                    // Clearing the compound drawables removes the drop-down affordance on a
                    // read-only field.
                    autoComplete.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                } else {
                    // 2: free-form text with suggestions, 1: drop-down only, 0: plain text
                    final int mode = titleField.getInputMode();
                    if (mode != 2 && mode != 1) {
                        if (mode == 0) {
                            autoComplete.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }

                    } else {
                        // Both suggestion modes share one adapter. It is final so the touch
                        // listener's toggleDropDown can reach it.
                        List<Pair<String, String>> allItems = titleField.getOptions();
                        final PairSuggestAdapter adapter = new PairSuggestAdapter(getActivity(), allItems);
                        autoComplete.setAdapter(adapter);

                        // Only limit the input length for free-form entry.
                        if (mode == 2) {
                            autoComplete.setFilters(new InputFilter[]{
                                    new InputFilter.LengthFilter(maxLength)
                            });
                        }

                        autoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The adapter holds pairs. Only the second value is used as the
                                // visible and entered text.
                                Pair<String, String> pair = (Pair<String, String>) parent.getItemAtPosition(position);
                                if (pair != null) {
                                    String value = pair.second;
                                    if (!TextUtils.isEmpty(value)) {
                                        autoComplete.setText(value);
                                        if (mode == 2) {
                                            // In free-form mode the cursor goes to the end of the
                                            // chosen text, so typing continues after it.
                                            autoComplete.setSelection(value.length());

                                            // move focus to the next field
                                            View nextField = titleLayout.focusSearch(View.FOCUS_DOWN);
                                            if (nextField != null) {
                                                nextField.requestFocus();
                                            }
                                        }
                                    }
                                }
                            }
                        });

                        // Returning true from toggleDropDown consumes the tap. Returning false
                        // lets normal editing handle it.
                        autoComplete.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (v instanceof TextView) {
                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        // In drop-down-only mode any tap opens the list. In
                                        // free-form mode only a tap on the right drawable does,
                                        // counted as an x at or beyond the view's right minus the
                                        // drawable width. For example, with right 600 and a
                                        // 48-pixel drawable, x of 552 or more opens it.
                                        if (mode == 1) {
                                            return toggleDropDown();
                                        } else {
                                            TextView editText = (TextView) v;
                                            Drawable drawableRight = editText.getCompoundDrawables()[2];
                                            if (drawableRight != null
                                                    && event.getX() >= (v.getRight() - drawableRight.getBounds().width())) {
                                                return toggleDropDown();
                                            }
                                        }
                                    }
                                }
                                return false;
                            }

                            boolean toggleDropDown() {
                                // Setting the text to itself restarts filtering with an unchanged
                                // query. That keeps showAllItems set, so the full list appears
                                // instead of only the matches. The call does nothing while the
                                // popup is already open.
                                if (!autoComplete.isPopupShowing()) {
                                    adapter.setShowAllItems(true);
                                    autoComplete.setText(autoComplete.getText());
                                    autoComplete.showDropDown();
                                }
                                return true;
                            }
                        });

                        if (mode == 1) {
                            // Drop-down-only mode hides the cursor and counter, so the field acts
                            // as a picker rather than a text entry.
                            autoComplete.setCursorVisible(false);
                            autoComplete.setTextIsSelectable(false);

                            titleLayout.setCounterEnabled(false);
                        }
                    }
                }

            } else {
                titleLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values come from the arguments on every creation. Only the path comes from saved
        // state.
        photo = (MraPhoto) getArguments().getParcelable("editPhotoFileConstant");
        photoOptions = (PhotoOptions) getArguments().getParcelable("editPhotoOptionsConstant");
        photoFilePath = resolvePhotoPath(savedInstanceState);

        if (savedInstanceState != null) {
            Bundle taskState = savedInstanceState.getBundle("editTask");
            // A saved request is rebuilt with this fragment as its listener and run again, so its
            // result still reaches onSuccess or onError after recreation.
            if (taskState != null) {
                task = ApiRequestTask.restore(taskState, this);
                if (task != null) {
                    task.execute();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("editPhotoUrlConstant", photoFilePath);

        if (task != null) {
            outState.putBundle("editTask", task.saveState());
        }
    }

    /**
     * Checks run in order: required title, required description, then confirmation. Each failure
     * returns early, so at most one message or dialog appears. Nothing happens when photoOptions
     * is null. The request goes out only when the photo is new and adding is allowed, or the photo
     * exists and editing is allowed.
     */
    void submitPhoto(final String url, final String title, final String description, final String dialogResponse) {
        if (photoOptions != null) {
            if (photoOptions.isTitleRequired() && TextUtils.isEmpty(title)) {
                // Uses the field label in the message. For example, a label "Caption" gives "A
                // photo Caption is required...".
                String titleName = photoOptions.getTitleField().getLabel();
                String error = "A photo " + titleName + " is required. Please enter a " + titleName + " for this image.";
                showErrorMessage(error, false);
                return;
            }

            if (photoOptions.isDescriptionRequired() && TextUtils.isEmpty(description)) {
                String descName = photoOptions.getDescField().getLabel();
                String error = "A photo " + descName + " is required. Please enter a " + descName + " for this image.";
                showErrorMessage(error, false);
                return;
            }

            // dialogResponse is null on the first call, so the dialog appears. Each button calls
            // this method again with that button's value, and a non-empty value skips this step.
            // If a button's value is empty, the dialog simply shows again.
            if (photoOptions.isConfirmationDialogRequired() && TextUtils.isEmpty(dialogResponse)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(photoOptions.getDialogTitle());
                dialog.setMessage(photoOptions.getDialogMessage());
                dialog.setPositiveButton(photoOptions.getDialogButtonTitle1(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitPhoto(url, title, description, photoOptions.getDialogButtonValue1());
                    }
                });
                dialog.setNegativeButton(photoOptions.getDialogButtonTitle2(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitPhoto(url, title, description, photoOptions.getDialogButtonValue2());
                    }
                });
                dialog.show();
                return;
            }

            if (photo == null && photoOptions.canAdd()) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("title", title);
                params.put("description", description);
                // The confirmation answer is sent only when one was given.
                if (!TextUtils.isEmpty(dialogResponse)) {
                    params.put("dialog-rsp", dialogResponse);
                }
                task = ApiRequestTask.createAddTask(photoOptions.getAddAction(), url, params, this);
                task.execute();

            } else {
                if (photoOptions.canEdit() && photo != null) {
                    String desc = description;
                    // An unchanged description is sent as an empty string. Only a changed
                    // description carries its text.
                    if (description.equals(photo.getDescription())) {
                        desc = "";
                    }
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("id", photo.getId());
                    params.put("title", title);
                    params.put("description", desc);

                    task = ApiRequestTask.createEditTask(photoOptions.getEditAction(), params, this);
                    task.execute();
                }
            }
        }
    }

    /**
     * Goes through performClick, so callers get the same validation and submit path as a tap on
     * the button.
     */
    public void clickSubmitButton() {
        if (rootView != null) {
            View submitButton = rootView.findViewById(IdRes.submitButton);
            if (submitButton != null) {
                submitButton.performClick();
            }
        }
    }

    public void cancelEdit() {
        if (getActivity() != null) {
            // Some magic number to indicate user cancelled.
            getActivity().setResult(-999999999);
            getActivity().finish();
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIds.fragmentPhotoEdit, container, false);
        if (rootView != null) {
            // The button is used without a null check, so the layout must contain the submit
            // button.
            final FloatingActionButton fab = ((FloatingActionButton) rootView.findViewById(IdRes.submitButton));
            fab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    String title = getFieldText(IdRes.titleInput);
                    String description = getFieldText(IdRes.descriptionInput);
                    submitPhoto(photoFilePath, title, description, null);
                }
            });

            // photoOptions may be null here, so it is checked before it is dereferenced.
            if (photo == null || (photoOptions != null && photoOptions.canEdit())) {
                // Runs only when the inputs can take text, either in add mode or in editable edit
                // mode. If the visible frame's bottom sits more than 15% of the root height above
                // the bottom, the keyboard is treated as open. For example, a root height of 2000
                // with a bottom of 1500 gives a gap of 500, which is over 300, so the button
                // hides.
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);
                        int screenHeight = rootView.getRootView().getHeight();
                        if (screenHeight - r.bottom > screenHeight * 0.15) {
                            // Keyboard is active.
                            fab.hide();
                        } else {
                            fab.show();
                        }
                    }
                });
            }

            // Without options both inputs keep their inflated defaults.
            if (photoOptions != null) {
                TextInputLayout titleLayout = ((TextInputLayout) rootView.findViewById(IdRes.titleInput));
                if (titleLayout != null) {
                    bindTitleField(titleLayout, photoOptions, photo);
                }

                TextInputLayout descLayout = ((TextInputLayout) rootView.findViewById(IdRes.descriptionInput));
                if (descLayout != null) {
                    bindDescriptionField(descLayout, photoOptions, photo);
                }
            }

            WebImage img = (WebImage) rootView.findViewById(IdRes.photoImage);
            if (photoFilePath != null && !photoFilePath.startsWith("http")) {
                // After recreation the local file is loaded directly, without the background
                // check.
                if (savedInstanceState != null) {
                    img.load("file://" + photoFilePath);
                } else {
                    // Load the bitmap in the background. If it can't be loaded,
                    // display an error alert, and finish().
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        public void onPreExecute() {
                            img.showLoadingAnimation();
                            // The submit button stays hidden until the bitmap has loaded, so a
                            // photo that failed to load cannot be submitted.
                            fab.hide();
                        }

                        @Override
                        protected String doInBackground(Void... params) {
                            // Runs off the main thread. A bitmap that loads is cached under its
                            // path, and the path is returned as the success signal. Null means
                            // failure.
                            android.graphics.Bitmap bitmap = BitmapLoader.loadCachedBitmap(photoFilePath);
                            if (bitmap != null) {
                                BitmapLoader.cacheBitmap(photoFilePath, bitmap);
                                return photoFilePath;
                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(String uri) {
                            // The fragment may have been detached while loading, and then no
                            // dialog can be shown.
                            if (getActivity() == null) {
                                return;
                            }

                            if (uri == null) {
                                img.setVisibility(View.INVISIBLE);

                                // Not cancelable, so the user can only leave through the button,
                                // which finishes the activity.
                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                        .setTitle("Error")
                                        .setMessage(ResourceIds2.photoLoadError)
                                        .setCancelable(false)
                                        .setPositiveButton(ResourceIds2.errorDialogButton, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                getActivity().finish();
                                            }
                                        }).create();

                                alertDialog.show();

                            } else {
                                img.load("file://" + photoFilePath);
                                fab.show();
                            }
                        }
                    }.execute();
                }

            } else {
                img.load(photoFilePath);
            }
        }
        return rootView;
    }

    /**
     * Adapter of (value, display) pairs where the second element is shown, matched and entered.
     * Its custom filter matches substrings without regard to case, and it can temporarily show
     * every item.
     */
    class PairSuggestAdapter extends ArrayAdapter<Pair<String, String>> {

        List<Pair<String, String>> allItems;
        boolean showAllItems;
        CharSequence lastQuery;

        public PairSuggestAdapter(Context context, List<Pair<String, String>> items) {
            super(context, ResourceIds.suggestionItem, items);
            // ArrayAdapter's clear() empties the list it was given, so this copy keeps the full
            // set for filtering and for the fallback.
            allItems = new ArrayList<Pair<String, String>>(items);
        }

        /**
         * Set by toggleDropDown and cleared by the filter once the query changes.
         */
        public void setShowAllItems(boolean showAll) {
            if (this.showAllItems != showAll) {
                this.showAllItems = showAll;
            }
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows reuse getView, so both show one ellipsized line with the pair's
            // second value.
            return getView(position, convertView, parent);
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(ResourceIds.suggestionItem, parent, false);
            }

            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setMaxLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);

                Pair<String, String> item = getItem(position);
                if (item != null) {
                    textView.setText(item.second);
                }
            }

            return view;
        }

        Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result = new FilterResults();

                if (constraint != null) {
                    // Show-all survives only while the query equals the previous one. Typing
                    // different text returns to matching. For example, after the list opens with
                    // "fr", typing "fro" clears the flag.
                    if (showAllItems && !constraint.equals(lastQuery)) {
                        showAllItems = false;
                    }

                    Logger.log("Current vs Previous: " + constraint + " -> " + lastQuery);
                    lastQuery = constraint;

                    List<Pair<String, String>> filteredList = new ArrayList<Pair<String, String>>();
                    for(Pair<String, String> pair: allItems) {
                        // Case-insensitive substring match on the second value. For example, "fr"
                        // matches "Front View" but not "Back".
                        if (showAllItems || pair != null && pair.second.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredList.add(pair);
                        }
                    }
                    result.values = filteredList;
                    result.count = filteredList.size();
                }

                // A null constraint leaves the result with a count of 0, and publishResults then
                // shows the whole list.
                return result;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults results) {
                clear();
                // An empty match falls back to every item rather than an empty list.
                if (results != null && results.count > 0) {
                    addAll((List<Pair<String, String>>) results.values);
                } else {
                    addAll(allItems);
                }

                notifyDataSetChanged();
            }

            @Override
            public String convertResultToString(Object resultValue) {
                if (resultValue instanceof Pair) {
                    return String.valueOf(((Pair) resultValue).second);
                } else {
                    return resultValue.toString();
                }
            }
        };
    }
}
