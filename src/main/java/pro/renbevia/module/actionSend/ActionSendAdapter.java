/*
 * Shares text or downloaded files through the Android share sheet and logs which app the user
 * picked to Firebase Analytics. For plain text, send opens the chooser at once. For files, send
 * queues each one with DownloadManager into the app's external Downloads directory, and
 * onDownloadComplete then calls actionSend, which builds the share intent from FileProvider URIs.
 * isReady blocks new requests from the moment downloads are queued until sharing starts or a
 * download fails, and filesCount tracks finished downloads. The request and the analytics instance
 * live in static fields because the system-created ChooserReceiver reads them through
 * notifyFirebase.
 */
package pro.renbevia.module.actionSend;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import pro.renbevia.model.requestDataObjects.actionSend.ActionSend;

public class ActionSendAdapter
{
     private Activity activity;
     /**
      * Static so the system-created ChooserReceiver can log events; each new adapter replaces it.
      */
     private static FirebaseAnalytics mFirebaseAnalytics;

     /**
      * False while the downloads of one request are in flight; send drops calls until it is true
      * again.
      */
     private boolean isReady = true;
     /**
      * Successful downloads counted for a multi-file request; reset to zero whenever the receiver
      * is unregistered.
      */
     private int filesCount = 0;

     /**
      * The request being served, kept static for notifyFirebase; each accepted send overwrites it.
      */
     private static ActionSend actionSend;

     public ActionSendAdapter(Activity act)
     {
          activity = act;
          mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
     }

     public void send(ActionSend actionSend)
     {
         // A call made while isReady is false is dropped without any feedback to the caller.
         if(isReady)
         {
              // Every file name is checked through getDownloadFile before any state changes, so a
              // name that escapes the Downloads directory throws IllegalArgumentException while
              // isReady is still true.
              if(actionSend.file != null)
                   getDownloadFile(actionSend.file.fileName);
              else if(actionSend.files != null)
              {
                   for (ActionSend.File file : actionSend.files)
                        getDownloadFile(file.fileName);
              }

              // Set only after validation; the text branch below sets it back before starting the
              // chooser.
              isReady = false;
              ActionSendAdapter.actionSend = actionSend;

              if(actionSend.file != null)
              {
                   // The share step finds the file by this same name, so an older copy is removed
                   // before the new download.
                   if(isFileExists(actionSend.file.fileName))
                        deleteFile(actionSend.file.fileName);

                   String url = actionSend.file.fileUrl;
                   if (!url.startsWith("https://") && !url.startsWith("http://")){
                        url = "https://" + url;
                   }
                   DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                   request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                   request.setTitle("Download");
                   request.setDescription("Downloading file...");
                   request.allowScanningByMediaScanner();
                   // Writes into the app-specific external directory, the same one getDownloadFile
                   // resolves names against, so no storage permission is needed.
                   request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, actionSend.file.fileName);

                   // Registered before enqueue so a fast completion broadcast is not missed;
                   // actionSend or a failed download unregisters it.
                   activity.registerReceiver(onDownloadComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                   DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                   if (manager != null) {
                        manager.enqueue(request);
                   }
              }
              else if(actionSend.files != null)
              {
                   // All stale copies are deleted first, and only then is each file queued for
                   // download.
                   for (ActionSend.File file : actionSend.files)
                   {
                        if(isFileExists(file.fileName))
                             deleteFile(file.fileName);
                   }

                   for (ActionSend.File file : actionSend.files)
                   {
                        String url = file.fileUrl;
                        if (!url.startsWith("https://") && !url.startsWith("http://")){
                             url = "https://" + url;
                        }

                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                        request.setTitle("Download");
                        request.setDescription("Downloading file...");
                        request.allowScanningByMediaScanner();
                        request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, file.fileName);

                        activity.registerReceiver(onDownloadComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        if (manager != null) {
                             manager.enqueue(request);
                        }
                   }
              }
              else
              {
                   // Without files the text is shared immediately, with no download and no
                   // receiver registered.
                   Intent shareIntent = new Intent();
                   shareIntent.setAction(Intent.ACTION_SEND);
                   shareIntent.putExtra(Intent.EXTRA_TEXT, actionSend.text);
                   // The MIME type is built from two parts, e.g. type "text" and format "plain"
                   // give "text/plain".
                   shareIntent.setType(actionSend.type + '/' + actionSend.format);

                   PendingIntent pendingIntent = null;

                   //Offer granting permission to this particular Uri
                   shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                   //Create intent to receive broadcast
                   Intent intent = new Intent(activity, ChooserReceiver.class);
                   // The broadcast reaches ChooserReceiver with the app the user picked; request
                   // code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent.
                   pendingIntent = PendingIntent.getBroadcast(activity, 0, intent,
                           PendingIntent.FLAG_UPDATE_CURRENT);

                   // The three-argument createChooser reports the chosen app only on API 22 and
                   // above; older devices share without the analytics event.
                   Intent chooser = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                           ? Intent.createChooser(shareIntent, actionSend.title, pendingIntent.getIntentSender())
                           : Intent.createChooser(shareIntent, actionSend.title);

                   // Reset before starting the chooser, so the next send is accepted even if the
                   // user cancels the sheet.
                   isReady = true;
                   activity.startActivity(chooser);
              }
          }
     }

