package com.aldevex.activities;

/** The screen of a listing's photo upload action ("editPhotoUrlConstant"); the agent tools give it its photo list. */
public class EditListingPhotosActivity extends BaseActivity {
}
