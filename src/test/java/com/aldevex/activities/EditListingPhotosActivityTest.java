package com.aldevex.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** A listing's photo upload action: the agent lists, adds, edits and deletes the listing's photos. */
@RunWith(RobolectricTestRunner.class)
public class EditListingPhotosActivityTest {
    private StubServer server;
    /**
     * The base URL plus /photos/ and the listing's iu value; both the app's action and
     * serverPhotos use it.
     */
    private String photosUrl;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start(0);
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
        // Reads the listing as the server returns it, so the photos URL uses the listing's real iu
        // value.
        JSONObject listing = get(server.getBaseUrl() + "/listings/annotations?ids=1001").getJSONArray("listings").getJSONObject(0);
        photosUrl = server.getBaseUrl() + "/photos/" + listing.getString("iu");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static byte[] read(String url) throws Exception {
        // Plain HTTP from the test thread, outside the app, so the server is checked directly; the
        // stream is closed even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static JSONObject get(String url) throws Exception {
        // The body is decoded as UTF-8 and must be a JSON object, or this throws.
        return new JSONObject(new String(read(url), StandardCharsets.UTF_8));
    }

    private JSONArray serverPhotos() throws Exception {
        return get(photosUrl).getJSONArray("photos");
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms each round, so about five
     * seconds at most; the final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the photo list as the listing details page does, through its action screen. */
    private EditListingPhotosActivity openFromDetails() throws Exception {
        WidgetActionEvent event = new WidgetActionEvent(WidgetType.Actions, new Action(2, "Edit photos", "photoupload://" + photosUrl));
        // The event carries the listing itself, as read from the server.
        event.setAnnotation(new HomeAnnotation(get(server.getBaseUrl() + "/listings/annotations?ids=1001").getJSONArray("listings").getJSONObject(0), null));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListingDetailsActionActivity.class).putExtra("widgetAction", event);
        ListingDetailsActionActivity action = Robolectric.buildActivity(ListingDetailsActionActivity.class, intent).setup().get();
        // The editor is built from the intent the action screen actually started, not from one
        // made by hand.
        EditListingPhotosActivity activity = Robolectric.buildActivity(EditListingPhotosActivity.class,
                shadowOf(action).getNextStartedActivity()).setup().get();
        // The listing has one stored photo at the start, so the grid is ready once it shows one
        // item.
        waitFor(() -> grid(activity).getAdapter().getItemCount() == 1);
        return activity;
    }

    private static RecyclerView grid(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    private static void clickPhoto(Activity activity, int position, boolean longClick) {
        RecyclerView grid = grid(activity);
        // RecyclerView binds view holders only after a layout pass; without measuring and laying
        // it out, findViewHolderForAdapterPosition would return null.
        grid.measure(1000, 1000);
        grid.layout(0, 0, 1000, 1000);
        if (longClick) {
            grid.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        } else {
            grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        }
        // Idles so that whatever the click posted, such as a started screen or a dialog, is in
        // place.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a title into the photo screen the list started and saves it; returns the finished screen. */
    private static EditPhotoActivity submit(Intent started, String title) throws Exception {
        EditPhotoActivity edit = Robolectric.buildActivity(EditPhotoActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits until the submit button is shown before typing and submitting.
        waitFor(() -> edit.findViewById(R.id.submitButton).isShown());
        ((TextInputLayout) edit.findViewById(R.id.titleInput)).getEditText().setText(title);
        edit.findViewById(R.id.submitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return edit;
    }

    /**
     * Writes an 8 by 8 PNG of one solid colour to a temp file; it is small and fixed, so its bytes
     * can be compared with what the server stores.
     */
    private File pickedImage() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Picks the image from the gallery through the add button's menu; returns the photo screen's intent. */
    private Intent pickFromGallery(EditListingPhotosActivity activity, File image) {
        activity.findViewById(R.id.addPhoto).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // In these tests menu item 2 is the gallery and item 1 the camera.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(2));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the gallery request with the file's URI, as a picker would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The list then starts the photo screen for a result, and that intent is what submit
        // needs.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void theListShowsTheListingsPhotosAndAPickedImageWithATitleIsUploaded() throws Exception {
        EditListingPhotosActivity activity = openFromDetails();
        File image = pickedImage();
        Intent started = pickFromGallery(activity, image);
        EditPhotoActivity edit = submit(started, "Kitchen");
        // The edit screen finishes once the upload has gone through, with RESULT_OK.
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // Index 1, because the new photo follows the one stored before it.
        JSONObject added = serverPhotos().getJSONObject(1);
        assertEquals("Kitchen", added.getString("title"));
        // The bytes the server serves back equal those of the picked file, so the image went up
        // unchanged.
        assertArrayEquals(java.nio.file.Files.readAllBytes(image.toPath()), read(added.getString("url")));

        // Robolectric does not pass the edit screen's result back on its own, so it is delivered
        // here; only then does the list reload to two photos.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        waitFor(() -> grid(activity).getAdapter().getItemCount() == 2);
    }

    @Test
    public void theCameraWritesThroughTheAppsFilesAndItsPhotoIsOffered() throws Exception {
        // as on a device, the public folders lie in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        EditListingPhotosActivity activity = openFromDetails();
        activity.findViewById(R.id.addPhoto).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 is the camera.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1));
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera is given a content URI to write to, not a file path.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        byte[] photo = Files.readAllBytes(pickedImage().toPath());
        // The test plays the camera: it writes the photo to a subfolder of Pictures under the
        // URI's last path segment.
        Files.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".exampleapp/" + output.getLastPathSegment()).toPath(), photo);
        // The camera returns no data, so the screen has to use the URI it handed out.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // The photo screen receives a file URI whose contents match what the camera wrote.
        Uri taken = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra("editPhotoFileUriConstant");
        assertArrayEquals(photo, Files.readAllBytes(new File(taken.getPath()).toPath()));
    }

    @Test
    public void anAddWithoutTheRequiredTitleIsRefused() throws Exception {
        EditListingPhotosActivity activity = openFromDetails();
        // Submitted with an empty title.
        EditPhotoActivity edit = submit(pickFromGallery(activity, pickedImage()), "");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal shows as an alert, and the screen stays open.
        assertTrue(shadowOf(alert).getMessage().toString().contains("Title is required"));
        assertTrue(!edit.isFinishing());
        // Only the original photo is on the server.
        assertEquals(1, serverPhotos().length());
    }

    @Test
    public void editingATitleReachesTheServerAndDeletingRemovesThePhoto() throws Exception {
        EditListingPhotosActivity activity = openFromDetails();
        // A plain tap on a photo opens it for editing.
        clickPhoto(activity, 0, false);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        EditPhotoActivity edit = submit(started, "Living room");
        waitFor(edit::isFinishing);
        // The new title is stored on the server against the same photo.
        assertEquals("Living room", serverPhotos().getJSONObject(0).getString("title"));

        // After a long press, a tap on the photo asks to confirm its deletion instead of opening
        // it.
        clickPhoto(activity, 0, true);
        clickPhoto(activity, 0, false);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The grid empties once the delete has run; the next line checks the server as well.
        waitFor(() -> grid(activity).getAdapter().getItemCount() == 0);
        assertEquals(0, serverPhotos().length());
    }
}