     /**
      * Runs once every download of the current request has succeeded; it unregisters the receiver
      * and resets filesCount before building the intent.
      */
     private void actionSend()
     {
          activity.unregisterReceiver(onDownloadComplete);
          filesCount = 0;

          if(actionSend.file != null)
          {
               Intent shareIntent = new Intent();
               shareIntent.setAction(Intent.ACTION_SEND);
               shareIntent.putExtra(Intent.EXTRA_TEXT, actionSend.text);
               // Content URI for the downloaded file; FLAG_GRANT_READ_URI_PERMISSION below lets
               // the target app read it.
               shareIntent.putExtra(Intent.EXTRA_STREAM, getUriFromFile(actionSend.file.fileName));
               shareIntent.setType(actionSend.type + '/' + actionSend.format);

               PendingIntent pendingIntent = null;

               //Offer granting permission to this particular Uri
               shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

               //Create intent to receive broadcast
               Intent intent = new Intent(activity, ChooserReceiver.class);
               pendingIntent = PendingIntent.getBroadcast(activity, 0, intent,
                       PendingIntent.FLAG_UPDATE_CURRENT);

               Intent chooser = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                       ? Intent.createChooser(shareIntent, actionSend.title, pendingIntent.getIntentSender())
                       : Intent.createChooser(shareIntent, actionSend.title);

               isReady = true;
               activity.startActivity(chooser);
          }
          else if(actionSend.files != null)
          {
               Intent shareIntent = new Intent();
               // ACTION_SEND_MULTIPLE carries the URIs as a list in EXTRA_STREAM, in the order of
               // actionSend.files.
               shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
               shareIntent.putExtra(Intent.EXTRA_TEXT, actionSend.text);

               ArrayList<Uri> imageUris = new ArrayList<>();
               for (ActionSend.File file : actionSend.files)
               {
                    imageUris.add(getUriFromFile(file.fileName));
               }

               shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
               shareIntent.setType(actionSend.type + '/' + actionSend.format);

               PendingIntent pendingIntent = null;

               //Offer granting permission to this particular Uri
               shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

               //Create intent to receive broadcast
               Intent intent = new Intent(activity, ChooserReceiver.class);
               pendingIntent = PendingIntent.getBroadcast(activity, 0, intent,
                       PendingIntent.FLAG_UPDATE_CURRENT);

               Intent chooser = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                       ? Intent.createChooser(shareIntent, actionSend.title, pendingIntent.getIntentSender())
                       : Intent.createChooser(shareIntent, actionSend.title);

               isReady = true;
               activity.startActivity(chooser);
          }
          else{
               // With neither file nor files set, only the busy flag is cleared.
               isReady = true;
          }
     }

     /**
      * A single file triggers the share on its successful completion. For files, it counts successful
      * completions until they equal files.length, e.g. 3 files share on the third broadcast. A failed
      * download ends the request without sharing.
      */
     private BroadcastReceiver onDownloadComplete = new BroadcastReceiver()
     {
          public void onReceive(Context ctxt, Intent intent)
          {
               DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
               Cursor cursor = manager == null ? null : manager.query(new DownloadManager.Query()
                       .setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)));
               // A download counts as failed when the manager or cursor is missing, the row is
               // gone, or the status is anything but STATUS_SUCCESSFUL.
               boolean failed = cursor == null || !cursor.moveToFirst()
                       || cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL;
               if (cursor != null)
                    cursor.close();
               if (failed)
               {
                    activity.unregisterReceiver(this);
                    filesCount = 0;
                    isReady = true;
                    return;
               }

