/*
 * Downloads a PDF from the URL in the fragment arguments into an app cache folder, shows it in a
 * PDFView, and offers share, open-with and save actions on the result. createContentView binds the
 * views and starts DownloadPdfTask. The task reuses a cached file keyed by the URL or downloads it
 * with progress, then onPostExecute calls showPdf, which sets pdfFile. The menu actions stay
 * inactive until pdfFile is set. A page indicator fades in on each page change and hides after a
 * delay, and the scroll offset survives recreation through saved state.
 */
package com.aldevex.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.branding.TaskUtils;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.http.NetworkUtilsKt;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.PermissionUtil;
import com.aldevex.util.ValidationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import timber.log.Timber;

public class PdfViewerFragment extends BaseDialogFragment {

    /**
     * The simple class name also serves as the screen title returned below.
     */
    static final String TAG = PdfViewerFragment.class.getSimpleName();
    @Override
    public String getScreenTitle() { return TAG; }

    /**
     * pdfName defaults to an empty string when the argument is absent; pdfFile stays null until
     * showPdf runs, and onMenuItemClicked checks it.
     */
    String pdfName;
    File pdfFile;

    PDFView pdfView;
    View loadingView;
    TextView loadingText;
    ProgressBar loadingProgressBar;
    TextView pageIndicator;

    /**
     * Records whether the indicator is shown, so updatePageIndicator and createDivider animate
     * only when the state actually changes.
     */
    boolean pageIndicatorVisible;
    Handler hideHandler;
    Runnable hideRunnable;

    /**
     * downloadTask is kept so onDestroyView can cancel it and Retry can replace it;
     * pendingPositionOffset holds a restored scroll offset until loading completes, with 0 meaning
     * nothing to restore.
     */
    DownloadPdfTask downloadTask;
    float pendingPositionOffset = 0.0f;

