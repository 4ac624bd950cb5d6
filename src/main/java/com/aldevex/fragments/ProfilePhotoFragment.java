/*
 * Lets the user crop a photo loaded from a file and upload it as the agent's profile picture. The
 * file path arrives in the arguments and is decoded into the CropImageView; the save button starts
 * a PhotoUploadTask on the cropped bitmap. While the task runs, setLoading hides both buttons and
 * turns on the crop view's progress. On success the new photo URL is stored in shared preferences
 * and a BRANDED agent event is posted. Any open profile-edit and branding fragments are then
 * updated, and dismissOrGoBack is called. On failure the buttons return and an error message is
 * shown.
 */
package com.aldevex.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.aldevex.BaseApplication;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.agent.BitmapLoader;
import com.aldevex.branding.TaskUtils;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ProgressListener;
import com.aldevex.mappers.EditProfileMapper;
import com.aldevex.models.EditProfileData;
import com.aldevex.widgets.CropImageView;
import com.aldevex.widgets.WebImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ProfilePhotoFragment extends BaseDialogFragment {
    public static final String TAG = ProfilePhotoFragment.class.getSimpleName();

    public static ProfilePhotoFragment newInstance(File bitmapFile) {
        ProfilePhotoFragment dialog = new ProfilePhotoFragment();
        // Retained across configuration changes, so a running upload task and its inner-class link
        // to this fragment survive while the views are rebuilt.
        dialog.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putString("photoBitmapFile", bitmapFile.getPath());
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    @Override
    public int getTabId() {
        return ResourceIds2.profilePhotoTitle;
    }


    PhotoUploadTask uploadTask;

    CropImageView cropView;
    FloatingActionButton cancelButton;
    FloatingActionButton saveButton;


    /**
     * Hides both floating buttons while loading so neither save nor cancel can be pressed
     * mid-upload, and shows them again otherwise; each view is null-checked since it may not exist
     * yet.
     */
    void setLoading(boolean enabled) {
        if (cropView != null) {
            cropView.setProgressEnabled(enabled);
        }
        if (saveButton != null) {
            if (enabled) {
                saveButton.hide();
            } else {
                saveButton.show();
            }
        }
        if (cancelButton != null) {
            if (enabled) {
                cancelButton.hide();
            } else {
                cancelButton.show();
            }
        }
    }

    void saveAgentPhotoUrl(String pictureUrl) {
        // Runs on the upload thread. The cached image for the URL is invalidated before the URL is
        // stored, and apply writes the preference asynchronously.
        WebImage.invalidate(getActivity(), pictureUrl);

        SharedPreferences pref = BaseApplication.getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("agentPhoto", pictureUrl);
        editor.apply();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The task is handed to TaskUtils here and again in onDestroy; uploadTask is null until
        // the first save.
        TaskUtils.checkRunning(uploadTask, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TaskUtils.checkRunning(uploadTask, true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.profilePhotoLayout, container, false);
        if (view != null && getArguments() != null) {
            Bitmap bitmap = null;
            if (getArguments() != null) {
                String filePath = getArguments().getString("photoBitmapFile");
                if (filePath != null) {
                    // If no bitmap comes back, the crop view is left without an image.
                    bitmap = BitmapLoader.loadBitmap(filePath);
                }
            }
            cropView = (CropImageView) view.findViewById(IdRes.cropImageView);
            if (cropView != null && bitmap != null) {
                cropView.setImageBitmap(bitmap);
            }
            cancelButton = (FloatingActionButton) view.findViewById(IdRes.cancelPhotoButton);
            if (cancelButton != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissOrGoBack();
                    }
                });
            }
            saveButton = (FloatingActionButton) view.findViewById(IdRes.savePhotoButton);
            if (saveButton != null) {
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        uploadTask = new PhotoUploadTask();
                        // The crop is taken at click time and passed to the task as its only
                        // argument.
                        uploadTask.execute(cropView.getCroppedBitmap());

                        String toastMsg = "Saving photo...";
                        Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_LONG).show();
                    }
                });
            }

            // After the views of a retained instance are rebuilt, this restores the loading state
            // if an upload is still running.
            setLoading(TaskUtils.checkRunning(uploadTask, false));
        }

        return view;
    }

    @Override
    public int getPhoneThemeResId() {
        return -9999;
    }

    /**
     * Non-static so its callbacks reach the fragment's current fields; since the instance is
     * retained, these point at the rebuilt views after a rotation.
     */
    public class PhotoUploadTask extends AsyncTask<Bitmap, Double, Exception> {
        /**
         * Kept so onPostExecute can pass the uploaded image to the profile-edit fragment.
         */
        Bitmap bitmap;

        @Override
        public void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected Exception doInBackground(Bitmap... bitmaps) {
            try {
                String urlBase = BaseApplication.getBaseUrl();
                // The URL is the base URL, the fixed update path, then the customer short code
                // appended with no separator.
                String url = String.format("%s/homespotter/update_profile_photo/", urlBase);
                url += AppConfig.getInstance().getString("mraCustomerShortCode");

                bitmap = bitmaps[0];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                EditProfileData editData = BaseHttpService.getInstance().uploadFile(url, "agent_photo", baos.toByteArray(), new EditProfileMapper(), new ProgressListener() {

                    @Override
                    public void onProgress(double progress) {
                        publishProgress(progress);
                    }
                });
                // Success needs both a successful response and a photo URL; anything else falls
                // through to the generic error below.
                if (editData != null && editData.wasSuccessful()) {
                    String pictureUrl = editData.getPhotoUrl();
                    if (pictureUrl != null) {
                        saveAgentPhotoUrl(pictureUrl);
                        // upload was done
                        return null;
                    }
                }
            } catch (AldeVexException | IOException mrae) {
                // AldeVexException and IOException are returned as they are, so their own message
                // reaches the user.
                mrae.printStackTrace();
                return mrae;
            }

            String str = "There was a problem while attempting to update this photo to your profile. Please try again.";

            return new AldeVexException(str);
        }

        @Override
        public void onPostExecute(Exception error) {
            if (error == null) {
                if (cropView != null) {
                    // Order on success: mark the progress complete, broadcast the branding change,
                    // update the other fragments, then close.
                    cropView.setProgressComplete(true);
                }
                EventBusManager.post(new AgentEvent(null, AgentEvent.Type.BRANDED));
                AgentProfileEditFragment editFragment = (AgentProfileEditFragment) FragmentNavigator.findFragment(getFragmentManager(), AgentProfileEditFragment.TAG);
                // The edit fragment gets the local bitmap directly rather than loading it from the
                // new URL.
                if (editFragment != null && bitmap != null) {
                    editFragment.setAgentPhoto(bitmap);
                }
                AgentBrandingFragment brandingFragment = (AgentBrandingFragment) FragmentNavigator.findFragment(getFragmentManager(), AgentBrandingFragment.TAG);
                if (brandingFragment != null) {
                    brandingFragment.refreshAgentInfo();
                }
                dismissOrGoBack();
            } else {
                // On failure the buttons come back so the user can retry or cancel.
                setLoading(false);
                showErrorMessage(error.getMessage(), false);
            }
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            if (cropView != null) {
                // Progress is scaled by 100 for the crop view, so a reported 0.25 becomes 25.0.
                cropView.setProgress(100.0 * values[0]);
            }
        }
    }
}
