/*
 * Hosts a PhotoListFragment for one listing's photos and adds new ones to it. Choosing camera or
 * gallery starts another app for an image, which ends up in a new JPEG file under
 * Pictures/.exampleapp. That file's URI is sent to EditPhotoActivity together with the list's
 * photo options, and when that screen returns OK the list loads its photos again. cameraUri is
 * kept across recreation through onSaveInstanceState and onCreate, because the activity can be
 * recreated while the camera app is in front.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.aldevex.R;
import com.aldevex.fragments.PhotoListFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** The screen of a listing's photo upload action ("editPhotoUrlConstant"): its photos, added from the camera or gallery. */
public class EditListingPhotosActivity extends BaseActivity implements PhotoListFragment.PhotoListListener {
    private PhotoListFragment fragment;
    private Uri cameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable("cameraUri");
        }
        setContentView(R.layout.activity_listing_details_action);
        setTitle(R.string.edit_photos_title);
        // Looking the fragment up by tag first lets a recreated activity keep the fragment the
        // FragmentManager restored instead of adding a second one.
        fragment = (PhotoListFragment) getSupportFragmentManager().findFragmentByTag(PhotoListFragment.TAG);
        if (fragment == null) {
            fragment = PhotoListFragment.newInstance(getIntent().getStringExtra("editPhotoUrlConstant"));
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment, PhotoListFragment.TAG).commit();
        }
    }

    /** 1: the camera, 2: the gallery; the picked image is kept in Pictures/.exampleapp/ until the list closes. */
    @Override
    public void onAddOptionSelected(int itemId) {
        if (itemId == 1) {
            File file = newImageFile();
            cameraUri = Uri.fromFile(file);
            // The camera app gets a FileProvider content URI with write permission to fill the
            // file, while cameraUri keeps the plain file URI that is later handed to
            // EditPhotoActivity.
            Uri output = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 1);
        } else {
            // Any itemId other than 1 opens the gallery picker, not only 2.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 2);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraUri", cameraUri);
    }

    @Override
    public void onEditModeChanged(boolean editMode) {
        setTitle(editMode ? R.string.edit_photos_edit_mode : R.string.edit_photos_title);
    }

    private File newImageFile() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".exampleapp");
        dir.mkdirs();
        // Each call gives a new photo_<current millis>.jpg path in Pictures/.exampleapp and
        // creates the folder on first use; the file itself is written later by the camera or by
        // the copy in onActivityResult.
        return new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result of any request does nothing, leaving the list as it was.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Request 5 is EditPhotoActivity finishing with OK, so the list fetches its photos again
        // instead of opening another editor.
        if (requestCode == 5) {
            fragment.loadPhotos();
            return;
        }
        // For the camera request the image is already in the file at cameraUri, written by the
        // camera app.
        Uri uri = cameraUri;
        if (requestCode == 2) {
            File file = newImageFile();
            // A gallery pick arrives as a content URI; its bytes are copied into a new local file
            // so EditPhotoActivity gets a file URI in both cases. If reading or copying fails, an
            // error dialog shows and no editor opens.
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                showError(getString(R.string.photo_pick_error), false);
                return;
            }
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(this, EditPhotoActivity.class);
        intent.putExtra("editPhotoFileUriConstant", uri);
        intent.putExtra("editPhotoOptionsConstant", fragment.getPhotoOptions());
        startActivityForResult(intent, 5);
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back press first; the screen closes only when the fragment reports
        // it did not handle it.
        if (!fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
