/*
 * Foreground service that registers itself with the shared TaskNotices, always under that object's
 * lock. Each start promotes it to the foreground and records it. It then calls foreground when
 * some shown task is Running, or update otherwise. onDestroy undoes the registration and clears
 * serviceAsked.
 */
package com.alvitec.app.agents;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.alvitec.browser.R;
import com.alvitec.core.agents.TaskState;
import com.alvitec.core.agents.TaskStatus;

import java.util.Iterator;
import java.util.List;

import com.alvitec.app.AlviTecAppKt;

public final class TaskService extends Service {

    @Override // android.app.Service
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public final void onDestroy() {
        TaskNotices taskNotices = AlviTecAppKt.getWiring(this).taskNotices;
        synchronized (taskNotices) {
            // Clears the slot only if it still points here, so a newer instance that registered
            // meanwhile is not dropped.
            if (taskNotices.service == this) {
                taskNotices.service = null;
            }
            taskNotices.serviceAsked = false;
        }
        super.onDestroy();
    }

    @Override // android.app.Service
    public final int onStartCommand(Intent intent, int flags, int startId) {
        boolean running;
        // Enters the foreground first, with notification id 2 on the "work" channel, before taking
        // the lock.
        startForeground(2, new Notification.Builder(this, "work").setSmallIcon(R.drawable.alvitec_mark).setContentTitle("AlviTec").build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        TaskNotices taskNotices = AlviTecAppKt.getWiring(this).taskNotices;
        synchronized (taskNotices) {
            taskNotices.service = this;
            List list = taskNotices.shown;
            running = false;
            if (list == null || !list.isEmpty()) {
                // Stops at the first Running status; an empty list leaves the flag false, so
                // update is called.
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    if (((TaskStatus) it.next()).getState() == TaskState.Running) {
                        running = true;
                        break;
                    }
                }
            }
            // Keep the service in the foreground only while some task is running.
            if (running) {
                taskNotices.foreground(this);
            } else {
                taskNotices.update();
            }
        }
        return START_NOT_STICKY;
    }
}
