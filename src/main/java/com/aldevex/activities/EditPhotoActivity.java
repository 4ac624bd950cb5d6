/*
 * Shows one PhotoEditFragment for a listing photo, built from the intent's extras only on first
 * creation. When both an MraPhoto and a file URI arrive, the MraPhoto wins; both paths get the
 * same PhotoOptions. Back goes to the fragment's cancelEdit instead of closing the screen
 * directly.
 */
package com.aldevex.activities;

import android.net.Uri;
import android.os.Bundle;

import com.aldevex.R;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.fragments.PhotoEditFragment;

/** One listing photo to add (extra "editPhotoFileUriConstant") or to view and edit ("editPhotoFileConstant"). */
public class EditPhotoActivity extends BaseActivity {
    private PhotoEditFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listing_details_action);
        // Finding the fragment by its container lets a recreated activity reuse the restored
        // fragment; the extras are read only when none exists.
        fragment = (PhotoEditFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (fragment == null) {
            MraPhoto photo = getIntent().getParcelableExtra("editPhotoFileConstant");
            PhotoOptions options = getIntent().getParcelableExtra("editPhotoOptionsConstant");
            Uri uri = getIntent().getParcelableExtra("editPhotoFileUriConstant");
            fragment = photo != null ? PhotoEditFragment.newInstanceForPhoto(photo, options) : PhotoEditFragment.newInstanceFromUri(uri, options);
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
        // Set after the fragment exists, restored or new, so the title comes from the fragment's
        // getTabId in both cases.
        setTitle(fragment.getTabId());
    }

    @Override
    public void onBackPressed() {
        fragment.cancelEdit();
    }
}
