/*
 * A platform network callback that writes into the Boolean state flow held in the queue database's
 * helper field: each capability change stores whether internet capability is present, and losing
 * the network stores false.
 */
package com.alvitec.app.system;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.alvitec.app.qa.QaQueueDb;

import kotlinx.coroutines.flow.MutableStateFlow;

/**
 * Mirrors whether the network offers internet into the queue's state flow;
 * a lost network reads as offline.
 */
public final class ConnectivityCallback extends ConnectivityManager.NetworkCallback {

    public final QaQueueDb controller;

    public ConnectivityCallback(QaQueueDb db) {
        super();
        this.controller = db;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        MutableStateFlow helper = (MutableStateFlow) controller.helper;
        helper.setValue(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
    }

    @Override
    public final void onLost(Network network) {
        // No capabilities arrive on loss, so false is written directly rather than checked.
        MutableStateFlow helper = (MutableStateFlow) controller.helper;
        helper.setValue(Boolean.FALSE);
    }
}
