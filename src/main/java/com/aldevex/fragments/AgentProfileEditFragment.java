/*
 * Shows an editable agent profile form, filled from shared preferences, and posts changes to the
 * server in the background. When the server asks for it, the returned values are written back to
 * preferences. Photo changes start from a popup menu that opens the camera or a gallery chooser
 * after a permission check. The chosen image comes back through onActivityResult into
 * saveEditedPhoto, which writes it to a new file and opens ProfilePhotoFragment. The save button
 * compares trimmed field text with the stored values, validates the required fields and then runs
 * SaveProfileTask, which locks the form while it runs and, when it finishes, notifies listeners
 * and closes the screen. The camera file path is kept in the saved instance state so a recreated
 * fragment can still read the captured photo.
 */
package com.aldevex.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.agent.AccountUtils;
import com.aldevex.agent.BitmapLoader;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ContentType;
import com.aldevex.mappers.EditProfileMapper;
import com.aldevex.models.EditProfileData;
import com.aldevex.branding.TaskUtils;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.PermissionUtil;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.WebImage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AgentProfileEditFragment extends BaseDialogFragment {

    /**
     * Simple class name, returned as the screen title and used to identify this fragment.
     */
    public static final String TAG = AgentProfileEditFragment.class.getSimpleName();

    /**
     * Inflated in createContentView; most helpers check it for null because they can be called
     * before the view exists.
     */
    View rootView;
    /**
     * Target file for the camera capture. It is set in launchCamera, kept across recreation, and
     * cleared once a result consumes it or the camera is cancelled.
     */
    File imageFile;
    /**
     * imageLoaded is set by the photo download callback and controls whether "Edit Photo" is
     * offered. editingPhoto records which action raised permission request 5, so the grant handler
     * resumes the right one. officeNameEditable is read from config when the view is created.
     */
    boolean imageLoaded, editingPhoto, officeNameEditable;
    /**
     * Bitmap handed to setAgentPhoto before it could be shown; createContentView or setAgentPhoto
     * displays it and then clears it.
     */
    Bitmap pendingBitmap;
    /**
     * The save currently in flight, if any; onStop cancels it.
     */
    SaveProfileTask saveTask;

    public static AgentProfileEditFragment newInstance() {
        AgentProfileEditFragment fragment = new AgentProfileEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    @Override
    public int getTabId() {
        return R.string.edit_profile;
    }

    /**
     * Returns the text only when the view with this id exists and is visible. A TextView gives its
     * text directly, and a TextInputLayout gives the text of its inner EditText. Every other case
     * returns "", so a hidden office name field reads as empty and callers can trim without a null
     * check.
     */
    String getFieldText(int id) {
        if(rootView != null) {
            View field = rootView.findViewById(id);
            if (field != null && field.getVisibility() == View.VISIBLE) {
                if (field instanceof TextView) {
                    return ((TextView) field).getText().toString();
                } else if (field instanceof TextInputLayout) {
                    EditText editText = ((TextInputLayout) field).getEditText();
                    if (editText != null) {
                        return editText.getText().toString();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Compares each value with its stored preference, treating a missing key as "", and returns
     * true at the first difference. The office name only counts when it is editable. Example:
     * stored last name "Lee" and field "Lee" (already trimmed) match, so only a different phone or
     * email could still make this true.
     */
    boolean hasProfileChanged(String fName, String lName, String office, String phone, String email) {
        SharedPreferences prefs = BaseApplication.getPreferences();
        String prefValue = prefs.getString("agentFirstName", "");
        if(!prefValue.equals(fName)) {
            return true;
        }
        prefValue = prefs.getString("agentLastName", "");
        if(!prefValue.equals(lName)) {
            return true;
        }
        prefValue = prefs.getString("agentOfficeName", "");
        if(officeNameEditable && !prefValue.equals(office)) {
            return true;
        }
        prefValue = prefs.getString("agentPhoneNumber", "");
        if(!prefValue.equals(phone)) {
            return true;
        }
        prefValue = prefs.getString("agentEmail", "");
        return !prefValue.equals(email);
    }

    /**
     * Every event is filed under the "agent branding" category with the account's analytics label.
     */
    void trackEvent(String event) {
        HsAnalytics.trackEvent("agent branding", event, AccountUtils.getAnalyticsLabel());
    }

    /**
     * Needs both camera and storage permission. A missing one throws PermissionDeniedException,
     * and the catch requests it with code 4; the grant handler then calls this method again.
     */
    void launchCamera() {
        try {
            PermissionUtil.checkPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Name is "image" plus the current time in milliseconds, so each capture gets its own
            // file.
            String fileName = "image" + new Date().getTime() + ".png";
            imageFile = BitmapLoader.createImageFile(fileName);
            Context context = getContext();
            // The authority is the package name plus ".provider", which has to match a
            // FileProvider declared for the app, or getUriForFile throws.
            Uri fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", imageFile);
            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            // On API 21 and below, the write grant for the output URI is attached through ClipData
            // and flags so that the camera app can write to the file.
            if (Build.VERSION.SDK_INT <= 21) {
                photoIntent.setClipData(ClipData.newRawUri("", fileUri));
                photoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // Request code 1 marks camera results in onActivityResult.
            startActivityForResult(photoIntent, 1);
        } catch (PermissionDeniedException e) {
            PermissionUtil.requestPermissions(this, null, 4, e.getNeededPermissions());
        }
    }

    /**
     * Sets editingPhoto before the permission check. If storage permission is then requested with
     * code 5, the grant handler reloads the current photo from its URL instead of opening the
     * gallery. The bitmap passed here is only used when permission is already held.
     */
    void saveEditedPhoto(Bitmap bitmap) {
        try {
            editingPhoto = true;
            PermissionUtil.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } catch (PermissionDeniedException e) {
            PermissionUtil.requestPermissions(this, null, 5, e.getNeededPermissions());
            return;
        }
        // Writes the bitmap to a fresh timestamped file, and ProfilePhotoFragment is given that
        // file rather than the bitmap.
        String profileImagePath = BitmapLoader.createImageFile("image" + new Date().getTime() + ".png").getPath();
        BitmapLoader.saveBitmap(profileImagePath, bitmap);
        ProfilePhotoFragment profilePhotoFragment = ProfilePhotoFragment.newInstance(new File(profileImagePath));
        Pair<View, String> actionPair = null;
        Pair<View, String> photoPair = null;
        // Transitions are set up only on API 21+ and while attached to an activity; otherwise both
        // pairs stay null and the fragment is shown without shared elements.
        if(Build.VERSION.SDK_INT >= 21 && getActivity() != null) {
            Transition transition = TransitionInflater.from(getActivity()).inflateTransition(R.transition.mra_shared_element_transition);
            profilePhotoFragment.setSharedElementEnterTransition(transition);
            profilePhotoFragment.setEnterTransition(new Fade());
            profilePhotoFragment.setSharedElementReturnTransition(transition);
            setExitTransition(new Fade());
            View actionButton = rootView.findViewById(R.id.action_button);
            View agentImage = rootView.findViewById(R.id.agent_image);
            // These strings are the shared-element names passed with the views to
            // FragmentNavigator.
            actionPair = Pair.create(actionButton, "actionButton");
            photoPair = Pair.create(agentImage, "agentImage");
        }
        FragmentNavigator.showWithTransition(getFragmentManager(), profilePhotoFragment, actionPair, photoPair);
        trackEvent("edit photo");
    }

    /**
     * Clears editingPhoto before the check, so that a granted code-5 request reopens this picker.
     * The chooser asks for any local image type, and request code 0 marks gallery results.
     */
    void launchGalleryPicker() {
        try {
            editingPhoto = false;
            PermissionUtil.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Intent loadImageIntent = new Intent();
            loadImageIntent.setType("image/*");
            loadImageIntent.setAction(Intent.ACTION_GET_CONTENT);
            loadImageIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent.createChooser(loadImageIntent, "Select Image"), 0);
        } catch (PermissionDeniedException e) {
            PermissionUtil.requestPermissions(this, null, 5, e.getNeededPermissions());
        }
    }

    /**
     * Always stores the bitmap first. It is shown at once only when the fragment is displayed as
     * an alert dialog and its view exists; otherwise createContentView shows it later. After
     * showing it, loadIfChanged is called with the stored photo URL.
     */
    public void setAgentPhoto(Bitmap bitmap) {
        this.pendingBitmap = bitmap;
        if(isAlertDialog() && rootView != null && pendingBitmap != null) {
            SharedPreferences prefs = BaseApplication.getPreferences();
            String agentPhotoUrl = prefs.getString("agentPhoto", "");
            WebImage agentImg = (WebImage) rootView.findViewById(R.id.agent_image);
            if (agentImg != null) {
                agentImg.setImageBitmap(pendingBitmap);
                this.pendingBitmap = null;
                agentImg.loadIfChanged(agentPhotoUrl, true);
            }
        }
    }

    /**
     * Menu items are matched by their title strings in the listener, so the titles added here and
     * the ones compared below must stay identical. "Edit Photo" appears only after the current
     * photo has downloaded.
     */
    void showPhotoMenu(View anchor) {
        PopupMenu photoActions = new PopupMenu(getActivity(), anchor);
        Menu menu = photoActions.getMenu();
        menu.clear();
        menu.add("Take Photo");
        menu.add("Choose Photo");
        if (imageLoaded) {
            menu.add("Edit Photo");
        }
        photoActions.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Fetches the displayed photo's URL through Picasso and passes the decoded bitmap
                // to saveEditedPhoto. Load failures do nothing.
                if ("Edit Photo".equals(item.toString())) {
                    if (rootView != null) {
                        View photo = rootView.findViewById(R.id.agent_image);
                        if (photo != null) {
                            WebImage agentPhoto = ((WebImage) photo);
                            String photoUrl = agentPhoto.getImageUrl();
                            Picasso.with(agentPhoto.getContext()).load(photoUrl).into(new Target() {
                                @Override
                                public void onBitmapFailed(Drawable drawable) {
                                }

                                @Override
                                public void onPrepareLoad(Drawable drawable) {
                                }

                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    saveEditedPhoto(bitmap);
                                }
                            });
                        }
                        return false;
                    }
                }
                // Both branches start flows whose results arrive later through onActivityResult or
                // onRequestPermissionsResult.
                if ("Take Photo".equals(item.toString())) {
                    launchCamera();
                } else if ("Choose Photo".equals(item.toString())) {
                    launchGalleryPicker();
                }
                return false;
            }
        });
        photoActions.show();
    }

    /**
     * Locks or unlocks the form while a save runs. The save button is hidden, the photo container
     * stops taking clicks, and the name fields are disabled. The office name field is touched only
     * when editable. Phone and email fields are left as they are.
     */
    void setSavingState(boolean currentlySaving) {
        FloatingActionButton saveButton = (FloatingActionButton) (rootView.findViewById(R.id.action_button));
        if(saveButton != null) {
            if(currentlySaving) {
                saveButton.hide();
            } else {
                saveButton.show();
            }
        }
        View editPhoto = rootView.findViewById(R.id.photo_container);
        if(editPhoto != null) {
            editPhoto.setClickable(!currentlySaving);
        }
        TextInputLayout firstName = (TextInputLayout) rootView.findViewById(R.id.first_name);
        if(firstName != null) {
            firstName.setEnabled(!currentlySaving);
            // Both the layout and its inner EditText are toggled so that the field itself stops
            // taking input.
            if(firstName.getEditText() != null) {
                firstName.getEditText().setEnabled(!currentlySaving);
            }
        }
        TextInputLayout lastName = (TextInputLayout) rootView.findViewById(R.id.last_name);
        if(lastName != null) {
            lastName.setEnabled(!currentlySaving);
            if(lastName.getEditText() != null) {
                lastName.getEditText().setEnabled(!currentlySaving);
            }
        }
        TextInputLayout officeName = (TextInputLayout) rootView.findViewById(R.id.office_name);
        if(officeName != null && officeNameEditable) {
            officeName.setEnabled(!currentlySaving);
            if(officeName.getEditText() != null) {
                officeName.getEditText().setEnabled(!currentlySaving);
            }
        }
    }

    /**
     * Stores the values the server returned, not what was typed. agentName is "first last"
     * trimmed, so first "Ann" and an empty last name give "Ann". apply() writes asynchronously.
     */
    void saveProfileToPrefs(EditProfileData profileData) {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        String fName = profileData.getFirstName();
        String lName = profileData.getLastName();
        String fullName = String.format("%s %s", fName, lName).trim();
        editor.putString("agentName", fullName);
        editor.putString("agentFirstName", fName);
        editor.putString("agentLastName", lName);
        editor.putString("agentOfficeName", profileData.getOfficeName());
        editor.putString("agentPhoneNumber", profileData.getPhoneNumber());
        editor.putString("agentEmail", profileData.getEmailAddress());
        editor.apply();
    }

    /**
     * Checks every field instead of stopping at the first failure, so all empty required fields
     * show their errors together. A filled field has its error turned off. The office name is
     * never validated, fields missing from the layout are skipped, and a null rootView gives true.
     */
    boolean validateFields(String fName, String lName, String phone, String email) {
        boolean valid = true;
        if (rootView != null) {
            TextInputLayout firstNameHolder = (TextInputLayout) rootView.findViewById(R.id.first_name);
            if (firstNameHolder != null) {
                if (TextUtils.isEmpty(fName)) {
                    firstNameHolder.setError("Please enter a first name");
                    ViewUtils.showFieldError(ViewUtils.ErrorType.Generic, firstNameHolder);
                    valid = false;
                } else {
                    firstNameHolder.setErrorEnabled(false);
                }
            }
            TextInputLayout lastNameHolder = (TextInputLayout) rootView.findViewById(R.id.last_name);
            if (lastNameHolder != null) {
                if (TextUtils.isEmpty(lName)) {
                    lastNameHolder.setError("Please enter a last name");
                    ViewUtils.showFieldError(ViewUtils.ErrorType.Generic, lastNameHolder);
                    valid = false;
                } else {
                    lastNameHolder.setErrorEnabled(false);
                }
            }
            TextInputLayout phoneNumberHolder = (TextInputLayout) rootView.findViewById(R.id.phone_number);
            if (phoneNumberHolder != null) {
                if (TextUtils.isEmpty(phone)) {
                    phoneNumberHolder.setError("Please enter a phone number");
                    ViewUtils.showFieldError(ViewUtils.ErrorType.Generic, phoneNumberHolder);
                    valid = false;
                } else {
                    phoneNumberHolder.setErrorEnabled(false);
                }
            }
            TextInputLayout emailHolder = (TextInputLayout) rootView.findViewById(R.id.email_address);
            if (emailHolder != null) {
                if (TextUtils.isEmpty(email)) {
                    emailHolder.setError("Please enter an email address");
                    ViewUtils.showFieldError(ViewUtils.ErrorType.Generic, emailHolder);
                    valid = false;
                } else {
                    emailHolder.setErrorEnabled(false);
                }
            }
        }
        return valid;
    }

    /**
     * Restores the camera file path saved in onSaveInstanceState, so a photo taken while the
     * fragment was recreated can still be found.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState != null) {
            String path = savedInstanceState.getString("imageFilePath");
            if(path != null) {
                imageFile = new File(path);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed camera result drops the file, so that a later gallery result does
        // not pick up a stale camera path.
        if (requestCode == 1 && resultCode != Activity.RESULT_OK) {
            imageFile = null;
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0 || requestCode == 1) {
                //User has selected image or taken photo to upload
                Uri selectedImageUri = null;
                if(imageFile != null) {
                    selectedImageUri = Uri.fromFile(imageFile);
                    // Cleared once read so that the next result cannot reuse it.
                    imageFile = null;
                } else if(data != null) {
                    selectedImageUri = data.getData();
                }
                String imagePath = BitmapLoader.getPath(getActivity(), selectedImageUri);
                if (imagePath == null) {
                    showErrorMessage("There was a problem loading the image. The image might not be supported or could be corrupt. Please try again. If the issue persists, attempt to use a different image.", false);
                }
                // The decoded image must be at least 100 pixels on both sides. For example, 120x80
                // is rejected because its height is 80, while 100x100 passes to saveEditedPhoto.
                Bitmap bitmap = BitmapLoader.decodeFile(imagePath);
                BitmapLoader.cleanUp();
                if(bitmap != null) {
                    if(bitmap.getWidth() < 100 || bitmap.getHeight() < 100) {
                        showAlertDialog("Image Too Small", "The image that was selected is too small. Please make sure the image that is selected has a dimension of at least 100x100 and try again.", false);
                    } else {
                        saveEditedPhoto(bitmap);
                    }
                }
            }
        }
    }

    /**
     * Acts on the first granted entry, then returns; if nothing was granted nothing happens. Code
     * 4 reruns launchCamera, which checks both permissions again. For code 5, editingPhoto decides
     * between reloading the current photo for editing and reopening the gallery picker.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for(int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                if(requestCode == 4) {
                    launchCamera();
                } else if(requestCode == 5) {
                    if(editingPhoto) {
                        // Reloads the photo from its URL, because saveEditedPhoto does not keep
                        // the bitmap from its failed attempt.
                        View photo = rootView.findViewById(R.id.agent_image);
                        if (photo != null) {
                            WebImage agentPhoto = ((WebImage) photo);
                            String photoUrl = agentPhoto.getImageUrl();
                            Picasso p = Picasso.with(agentPhoto.getContext());
                            p.load(photoUrl).into(new Target() {
                                @Override
                                public void onBitmapFailed(Drawable drawable) {
                                }

                                @Override
                                public void onPrepareLoad(Drawable drawable) {
                                }

                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    saveEditedPhoto(bitmap);
                                }
                            });
                        }
                    } else {
                        launchGalleryPicker();
                    }
                }
                return;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera target path so that onActivityResult can still read it after the
        // fragment is recreated.
        if(imageFile != null) {
            outState.putString("imageFilePath", imageFile.getPath());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard and cancels any running save when the screen stops, so its results
        // are not delivered to a stopped fragment.
        KeyboardUtils.hideKeyboard(rootView);
        TaskUtils.cancelTask(saveTask, true);
    }

    /**
     * Builds the form from shared preferences. It shows the photo either from a pending bitmap or
     * by downloading the stored URL, fills each text field, and wires the photo and save buttons.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.agent_profile_edit, container, false);
        if(rootView != null) {
            SharedPreferences prefs = BaseApplication.getPreferences();
            // Config flag defaulting to true; it gates the office field's visibility, its change
            // check, its locking and whether it is sent.
            officeNameEditable = AppConfig.getInstance().getBoolean("mraEnableEditOfficeName", true);
            String agentPhotoUrl = prefs.getString("agentPhoto", "");
            WebImage agentImg = (WebImage) rootView.findViewById(R.id.agent_image);
            if(agentImg != null) {
                // A pending bitmap is shown directly. The download listener is attached only in
                // the other branch, so imageLoaded is left unchanged here.
                if (pendingBitmap != null) {
                    agentImg.setImageBitmap(pendingBitmap);
                    pendingBitmap = null;
                    agentImg.loadIfChanged(agentPhotoUrl, true);
                } else {
                    // Tracks download success so that "Edit Photo" is offered only once there is a
                    // loaded image to re-fetch.
                    agentImg.setDownloadListener(new WebImage.DownloadCallback() {
                        @Override
                        public void onDownloaded(String imageUrl) {
                            imageLoaded = true;
                        }

                        @Override
                        public void onError() {
                            imageLoaded = false;
                        }
                    });
                    agentImg.load(agentPhotoUrl);
                }
            }
            TextInputLayout firstName = (TextInputLayout) rootView.findViewById(R.id.first_name);
            if(firstName != null) {
                EditText text = firstName.getEditText();
                if(text != null) {
                    text.setText(prefs.getString("agentFirstName", ""));
                }
            }
            TextInputLayout lastName = (TextInputLayout) rootView.findViewById(R.id.last_name);
            if(lastName != null) {
                EditText text = lastName.getEditText();
                if(text != null) {
                    text.setText(prefs.getString("agentLastName", ""));
                }
            }
            TextInputLayout officeName = (TextInputLayout) rootView.findViewById(R.id.office_name);
            // The field is made visible only when editable. Otherwise it keeps the layout's
            // visibility, and getFieldText reads "" for it whenever it is hidden.
            if(officeName != null && officeNameEditable) {
                officeName.setVisibility(View.VISIBLE);
                EditText text = officeName.getEditText();
                if(text != null) {
                    text.setText(prefs.getString("agentOfficeName", ""));
                }
            }
            TextInputLayout phoneNumber = (TextInputLayout) rootView.findViewById(R.id.phone_number);
            if(phoneNumber != null) {
                EditText text = phoneNumber.getEditText();
                if(text != null) {
                    text.setText(prefs.getString("agentPhoneNumber", ""));
                }
            }
            TextInputLayout email = (TextInputLayout) rootView.findViewById(R.id.email_address);
            if(email != null) {
                EditText text = email.getEditText();
                if(text != null) {
                    text.setText(prefs.getString("agentEmail", ""));
                }
            }
            View updatePhotoButton = rootView.findViewById(R.id.photo_container);
            if (updatePhotoButton != null) {
                updatePhotoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Anchors the menu on the agent image inside the tapped container.
                        showPhotoMenu(v.findViewById(R.id.agent_image));
                    }
                });
            }
            View saveButton = rootView.findViewById(R.id.action_button);
            if(saveButton != null) {
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Values are trimmed before comparison and sending. No change shows a
                        // toast and closes. A change is saved only if every required field is
                        // filled, and the execute arguments must stay in the order doInBackground
                        // indexes them: first, last, office, phone, email.
                        String firstName = getFieldText(R.id.first_name).trim();
                        String lastName = getFieldText(R.id.last_name).trim();
                        String officeName = getFieldText(R.id.office_name).trim();
                        String phoneNumber = getFieldText(R.id.phone_number).trim();
                        String email = getFieldText(R.id.email_address).trim();
                        if(!hasProfileChanged(firstName, lastName, officeName, phoneNumber, email)) {
                            Toast.makeText(BaseApplication.getAppContext(), "No changes made", Toast.LENGTH_SHORT).show();
                            dismissOrGoBack();
                        } else if(validateFields(firstName, lastName, phoneNumber, email)) {
                            saveTask = new SaveProfileTask();
                            saveTask.execute(firstName, lastName, officeName, phoneNumber, email);
                            trackEvent("submit edit my profile");
                        }
                    }
                });
            }
        }
        return rootView;
    }

    @Override
    public int getPhoneThemeResId() {
        return -9999;
    }

    /**
     * Saves the profile off the main thread. The result is null on success or the Exception to
     * show, and profileData carries the parsed response from doInBackground to onPostExecute.
     */
    public class SaveProfileTask extends AsyncTask<String, Void, Exception> {

        EditProfileData profileData;

        @Override
        public void onPreExecute() {
            setSavingState(true);
            KeyboardUtils.hideKeyboard(rootView);
            Toast.makeText(BaseApplication.getAppContext(), "Updating Profile...", Toast.LENGTH_LONG).show();
        }

        /**
         * Builds the POST body from the positional parameters, leaving office_name out when it is
         * not editable. The URL ends with the configured customer short code. Network and parse
         * errors are returned rather than thrown.
         */
        @Override
        protected Exception doInBackground(String... params) {
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("first_name", params[0]);
            requestParams.put("last_name", params[1]);
            if(officeNameEditable) {
                requestParams.put("office_name", params[2]);
            }
            requestParams.put("phone_number", params[3]);
            requestParams.put("email_address", params[4]);
            String url = BaseApplication.getBaseUrl() + "/homespotter/update_profile_info/";
            url += AppConfig.getInstance().getString("mraCustomerShortCode");
            try {
                profileData = BaseHttpService.create(ContentType.JSON).request(url, requestParams, BaseHttpService.HttpMethod.POST, new EditProfileMapper());
                if(profileData != null) {
                    // Preferences are updated only when the response says so; otherwise the stored
                    // profile stays as it was.
                    if(profileData.shouldUpdateLocalValues()) {
                        saveProfileToPrefs(profileData);
                    }
                    return null;
                }
            } catch (AldeVexException | IOException e) {
                e.printStackTrace();
                return e;
            }
            // Reached when the request returned no parsed data, so the user still gets a message.
            return new AldeVexException("There was a problem while attempting to save the changes made to your profile. Please try again.");
        }

        /**
         * Always unlocks the form first. doInBackground returns null only with profileData set, so
         * the first branch is hit when the fragment has lost its activity. A success dialog closes
         * the screen on OK or cancel. An error dialog keeps it open so the user can correct the
         * fields. Any other response closes at once.
         */
        @Override
        public void onPostExecute(Exception errorResponse) {
            setSavingState(false);
            if (errorResponse == null) {
                if(profileData == null || getActivity() == null) {
                    finishAndNotify();
                } else if(profileData.showSuccessDialog()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.edit_profile);
                    builder.setMessage(profileData.getSuccessMessage());
                    // OK and cancel both finish, so dismissing the dialog in either way leaves the
                    // screen.
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finishAndNotify();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishAndNotify();
                        }
                    });
                    builder.show();
                    trackEvent("edit my profile successful");
                } else if(profileData.showErrorDialog()) {
                    showErrorMessage(profileData.getErrorMessage(), false);
                    trackEvent("edit my profile error");
                } else {
                    finishAndNotify();
                }
            } else {
                // Shows the message of the returned exception; the form stays open and unlocked.
                showErrorMessage(errorResponse.getMessage(), false);
            }
        }

        /**
         * Posts a BRANDED AgentEvent, refreshes an AgentBrandingFragment if one is found by its
         * tag, and then closes this screen.
         */
        void finishAndNotify() {
            //Broadcast the profile update
            EventBusManager.post(new AgentEvent(null, AgentEvent.Type.BRANDED));
            AgentBrandingFragment fragmentToUpdate = (AgentBrandingFragment) FragmentNavigator.findFragment(getFragmentManager(), AgentBrandingFragment.TAG);
            if(fragmentToUpdate != null) {
                fragmentToUpdate.refreshAgentInfo();
            }
            dismissOrGoBack();
        }
    }
}
