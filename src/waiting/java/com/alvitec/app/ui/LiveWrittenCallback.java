/*
 * Routes one argument to a stored callback, with kind choosing how the argument is read and what
 * is returned. Most kinds turn a row, menu item, id or setting into a value for the callback and
 * return Unit. Others forward the callback's result, run a query with it, pick a touch-handling
 * flag from a gesture node, or register a new snapshot as open. The callback field must be set for
 * every kind, even when the object was built with the one-argument constructor.
 */
package com.alvitec.app.ui;

import android.webkit.WebView;

import androidx.camera.camera2.Camera2Config$Companion$$ExternalSyntheticLambda1;
import androidx.compose.foundation.GestureConnection;
import androidx.compose.foundation.GestureNode;
import androidx.compose.runtime.snapshots.Snapshot;
import androidx.compose.runtime.snapshots.SnapshotIdSet;
import androidx.compose.runtime.snapshots.SnapshotKt;
import androidx.compose.ui.node.TraversableNode;

import app.cash.sqldelight.driver.android.AndroidStatement;

import com.alvitec.app.ui.kit.MenuItem;
import com.alvitec.app.ui.kit.RowUi;
import com.alvitec.app.ui.screens.CodeRowUi;
import com.alvitec.app.ui.screens.Setting;
import com.alvitec.core.vault.BwCrypto;
import com.alvitec.core.vault.Kind;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class LiveWrittenCallback implements Function1 {
    public final int kind;
    public Function1 callback;

    public LiveWrittenCallback(int kind, Function1 callback) {
        this.kind = kind;
        this.callback = callback;
    }

    public LiveWrittenCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (kind) {
            case 0:
                WebView nativeviewP1 = (WebView) p1;
                // The scroll position is read and reported before destroy is called on the view.
                callback.invoke(nativeviewP1.getScrollY()); //got y
                nativeviewP1.destroy();
                return Unit.INSTANCE;
            case 1:
                Long identifier = (Long) p1;
                return callback.invoke(identifier);
            case 2:
                TraversableNode it = (TraversableNode) p1;
                Object waitEachTouchEvent = null;
                if (it instanceof GestureNode) {
                    GestureConnection connection = ((GestureNode) it).gestureConnection;
                    // With no connection the answer defaults to true; otherwise the callback
                    // decides from the connection.
                    waitEachTouchEvent = connection == null
                            ? true
                            : ((Boolean) callback.invoke(connection)).booleanValue();
                } else {
                    // For any other node the helper is called with this message, and the result
                    // stays null.
                    Camera2Config$Companion$$ExternalSyntheticLambda1.m$1("Node is not a GestureNode instance");
                }
                return waitEachTouchEvent;
            case 3:
                // The callback runs outside the lock; only the update of openSnapshots with the
                // new snapshot's id happens under SnapshotKt.lock.
                Snapshot mutatedSnapshot = (Snapshot) callback.invoke((SnapshotIdSet) p1);
                synchronized (SnapshotKt.lock) {
                    SnapshotKt.openSnapshots = SnapshotKt.openSnapshots.set(mutatedSnapshot.getSnapshotId());
                }
                return mutatedSnapshot;
            case 4:
                AndroidStatement statement = (AndroidStatement) p1;
                // Here the callback is handed to executeQuery rather than invoked directly.
                return statement.executeQuery(callback);
            case 5:
                CodeRowUi r = (CodeRowUi) p1;
                StringBuilder append = new StringBuilder("item:");
                append.append(r.id);
                callback.invoke(append.toString());
                return Unit.INSTANCE;
            case 6:
                String id = (String) p1;
                Kind.Companion.getClass();
                // Produces "edit:" followed by the key from BwCrypto.of(id) and a trailing colon.
                append = new StringBuilder("edit:");
                append.append(BwCrypto.of(id).key);
                append.append(":");
                callback.invoke(append.toString());
                return Unit.INSTANCE;
            case 7:
                String id1 = (String) p1;
                callback.invoke("item:" + id1);
                return Unit.INSTANCE;
            case 8:
                RowUi it1 = (RowUi) p1;
                callback.invoke("item:" + it1.id);
                return Unit.INSTANCE;
            case 9: {
                float p1F = (Float) p1;
                // The cast truncates toward zero, so 12.9f gives 12 and -0.7f gives 0.
                callback.invoke((int) p1F);
                return Unit.INSTANCE;
            }
            case 10:
                callback.invoke(((MenuItem) p1).id);
                return Unit.INSTANCE;
            case 11:
                callback.invoke(Setting.Saver);
                return Unit.INSTANCE;
            case 12:
                callback.invoke(Setting.CodesPanel);
                return Unit.INSTANCE;
            case 13:
                callback.invoke(Setting.DirectCommands);
                return Unit.INSTANCE;
            // Every kind above 13 treats p1 as a Boolean and forwards it unchanged.
            default: {
                boolean p1B3 = (Boolean) p1;
                callback.invoke(p1B3);
                return Unit.INSTANCE;

            }
        }
    }
}