    /**
     * Must run before the first updatePageIndicator call, which posts hideRunnable on hideHandler;
     * the no-argument Handler binds to the calling thread's looper, here the main thread.
     */
    private void initHideHandler() {
        hideHandler = new Handler();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                createDivider();
            }
        };
    }

    /**
     * Inputs go into the arguments bundle so they survive recreation; createContentView reads
     * pdfUrl and pdfName, and sharePdf reads annotation.
     */
    public static PdfViewerFragment newInstance(final String pdfUrl, final String pdfName, final HomeAnnotation annotation) {
        PdfViewerFragment f = new PdfViewerFragment();

        Bundle args = new Bundle();
        args.putString("pdfUrl", pdfUrl);
        args.putString("pdfName", pdfName);
        args.putParcelable("annotation", annotation);

        f.setArguments(args);
        return f;
    }

    @Override
    public int getExtraMenuResId() {
        return R.menu.pdf_menu;
    }

    @Override
    public boolean onMenuItemClicked(MenuItem item) {

        // With no downloaded file yet, or after a failed download, every item is reported as
        // unhandled.
        if (null == pdfFile) return false;

        int id = item.getItemId();

        if (id == R.id.shareMenuItem) {
            sharePdf();
            return true;
        }
        else if (id == R.id.openMenuItem) {
            openPdfWithExternalApp();
            return true;
        }
        else if (id == R.id.saveMenuItem) {
            savePdfToStorage(pdfFile, pdfName);
            return true;
        }

        return false;
    }

    /**
     * Copies the cached PDF into a folder named after the app at the external storage root. A
     * missing write permission makes checkPermission throw, and the request is made with code 5,
     * which onRequestPermissionsResult answers by calling this again.
     */
    private void savePdfToStorage(File pdfFile, String name) {
        String subdir = AppConfig.getInstance().getAppName();

        try {
            PermissionUtil.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            File download = new File(Environment.getExternalStorageDirectory(), subdir);
            if (! download.exists()) {
                Timber.d("Created HomeSpotter directory on SDCard: " +
                        download.mkdirs());
            }

            // For example "Report" becomes "Report.pdf", while "a.pdf" is left as is.
            if (! name.endsWith(".pdf")) name += ".pdf";
            File outputFile = new File(download, name);
            // A name resolving outside the folder, such as "../x.pdf", is rejected; the toast
            // appears only when both the check and the copy succeed, otherwise nothing is shown.
            if (isInsideDirectory(download, outputFile) && copyFile(pdfFile, outputFile)) {
                Toast.makeText(getContext(), "Saved to /SDCard/" + subdir + "/" + name, Toast.LENGTH_LONG).show();
            }
        }
        catch (PermissionDeniedException e) {
            PermissionUtil.requestPermissions(this,
                    "In order to save the PDF to your device, " +subdir+ " needs " +
                            "access to save to your devices external storage.", 5, e.getNeededPermissions());
        }
    }

    private void openPdfWithExternalApp() {
        // Expose the PDF to other apps through a content URI
        Intent pdfOpenIntent = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus ".provider" and must match a FileProvider
        // declared by the app, which throws if pdfFile lies outside the paths it exposes.
        Uri data = FileProvider.getUriForFile(getContext(),
                getContext().getApplicationContext().getPackageName() + ".provider",
                pdfFile);
        pdfOpenIntent.setDataAndType(data, "application/pdf");
        // The read grant lets the chosen viewer open the content URI; NO_HISTORY keeps that viewer
        // off the back stack once the user leaves it.
        pdfOpenIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
        // The chooser is shown on every open; if no app handles application/pdf, startActivity
        // throws the exception caught below.
        Intent openPdfIntent = Intent.createChooser(pdfOpenIntent, "Open with...");
        try {
            startActivity(openPdfIntent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "No apps were found that can handle a PDF file. " +
                    "Please install one to use this feature.", Toast.LENGTH_LONG).show();
        }
    }

    private void sharePdf() {
        // Copy PDF to the cache/hs-pdf directory so that it can be shared.
        File shareDirectory = new File(BaseApplication.getInstance().getCacheDir() + "/hs-pdf");
        // The copy takes the display name, or ".pdf" when that is empty, and sits beside the
        // hashed cache files; the containment check stops names with path segments from escaping
        // the folder.
        File copyDirectory = new File(shareDirectory, pdfName.isEmpty() ? ".pdf" : pdfName);
        if (!isInsideDirectory(shareDirectory, copyDirectory)) {
            return;
        }
        // FileOutputStream truncates an existing file, so sharing the same name twice overwrites
        // the earlier copy.
        if (!copyFile(pdfFile, copyDirectory)) {
            Toast.makeText(getContext(), "Unable to prepare the PDF for sharing.", Toast.LENGTH_LONG).show();
            return;
        }

        // Share the PDF
        ValidationUtils.shareFile(getContext(), copyDirectory);

        // The annotation may stay null when there are no arguments; it is passed to analytics
        // either way.
        Bundle args = getArguments();
        HomeAnnotation annotation = null;
        if (null != args) {
            annotation = args.getParcelable("annotation");
        }

        HsAnalytics.trackEvent(
                "ldp",
                "share attachment",
                null,
                null,
                null,
                annotation
        );
    }

    /**
     * Canonical paths resolve ".." and symbolic links; appending the separator keeps a sibling
     * such as "hs-pdf2" from matching "hs-pdf" and also excludes the directory itself. Any
     * IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the whole source with one transferTo call from offset 0 for the source size,
     * returning true only if no IOException was thrown; closing the streams also closes their
     * channels.
     */
    protected boolean copyFile(File src, File dest) {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dest);
            inChannel = inStream.getChannel();
            outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            return true;
        }
        catch (IOException e) {
            // Copy failed; reported through the return value
        }
        finally {
            try {
                if (null != inStream) inStream.close();
                if (null != outStream) outStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // Fades out the page indicator.
    public void createDivider() {
        // Runs from hideRunnable; the view is set GONE before the fade-out animation starts, and
        // nothing happens if the indicator is already hidden.
        if (pageIndicatorVisible) {
            pageIndicatorVisible = false;
            pageIndicator.setVisibility(View.GONE);
            pageIndicator.clearAnimation();
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(300);
            pageIndicator.startAnimation(anim);
        }
    }

    protected void showPdf(File fileToDownload) {
        // The page listener updates the indicator; the load listener applies the restored offset
        // once and resets it, so a later reload does not jump back.
        pdfView
                .fromFile(fileToDownload)
                .enableSwipe(true)
                .enableDoubletap(true)
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {
                        // PDFView pages are 0-based here, so the first page reads "Page 1 of N".
                        updatePageIndicator(page+1, pageCount);
                    }
                })
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int pageCount) {
                        if (null != pdfView) {
                            if (pendingPositionOffset != 0.0f) {
                                pdfView.setPositionOffset(pendingPositionOffset);
                                pendingPositionOffset = 0.0f;
                            }
                        }
                    }
                })
                .load();
        // Set after load is requested, which enables the menu actions from this point.
        pdfFile = fileToDownload;
    }

    protected void setLoadingVisible(boolean visible) {
        // The view fields stay null when createContentView returned early for a missing URL, hence
        // the null checks here and below.
        if (null != loadingView) {
            loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void setLoadingProgress(int progress) {
        if (null != loadingText) {
            // progress is a whole percentage from 0 to 100 supplied by onProgressUpdate.
            loadingText.setText("Loaded " +progress+ "%");
        }
        if (null != loadingProgressBar) {
            loadingProgressBar.setProgress(progress);
        }
    }

    public void updatePageIndicator(int currentPage, int totalPageCount) {
        pageIndicator.setText(String.format(Locale.getDefault(), "Page %d of %d", currentPage, totalPageCount));
        if (! pageIndicatorVisible) {
            pageIndicatorVisible = true;
            pageIndicator.setVisibility(View.VISIBLE);
            pageIndicator.clearAnimation();
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(300);
            pageIndicator.startAnimation(anim);
        }
        // Removing the pending hide before reposting restarts the 2250 ms countdown, so during
        // fast paging the indicator stays visible and fades 2.25 s after the last page change.
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable, 2250);
    }

    @Override
    public int getTabId() {
        return R.string.pdf_viewer_title;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Re-runs the save once for each granted entry when the code is 5; other request codes are
        // ignored, and a single requested permission gives one call.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case 5:
                        savePdfToStorage(pdfFile, pdfName);
                        break;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "progress" and read back into pendingPositionOffset by createContentView;
        // this relies on pdfView having been bound.
        outState.putFloat("progress", pdfView.getPositionOffset());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling when the view is destroyed makes onCancelled delete the partial file instead of showing it.
        TaskUtils.cancelTask(downloadTask, true);
    }

    // Deletes the oldest files until the cache is no larger than 10 MB.
    private void trimCache(File dir, long dirSize) {
        final long minDirSize = 10 * 1024 * 1024; // 10 MB
        File[] children = dir.listFiles();
        // Ascending lastModified order puts the oldest files first, so they are deleted first.
        Arrays.sort(children, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2)
            {
                return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
            }
        });
        // Starts from the measured size and subtracts each file's length whether or not its
        // deletion succeeds. Example: 14 MB with oldest files of 3 MB and 2 MB gives 11 MB after
        // the first, still above 10, then 9 MB, where the loop stops.
        long deletedSize = dirSize;
        int i = 0;
        while (deletedSize > minDirSize) {
            File file = children[i];
            if (file != null) {
                Timber.d("");
                deletedSize -= file.length();
                if (file.delete()) {
                    Timber.d("Successfully deleted file to reduce cache size");
                }
                else {
                    Timber.d("Unable to delete file to reduce cache size");
                }
            }
            i++;
        }
        // Re-measures the directory so the log shows the size before and after trimming.
        Timber.d("Before: " + dirSize + " -> " + directorySize(dir));
    }

    private long directorySize(File dir) {
        // Sums file lengths recursively through subdirectories; a missing directory gives 0, and
        // the limit is used only in the log line.
        long dirSize = 0;
        long dirSizeLimit = 10 * 1024 * 1024;
        if (dir.exists()) {
            for (File file : dir.listFiles()) {
                dirSize += (file.isFile()) ? file.length() : directorySize(file);
            }
        }
        Timber.d("Directory size: " + dirSize + " > " + dirSizeLimit);
        return dirSize;
    }

    private File getCacheFile(String downloadPath) {
        File outputFile;
        // String.hashCode can be negative, giving names such as "hs-12345.pdf"; the same URL
        // always maps to the same file, which lets doInBackground reuse an earlier download.
        String urlHash = String.valueOf(downloadPath.hashCode());
        String fileName = "hs" +urlHash+ ".pdf";
        File cacheDirectory = new File(getContext().getCacheDir(), "hs-pdf");

        long dirSize = directorySize(cacheDirectory);
        // Trimming is considered only when the directory already existed and runs before the new
        // file is written, so the cache can exceed 10 MB after this download.
        if (!cacheDirectory.exists() && cacheDirectory.mkdir()) {
            Timber.d("Successfully created /pdf directory");
        }
        else if (dirSize > (10 * 1024 * 1024)) {
            trimCache(cacheDirectory, dirSize);
        }

        Timber.d("Hashed file name: " + fileName);
        outputFile = new File(cacheDirectory, fileName);
        return outputFile;
    }

    @Override
    protected View createContentView(LayoutInflater inflater,
                                     ViewGroup container,
                                     Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pdf_viewer_fragment, container, false);

        // Without a URL an error is shown and null is returned, so no download starts and the view
        // fields remain null.
        String pdfUrl = getArguments().getString("pdfUrl");
        if (null == pdfUrl) {
            showErrorMessage("Unknown file found!", true);
            return null;
        }

        if (savedInstanceState != null) {
            // Kept until the load listener in showPdf can apply it.
            pendingPositionOffset = savedInstanceState.getFloat("progress");
        }

        pdfName = getArguments().getString("pdfName", "");
        Timber.d("File: " + pdfName + " " +pdfUrl);

        loadingView = rootView.findViewById(R.id.loadingView);
        loadingText = rootView.findViewById(R.id.loadingText);
        pageIndicator = rootView.findViewById(R.id.pageIndicator);
        initHideHandler();

        loadingProgressBar = rootView.findViewById(R.id.loadingProgressBar);
        // Tints the progress drawable with the primary colour at alpha 195 out of 255.
        Drawable d = loadingProgressBar.getProgressDrawable();
        if (d != null) {
            int color = ContextCompat.getColor(getContext(), R.color.primary);
            d.setColorFilter(Color.argb(195, Color.red(color), Color.green(color), Color.blue(color)), PorterDuff.Mode.SRC_IN);
        }

        pdfView = rootView.findViewById(R.id.pdfView);
        // Started last, after every view is bound, because the task's main-thread callbacks use
        // them.
        downloadTask = new DownloadPdfTask();
        downloadTask.execute(pdfUrl);

        return rootView;
    }

    /**
     * Takes the URL, reports progress as a percentage, and returns null on success or the
     * Exception that stopped it; doInBackground runs on a worker thread and the other callbacks
     * run on the main thread.
     */
    class DownloadPdfTask extends AsyncTask<String, Double, Exception> {
        File outputFile;
        String url;

        @Override
        protected void onPreExecute() {
            setLoadingVisible(true);
        }

        @Override
        protected Exception doInBackground(String... params) {
            HttpURLConnection httpConnection = null;
            OutputStream outputStream = null;
            InputStream inputStream = null;
            int bytesRead, size = 0;
            long totalBytesRead = 0;
            byte[] buffer;

            try {
                // Kept in a field so the Retry button can run a new task with the same URL.
                this.url = params[0];
                HsAnalytics.trackEvent("web integration", "attachment", this.url);
                outputFile = getCacheFile(this.url);

                // Reuse the cached file if it was already downloaded.
                if (outputFile.exists()) {
                    Timber.d("Same PDF file was found, no need to make HTTP call!");
                    // Returning null makes onPostExecute show the cached file without any network
                    // request.
                    return null;
                }

                Timber.d("Download required; making HTTP request now...");
                URL pdfUrl = new URL(this.url);
                if (pdfUrl.getProtocol().equalsIgnoreCase("http")) {
                    pdfUrl = new URL(this.url.replace("http://", "https://"));
                    Timber.w("Non-secure url, replacing http with https: %s", this.url);
                }

                httpConnection = (HttpURLConnection) pdfUrl.openConnection();
                NetworkUtilsKt.configureConnection(httpConnection);

                AppConfig.getInstance().addRequestHeaders(httpConnection);
                httpConnection.connect();

                // One redirect is followed by hand, sending the Set-Cookie value back as Cookie;
                // the next getResponseCode issues that request, and a further redirect falls into
                // the error branch as non-200.
                switch (httpConnection.getResponseCode()) {
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                        String newUrl = httpConnection.getHeaderField("Location");
                        String cookies = httpConnection.getHeaderField("Set-Cookie");
                        httpConnection = (HttpURLConnection) new URL(newUrl).openConnection();
                        NetworkUtilsKt.configureConnection(httpConnection);
                        httpConnection.setRequestProperty("Cookie", cookies);
                        Timber.d("Redirect to URL : " + newUrl);
                        break;
                    default:
                        // Do Nothing
                        break;
                }

                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    Timber.d("File path: " + outputFile.getPath());

                    // getContentLength returns -1 when the length is unknown, in which case no
                    // progress is published.
                    size = httpConnection.getContentLength();
                    inputStream = httpConnection.getInputStream();
                    outputStream = new FileOutputStream(outputFile);

                    buffer = new byte[4096];
                    while ((bytesRead = inputStream.read(buffer)) != -1) {

                        // Checked once per 4096-byte chunk; the partial file is left for
                        // onCancelled, which AsyncTask calls instead of onPostExecute after
                        // cancellation.
                        if (isCancelled()) {
                            inputStream.close();
                            return null;
                        }
                        totalBytesRead += bytesRead;
                        if (size > 0) {
                            // The multiplication is done in long to avoid overflow and the
                            // division truncates, e.g. 1,048,576 of 4,194,304 bytes gives 25.
                            publishProgress((double)(100l*totalBytesRead/size));
                        }
                        outputStream.write(buffer, 0, bytesRead);
                    }

                } else {
                    // Any status other than 200 after the redirect step becomes an error carrying
                    // the code.
                    return new AldeVexException("Invalid response code: "+httpConnection.getResponseCode());
                }
            } catch (Exception e) {
                Timber.e(e);
                // Every exception is returned rather than thrown, so onPostExecute receives it on
                // the main thread.
                return e;
            }
            finally {
                try {
                    // Runs on success, error and cancellation paths alike.
                    if (null != outputStream) outputStream.close();
                    if (null != inputStream) inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (null != httpConnection)
                    httpConnection.disconnect();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            // Converts the percentage to an int for the text and progress bar.
            setLoadingProgress( values[0].intValue() );
        }

        @Override
        protected void onCancelled(Exception result) {
            // Deletes the partial download so a later run does not mistake it for a cached file.
            if (null != outputFile && outputFile.exists()) {
                Timber.d("Task was cancelled. Deleting file: " +outputFile.delete());
            }
        }

        @Override
        protected void onPostExecute(final Exception result) {

            setLoadingVisible(false);

            // A null result with a file means either a fresh download or a cache hit.
            if (null == result && null != outputFile) {
                showPdf(outputFile);
            }
            else if (null != result) {
                result.printStackTrace();
                // A failed download is deleted so the cache check cannot reuse a broken file on
                // the next attempt.
                if (null != outputFile && outputFile.exists()) {
                    Timber.d("Task failed. Deleting file: " +outputFile.delete());
                }
                if (null != result.getMessage() && result.getMessage().startsWith("Cleartext HTTP")) {
                    Timber.e(result);
                }
                // The retry dialog needs an attached activity; without one the error is only
                // logged.
                if (null != getActivity()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Error");
                    builder.setMessage("Uh oh, an error occurred while downloading the PDF. Would you like to retry?");
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel closes the whole hosting activity, not just this fragment.
                            getActivity().finish();
                        }
                    });
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // An AsyncTask instance can execute only once, so Retry creates a new
                            // one and stores it so that onDestroyView cancels the current task.
                            downloadTask = new DownloadPdfTask();
                            downloadTask.execute(url);
                        }
                    });
                    builder.show();
                }
            }
        }
    }
}
