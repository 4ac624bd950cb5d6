/*
 * Shows a grid of photos fetched from a URL. Photos can be reordered by dragging, opened for
 * editing, added from camera or gallery, and deleted while in edit mode. A background task loads
 * the photos into photoOptions, which the adapter, item clicks and deletion all read. A delete
 * request carries the grid position, and onSuccess removes that item. Edit mode is a shared flag:
 * long-press turns it on and back turns it off, it survives recreation through saved state, and
 * setEditMode mirrors it into the FAB, the adapter and the hosting activity's listener.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.aldevex.DimenIds;
import com.aldevex.IdRes;
import com.aldevex.IntegerIds;
import com.aldevex.LayoutIds;
import com.aldevex.StringIds;
import com.aldevex.activities.EditListingPhotosActivity;
import com.aldevex.activities.EditPhotoActivity;
import com.aldevex.adapters.PhotoGridAdapter;
import com.aldevex.adapters.ProperInsetGridSpacingItemDecoration;
import com.aldevex.adapters.drag.PhotoDragCallback;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.tasks.ApiRequestTask;
import com.aldevex.branding.TaskUtils;
import com.aldevex.widgets.ProgressTextView;

import timber.log.Timber;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PhotoListFragment extends BaseDataFragment<PhotoOptions> implements ApiRequestTask.Listener, PhotoGridAdapter.PhotoViewHolder.PhotoGridListener {
    public static final String TAG = PhotoListFragment.class.getSimpleName();

    private static final String ARG_LOAD_PHOTOS_URL = "loadPhotosUrl";

    /**
     * Read from the arguments in onCreate and passed to fetchPhotoOptions on every load.
     */
    String photosUrl;
    /**
     * Written on the loader's worker thread and read on the main thread afterwards; it is null
     * until the first load succeeds or state is restored, and a failed load leaves the previous
     * value.
     */
    PhotoOptions photoOptions;

    PhotoGridAdapter photoAdapter;
    View rootView;
    FloatingActionButton fab;
    /**
     * Set only when the host is EditListingPhotosActivity; otherwise add-menu choices and
     * edit-mode changes are not reported anywhere.
     */
    PhotoListListener listener;

    /**
     * Saved in onSaveInstanceState, restored in onCreate and applied to the new views at the end
     * of createContentView.
     */
    boolean editMode;
    /**
     * Non-null while a load is pending; onPostExecute clears it when the load finishes.
     */
    LoadPhotoOptionsTask loadTask;
    /**
     * Stays null until the first delete is confirmed, and onCancel uses that to decide whether to
     * reload.
     */
    ApiRequestTask deleteTask;
    ProgressDialog progressDialog;

    public static PhotoListFragment newInstance(String photosUrl) {
        PhotoListFragment fragment = new PhotoListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_LOAD_PHOTOS_URL, photosUrl);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // photoAdapter already exists here because onCreate builds it before any view is created.
        rootView = inflater.inflate(LayoutIds.fragment_photo_list, container, false);

        if (rootView != null) {
            // The same column count drives both the layout manager's span and the spacing
            // decoration, so the insets match the columns.
            int count = getResources().getInteger(IntegerIds.photo_grid_column_count);
            RecyclerView grid = (RecyclerView) rootView.findViewById(android.R.id.list);
            grid.setAdapter(photoAdapter);
            grid.setHasFixedSize(true);
            grid.setLayoutManager(new GridLayoutManager(getActivity(), count));
            grid.addItemDecoration(new ProperInsetGridSpacingItemDecoration(0, count,
                getResources().getDimensionPixelSize(DimenIds.photo_grid_spacing)));

            // Enables drag-to-reorder of the photos in the grid
            ItemTouchHelper touchHelper = new ItemTouchHelper(new PhotoDragCallback(photoAdapter));
            touchHelper.attachToRecyclerView(grid);
            // The adapter keeps the helper so its view holders can start drags.
            photoAdapter.setItemTouchHelper(touchHelper);

            fab = (FloatingActionButton) rootView.findViewById(IdRes.addPhoto);
            if (fab != null) {
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAddPhotoMenu(view);
                    }
                });
            }

            if (TaskUtils.cancelTask(loadTask, false)) {
                setMessageVisible(true);
            }

            // Reapplies the current mode so a restored edit mode hides the new FAB and reaches the
            // adapter.
            setEditMode(editMode);
        }

        return rootView;
    }

    @Override
    public void closeActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void confirmDeletePhoto(View itemView, final int position) {
        AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
        d.setTitle("Delete Photo?");
        d.setMessage("Are you sure you want to delete this photo? This action cannot be undone.");
        d.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String deleteUrl;
                // The photo is looked up when Delete is pressed, using the position captured when
                // the dialog was opened.
                MraPhoto photo = photoAdapter.getPhoto(position);
                deleteUrl = photoOptions.getDeleteAction();

                Map<String, String> deleteParams = new HashMap<>();
                deleteParams.put("id", photo.getId());
                // The position travels with the request so that onSuccess, which receives a
                // position, can remove that grid item.
                deleteTask = ApiRequestTask.createTask(deleteUrl, position, deleteParams, PhotoListFragment.this);
                deleteTask.execute();
            }
        });
        d.setNegativeButton("Cancel", null);
        d.create();
        d.show();
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    @Override
    public int getPhoneThemeResId() {
        return FragmentNavigator.DEFAULT_CONTAINER_ID;
    }

    @Override
    public int getTabletThemeResId() {
        return FragmentNavigator.CONTAINER_ID;
    }

    @Override
    public int getTabId() {
        return StringIds.tab_photo;
    }

    public PhotoOptions getPhotoOptions() {
        return photoOptions;
    }

    @Override
    public void onAddPhotosRequested() {
        showAddPhotoMenu(fab);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Any other host leaves listener null.
        if (activity instanceof EditListingPhotosActivity) {
            listener = (PhotoListListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        photosUrl = getArguments().getString(ARG_LOAD_PHOTOS_URL);
        photoAdapter = new PhotoGridAdapter(this);

        // A fresh start loads from the network. On recreation, data returned by validateInputs is
        // reused. If there is none, the photos are reloaded unless handleCurrentException(true)
        // returns true.
        if (savedInstanceState == null) {
            loadPhotos();
        } else {
            editMode = savedInstanceState.getBoolean("editMode");
            photoOptions = validateInputs();
            if (photoOptions != null) {
                photoAdapter.setPhotoOptions(photoOptions);
                photoAdapter.setPhotos(photoOptions.getPhotoList());
                photoAdapter.refresh();
            } else if (!handleCurrentException(true)) {
                loadPhotos();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves edit mode and consumes the event; only a second press falls through to
        // the host.
        if (editMode) {
            setEditMode(false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Remove the temporary image files
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(dir + "/.exampleapp/");
        deleteRecursively(file);
    }

    @Override
    public void onItemClick(View itemView, int position) {
        // Taps do nothing in edit mode; the editor is started on the activity with request code 5,
        // so the result arrives in the activity, not this fragment.
        if (getActivity() != null && !editMode) {
            MraPhoto photo = photoAdapter.getPhoto(position);
            Intent intent = new Intent(getActivity(), EditPhotoActivity.class);
            intent.putExtra("editPhotoOptionsConstant", photoOptions);
            intent.putExtra("editPhotoFileConstant", photo);
            getActivity().startActivityForResult(intent, 5);
        }
    }

    @Override
    public void onItemLongClick(View itemView, int position) {
        // Long-press enters edit mode only when the loaded options allow deletion.
        if (photoOptions.canDelete()) {
            setEditMode(true);
        }
    }

    @Override
    public void onSuccess(int position, final int resultCode) {
        // Only result code 1 removes the item; any other code just dismisses the progress dialog.
        if (resultCode == 1) {
            photoAdapter.removeItem(position);
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onError(Exception e) {
        // When handleException returns false the whole list is reloaded; the dialog is dismissed
        // in both cases.
        if (!handleException(e)) {
            loadPhotos();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCancel() {
        // A cancel reloads the list only if no delete has been started yet in this fragment.
        if (deleteTask == null) {
            loadPhotos();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("editMode", editMode);
    }

    @Override
    public void onStop() {
        super.onStop();
        TaskUtils.cancelTask(loadTask, true);
    }

    @Override
    public void showProgress(int title, int message) {
        // The dialog is indeterminate and cannot be dismissed by the user, so it stays up until
        // hideProgress, onSuccess or onError dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), getStringOrNull(title), getStringOrNull(message), true, false);
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void deleteRecursively(File fileOrDirectory) {
        // Children are deleted first because File.delete only removes empty directories; a path
        // that does not exist is skipped silently, since delete returns false and nothing is
        // logged.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }

        if (fileOrDirectory.delete()) {
            Timber.d("Successfully deleted the temporary image file " + fileOrDirectory.getPath());
        }
    }

    public void loadPhotos() {
        // Clearing first keeps stale photos off the grid while the new load runs.
        photoAdapter.clear();

        loadTask = new LoadPhotoOptionsTask();
        loadTask.execute();
    }

    void showAddPhotoMenu(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        Menu menu = popup.getMenu();
        menu.clear();

        // Item id 1 means camera and 2 means gallery; that id is passed unchanged to
        // onAddOptionSelected.
        menu.add(1, 1, 0, "From Camera");
        menu.add(1, 2, 0, "From Gallery");

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int optionSelected = item.getItemId();
                if (listener != null) {
                    listener.onAddOptionSelected(optionSelected);
                }
                return false;
            }
        });

        popup.show();
    }

    protected void setEditMode(boolean value) {
        // This also works before the view exists, because fab is null-checked and the adapter is
        // created in onCreate.
        if (listener != null) {
            listener.onEditModeChanged(value);
        }

        if (fab != null) {
            if (value) {
                fab.hide();
            } else {
                fab.show();
            }
        }

        editMode = value;
        photoAdapter.setEditMode(value);
    }

    public void setEmptyViewVisible(boolean visible) {
        // Does nothing until createContentView has set rootView or when the layout has no empty
        // view.
        if (rootView != null) {
            View emptyView = rootView.findViewById(IdRes.emptyView);
            if (emptyView != null) {
                emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void setMessageVisible(boolean visible) {
        showLoadingMessage(getString(StringIds.photo_load_message), visible);
    }

    public void showLoadingMessage(String message, boolean visible) {
        if (rootView != null) {
            ProgressTextView messageView = (ProgressTextView) rootView.findViewById(IdRes.loadingMessage);
            if (messageView != null) {
                messageView.setVisibility(visible ? View.VISIBLE : View.GONE);
                messageView.setText(message);
            }
        }
    }

    public interface PhotoListListener {
        void onAddOptionSelected(int itemId);

        void onEditModeChanged(boolean editMode);
    }

    /**
     * Exceptions are returned rather than thrown so they reach onPostExecute on the main thread,
     * where the UI can react.
     */
    class LoadPhotoOptionsTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {
            try {
                photoOptions = ApiManager.getInstance().fetchPhotoOptions(photosUrl);
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception exception) {
            setMessageVisible(false);
            // handleException is also called with null after a successful load.
            handleException(exception);

            // The adapter is filled only on success; with, say, zero photos the empty view appears
            // and the grid stays blank.
            if (exception == null) {
                photoAdapter.setPhotoOptions(photoOptions);
                photoAdapter.setPhotos(photoOptions.getPhotoList());
                photoAdapter.refresh();
                photoAdapter.notifyDataSetChanged();
                setEmptyViewVisible(photoAdapter.getItemCount() == 0);
            }

            // Both results go to the base class, which onCreate later reads back through
            // validateInputs after recreation.
            setException(exception);
            setRetrievedData(photoOptions);

            loadTask = null;
        }

        @Override
        protected void onPreExecute() {
            setMessageVisible(true);
        }
    }
}