               if(actionSend.file != null)
                    actionSend();
               else if(actionSend.files != null)
               {
                    filesCount++;
                    if(filesCount == actionSend.files.length)
                         actionSend();
               }
          }
     };

     /**
      * Receives the explicit broadcast from the chooser PendingIntent; being static, it can be
      * instantiated without an adapter instance.
      */
     public static class ChooserReceiver extends BroadcastReceiver
     {

          @Override
          public void onReceive(Context context, Intent intent)
          {
               // Names the app the user picked; when it is absent, no event is logged.
               ComponentName componentName = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
               if (componentName != null)
               {
                    String selectedApp = componentName.getPackageName();
                    notifyFirebase(selectedApp);
               }
          }
     }

     /**
      * Logs a SHARE event with the chosen package as item id and the MIME type of the last
      * accepted request as content type, reading the static fields set by the constructor and by
      * send.
      */
     private static void notifyFirebase(String packageName){
          Bundle bundle = new Bundle();
          bundle.putString(FirebaseAnalytics.Param.ITEM_ID, packageName);
          bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, actionSend.type + '/' + actionSend.format);
          mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
     }

     /**
      * Resolves a name inside the Downloads directory and throws IllegalArgumentException for any
      * name whose canonical path lies outside it, e.g. "../x".
      */
     private File getDownloadFile(String fileName)
     {
          File baseDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
          File file = new File(baseDir, fileName);
          try {
               // If getExternalFilesDir returns null, the base becomes the canonical path of the
               // current working directory.
               String basePath = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
               // The trailing separator makes sibling directories fail, e.g. a base ending in
               // "Download" would otherwise accept a path under "DownloadX".
               String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
               if (!file.getCanonicalPath().startsWith(prefix))
                    throw new IllegalArgumentException("Invalid file name: " + fileName);
          } catch (IOException e) {
               // An I/O error during canonicalisation is reported as the same invalid-name error.
               throw new IllegalArgumentException("Invalid file name: " + fileName, e);
          }
          return file;
     }

     private boolean isFileExists(String fileName)
     {
          File file = getDownloadFile(fileName);
          return file.exists();
     }

     private boolean deleteFile(String fileName)
     {
          File file = getDownloadFile(fileName);
          return file.delete();
     }

     /**
      * The authority must match a FileProvider declared as the package name plus ".provider", and
      * the file must lie in its configured paths, or getUriForFile throws
      * IllegalArgumentException.
      */
     public  Uri getUriFromFile(String fileName)
     {
          File file = getDownloadFile(fileName);

          Uri fileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
          return fileUri;
     }

     /**
      * Writes the bitmap as a PNG under a millisecond-timestamped name in the app's Pictures
      * directory and returns its content URI, or null if writing fails.
      */
     public Uri getLocalFileUri(Bitmap image){
          File file = null;
          Uri bmpUri;
          try {
               // Use methods on Context to access package-specific directories on external storage.
               // This way, you don't need to request external read/write permission.
               file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                       "share_image_" + System.currentTimeMillis() + ".png");
               FileOutputStream out = new FileOutputStream(file);

               // PNG is lossless, so the quality value 90 has no effect.
               image.compress(Bitmap.CompressFormat.PNG, 90, out);
               out.close();
               bmpUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
          } catch (IOException e) {
               e.printStackTrace();
               bmpUri = null;
          }
          return bmpUri;
     }

     /**
      * Same result as getLocalFileUri: a PNG in Pictures and its content URI on success, or null
      * after an IOException.
      */
     public Uri getLocalBitmapUri(Bitmap bmp) {
          Uri bmpUri = null;
          try {
               File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");
               FileOutputStream out = new FileOutputStream(file);
               bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
               out.close();

               bmpUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
          } catch (IOException e) {
               e.printStackTrace();
          }
          return bmpUri;
     }
}
