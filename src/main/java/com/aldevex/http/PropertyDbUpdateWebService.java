/*
 * Runs as an Android background task that replaces the host's listing database with a fresh
 * download. The work thread fetches the file into memory, checks it and writes it over the host's
 * file; progress, the outcome and any stored error reach the listener on the main thread through
 * the task's callbacks. Each callback skips a null listener, so it should be set before the task
 * starts.
 */
package com.aldevex.http;

import android.content.Context;
import android.os.AsyncTask;

import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.PropertyDatabaseValidationException;
import com.aldevex.search.ByteReader;
import com.aldevex.search.MapHost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.CRC32;

/**
 * Downloads the listing database from the host's source, checks it (magic, the config's database
 * version, length, CRC32 of the body) and puts it in place of the host's file.
 */
public class PropertyDbUpdateWebService extends AsyncTask<Void, Double, PropertyDbUpdateWebService.UpdateStatus> {
    public enum UpdateStatus { SUCCESS, FAILED, CANCELLED }

    private final Context context;
    private final MapHost database;
    private PropertyDbUpdateListener listener;
    private Exception error;

    public PropertyDbUpdateWebService(Context context, MapHost database) {
        this.context = context;
        this.database = database;
    }

    public void setUpdateListener(PropertyDbUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    protected UpdateStatus doInBackground(Void... params) {
        try {
            // The host's source URL passes through replaceBaseUrl before opening, then gets the
            // shared connection setup and the config's request headers.
            HttpURLConnection connection = (HttpURLConnection) NetworkUtilsKt.replaceBaseUrl(new URL(database.getSourceUrl())).openConnection();
            NetworkUtilsKt.configureConnection(connection);
            AppConfig.getInstance().addRequestHeaders(connection);
            if (connection.getResponseCode() >= 400) {
                // readResponse throws for any status of 400 or more, so an error status ends as
                // FAILED with the server's message as the error.
                HttpUtil.readResponse(connection);
            }
            // getContentLength is -1 when the server sends no length; progress is then never
            // published.
            int length = connection.getContentLength();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Checking isCancelled each chunk stops the download early; the partial data is
                // then dropped below.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    out.write(buffer, 0, n);
                    if (length > 0) {
                        publishProgress((double) out.size() / length);
                    }
                }
            }
            if (isCancelled()) {
                return UpdateStatus.CANCELLED;
            }
            byte[] data = out.toByteArray();
            // Validation runs before anything is touched, so a bad download leaves the old file in
            // place.
            validate(data);
            // Holding the host's lock keeps other code that locks the same host from running
            // between the close and the overwrite.
            synchronized (database) {
                database.closeDatabase();
                Files.write(database.getFile().toPath(), data);
            }
            return UpdateStatus.SUCCESS;
        } catch (Exception e) {
            // The exception is kept for onPostExecute, which hands it to the listener on the main
            // thread.
            error = e;
            return UpdateStatus.FAILED;
        }
    }

    private static void validate(byte[] data) throws PropertyDatabaseValidationException {
        if (data.length < MapHost.HEADER_SIZE || data[0] != 'L' || data[1] != 'S' || data[2] != 'D' || data[3] != 'B') {
            throw new PropertyDatabaseValidationException("Not a listing database");
        }
        // The int read at offset 4 must equal the config's mraDatabaseVersion.
        if (ByteReader.readInt(data, 4) != AppConfig.getInstance().getInt("mraDatabaseVersion")) {
            throw new PropertyDatabaseValidationException("Wrong listing database version");
        }
        CRC32 crc = new CRC32();
        // The checksum covers only the bytes after the header.
        crc.update(data, MapHost.HEADER_SIZE, data.length - MapHost.HEADER_SIZE);
        // The int at offset 12 must equal the whole download's length and the one at offset 8 the
        // CRC32, compared as a signed int through the cast.
        if (ByteReader.readInt(data, 12) != data.length || ByteReader.readInt(data, 8) != (int) crc.getValue()) {
            throw new PropertyDatabaseValidationException("Damaged listing database");
        }
    }

    @Override
    protected void onProgressUpdate(Double... values) {
        if (listener != null) {
            listener.onPropertyUpdateProgress(context.getString(R.string.msg_downloading_listings), values[0]);
        }
    }

    @Override
    protected void onPostExecute(UpdateStatus status) {
        if (listener == null) {
            return;
        }
        if (status == UpdateStatus.SUCCESS) {
            listener.onPropertyUpdateComplete(status);
        } else if (status == UpdateStatus.CANCELLED) {
            listener.onPropertyUpdateCancelled();
        } else {
            listener.onPropertyUpdateFailed(error);
        }
    }

    @Override
    protected void onCancelled(UpdateStatus status) {
        if (listener != null) {
            listener.onPropertyUpdateCancelled();
        }
    }
}
