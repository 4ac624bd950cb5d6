/*
 * Runs the property database download through PropertyDbUpdateWebService on the AsyncTask thread
 * pool, acts as that task's listener and forwards each callback to one optional outer listener. A
 * completed update stores the current time under "lastListingDbUpdate", which isUpdateDue reads
 * back. A validation failure closes and deletes the database and starts the download again. The
 * restarted flag and whether the database has an alternate source decide if another retry happens
 * and which source it uses. A config flag can skip the download and report success at once.
 */
package com.aldevex.search;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.aldevex.BaseApplication;
import com.aldevex.ResourceIds2;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.PropertyDatabaseValidationException;
import com.aldevex.http.PropertyDbUpdateListener;
import com.aldevex.http.PropertyDbUpdateWebService;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class PropertyDbUpdater implements PropertyDbUpdateListener
{
  /**
   * Shared by isUpdateDue as the staleness threshold and as the default for a missing timestamp.
   */
  private static final long updateIntervalMillis = TimeUnit.MINUTES.toMillis(15);

  private PropertyDbUpdateWebService webService;
  private PropertyDbUpdateListener listener;
  /**
   * False until the first restart. On a second validation failure, a retry happens only if an
   * alternate source exists, and that retry switches to it.
   */
  private boolean restarted = false;
  private MapHost database = BaseApplication.getMapHost();

  public static boolean isUpdateDue()
  {
    PackageInfo packageInfo = BaseApplication.getPackageInfo();
    SharedPreferences sharedPreferences = BaseApplication.getPreferences();
    long updateIntervalMillis = PropertyDbUpdater.updateIntervalMillis;
    long lastUpdate = sharedPreferences.getLong("lastListingDbUpdate", updateIntervalMillis);
    // Due when the last saved update is more than 15 minutes old, or the app package was installed
    // or updated after the last saved update. The default equals the interval, so a missing key
    // counts as very old and is always due.
    return (lastUpdate < System.currentTimeMillis() - updateIntervalMillis
      || packageInfo != null && packageInfo.lastUpdateTime > lastUpdate);
  }

  private static boolean hasLowStorage()
  {
    StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
    // API 18 and later reads available bytes directly. Older versions multiply block size by
    // available blocks, with a cast to long so the int product cannot overflow. Below 100000 bytes
    // counts as low storage.
    boolean atFreeSpaceLimit = Build.VERSION.SDK_INT >= 18 ? stat.getAvailableBytes() < 100000L : (long) stat.getBlockSize() * stat.getAvailableBlocks() < 100000;
    return atFreeSpaceLimit;
  }

  private void saveUpdateTime()
  {
    SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
    editor.putLong("lastListingDbUpdate", System.currentTimeMillis());
    // apply updates the in-memory preferences at once and writes to disk in the background, so
    // isUpdateDue sees the new time right away.
    editor.apply();
  }

  @Override
  public void onPropertyUpdateComplete(PropertyDbUpdateWebService.UpdateStatus updateStatus)
  {
    Timber.d("onPropertyUpdateComplete");
    saveUpdateTime();
    if (listener != null)
      listener.onPropertyUpdateComplete(updateStatus);
  }

  @Override
  public void onPropertyUpdateCancelled()
  {
    Timber.d("onPropertyUpdateCancelled");
    if (listener != null)
      listener.onPropertyUpdateCancelled();
  }

  @Override
  public void onPropertyUpdateProgress(String message, double percentComplete)
  {
    if (listener != null)
      listener.onPropertyUpdateProgress(message, percentComplete);
  }

  @Override
  public void onPropertyUpdateFailed(Exception e)
  {
    Resources rsrc = BaseApplication.getAppResources();
    // First failure: restarted is false, so setUseAlternateSource(false) and the primary source is
    // tried again. Second failure: a retry happens only when hasAlternateSource is true, and then
    // setUseAlternateSource(true).
    if (e instanceof PropertyDatabaseValidationException && (!restarted || database.hasAlternateSource()))
    {
      Timber.d("Restarting database update because of failure!");
      try
      {
        database.closeDatabase();
        database.deleteDatabase();
        database.setUseAlternateSource(restarted && database.hasAlternateSource());
        // Goes through this class's own progress method, so the outer listener sees the restart
        // message at 0%.
        onPropertyUpdateProgress(rsrc.getString(ResourceIds2.msgRestartingUpdate), 0.0);
        startUpdate();
        // Set only after startUpdate returns. If an IOException is thrown before this line,
        // restarted keeps its old value.
        restarted = true;
      }
      catch (IOException ioException)
      {
        Timber.e("Error restarting property database update %s", ioException);
        if (listener != null)
          listener.onPropertyUpdateFailed(new Exception(rsrc.getString(ResourceIds2.errorUpdateFailed)));
      }
    }
    else if (listener != null)
    {
      // The original exception is replaced by one that carries only a user-facing message. The
      // low-storage text is chosen only for an IOException while under 100000 bytes are free.
      String errorMessage = e instanceof IOException && hasLowStorage() ? rsrc.getString(ResourceIds2.errorLowStorage) : rsrc.getString(ResourceIds2.errorUpdateFailed);
      listener.onPropertyUpdateFailed(new Exception(errorMessage));
    }
  }

  public void setListener(PropertyDbUpdateListener listener)
  {
    this.listener = listener;
  }

  public void startUpdate()
  {
    // With the bypass flag on, no download runs and the saved update time is not touched.
    if (AppConfig.getInstance().getBoolean("mraEnableMobileDbBypass"))
    {
      if (listener != null)
        listener.onPropertyUpdateComplete(PropertyDbUpdateWebService.UpdateStatus.SUCCESS);
    }
    else
    {
      // A new task is built each time because an AsyncTask instance can be executed only once. A
      // restart after failure therefore needs a fresh instance.
      webService = new PropertyDbUpdateWebService(BaseApplication.getAppContext(), database);
      webService.setUpdateListener(this);
      webService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }
}
