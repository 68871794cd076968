/*
 * Builds and posts the notices for one video download. running() makes the ongoing progress notice
 * with a Cancel action that goes to WorkManager's foreground service for the given work id.
 * ended() removes the progress notice and, when permitted, posts a result in its place. Both key
 * on id.hashCode(), so one download's notices share an id while separate downloads stay
 * apart, and public_() supplies the bare lock-screen version that both use.
 */
package com.alvitec.app.video;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.foreground.SystemForegroundService;


import com.alvitec.browser.R;

import java.util.UUID;

/**
 * The notices for a video download: one per video, keyed by its work id, so
 * concurrent ones never erase each other.
 */
public final class VideoNotices {
  public Context context;
  public NotificationManager manager;

  /** The video's live notice: progress bar and cancel. */
  public final android.app.Notification running(
      String id, String title, Float progress) {
    // Progress goes to the "work" channel; the result goes to "ready".
    var builder =
        new Notification.Builder(context, "work")
            .setSmallIcon(R.drawable.alvitec_mark)
            .setContentTitle(title)
            .setContentText(
                (progress == null)
                    ? "Downloading video"
                    : "Downloading video · "
                        + (int) (progress * 100) + "%")
            .setProgress(100, (int) ((progress != null ? progress : 0.0F) * 100), progress == null)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            // Private on the lock screen; the public version stands in for it.
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(public_("Downloading a video"));
    // WorkManager's own cancel: its foreground service cancels this work.
    Context appContext = WorkManagerImpl.getInstance(context).getApplicationContext();
    // Parsing and reprinting the id rejects an id that is not a UUID with
    // IllegalArgumentException, and it puts the id in canonical form.
    String workId = UUID.fromString(id).toString();
    Intent cancelIntent =
        new Intent(appContext, SystemForegroundService.class)
            .setAction("ACTION_CANCEL_WORK")
            .setData(Uri.parse("workspec://" + workId))
            .putExtra("KEY_WORKSPEC_ID", workId);
    // The request code is always 0, but each download still gets its own PendingIntent because the
    // workspec data URI differs per work id; FLAG_UPDATE_CURRENT refreshes the extras when the
    // same work's notice is rebuilt.
    var cancel =
        new Notification.Action.Builder(null, "Cancel",
            PendingIntent.getService(
                appContext,
                0,
                cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
            .build();
    return builder.addAction(cancel).build();
  }

  /** The video's notice once the work settles — [saved] to open, or [error] to say. */
  public final void ended(
      String id, String title, VideoRun.Saved saved, String error) {
    // Only the result notice needs POST_NOTIFICATIONS; without it, nothing new is posted.
    var posted =
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
    // The progress notice goes either way.
    manager.cancel(id.hashCode());
    // With neither saved nor error there is nothing to report, so the call only clears the
    // progress notice.
    if (!posted || (saved == null && error == null)) return;
    // The result goes to the "ready" channel.
    var builder =
        new Notification.Builder(context, "ready")
            .setSmallIcon(R.drawable.alvitec_mark)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setAutoCancel(true);
    if (saved != null) {
      builder
          .setContentTitle("Saved " + saved.name)
          .setContentText("In Downloads · tap to play")
          .setPublicVersion(public_("Video saved"));
      // Using id.hashCode() as the request code keeps each saved video's tap intent separate.
      // The read grant lets the player open saved.uri, and NEW_TASK is needed because the activity
      // starts from outside any activity.
      builder.setContentIntent(
          PendingIntent.getActivity(
              context,
              id.hashCode(),
              new Intent(Intent.ACTION_VIEW)
                  .setDataAndType(saved.uri, saved.type)
                  .addFlags(
                      Intent.FLAG_GRANT_READ_URI_PERMISSION
                          | Intent.FLAG_ACTIVITY_NEW_TASK),
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    } else {
      builder
          .setContentTitle(title)
          .setContentText(error)
          .setPublicVersion(public_("Download failed"));
    }
    // Tag "video" plus the hashed id, so a later ended() for the same work replaces this
    // notice.
    manager.notify("video", id.hashCode(), builder.build());
  }

  /**
   * A minimal notice with only an icon and a title, shown instead of the private content on a
   * locked screen; it always uses the "work" channel, even for results.
   */
  public final Notification public_(String name) {
    return new Notification.Builder(context, "work")
        .setSmallIcon(R.drawable.alvitec_mark)
        .setContentTitle(name)
        .build();
  }
}
