/*
 * Host action ["@downloads"]: DownloadManager carries out the downloads the app enqueued: it fetches
 * each URL into the request's destination file, marks it successful (or failed) and sends
 * ACTION_DOWNLOAD_COMPLETE with its id to the app, as Android does when a download ends.
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.shadows.ShadowDownloadManager;

public class Downloads {

    private static final Set<DownloadManager.Request> done = new HashSet<>();

    public static void run(Page page, JsonArray args) {
        Context app = page.activity.getApplicationContext();
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id = 0, found = 0; found < manager.getRequestCount(); id++) {
            DownloadManager.Request request = manager.getRequest(id);
            if (request == null) continue;
            found++;
            if (!done.add(request)) continue;
            ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
            try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
                File file = new File(shadow.getDestination().getPath());
                file.getParentFile().mkdirs();
                shadow.setTotalSize(Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING));
                shadow.setBytesSoFar(shadow.getTotalSize());
                shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                page.print("download " + id + " failed: " + e);
                shadow.setStatus(DownloadManager.STATUS_FAILED);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        page.idle();
    }
}
