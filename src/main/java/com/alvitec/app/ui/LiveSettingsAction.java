/*
 * A Function1 callback for the settings list: each tap passes a Setting, and its ordinal picks the
 * action. Some rows navigate by handing a Screen to navigate, some flip a switch by writing
 * Settings and its state flow together, and others launch platform settings pages through the
 * launchers or startActivity. All state the handler reads comes from the public fields, which must
 * be set before the first call, and the result is always Unit.
 */
package com.alvitec.app.ui;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.autofill.AutofillManager;

import androidx.activity.compose.ManagedActivityResultLauncher;
import androidx.compose.runtime.MutableState;


import com.alvitec.app.Wiring;
import com.alvitec.app.qa.Developer;
import com.alvitec.app.qa.VersionTaps;
import com.alvitec.app.system.SystemSettings;
import com.alvitec.app.ui.screens.Setting;
import com.alvitec.app.vault.codes.NotificationCodes;
import com.alvitec.core.modes.Modes;
import com.alvitec.core.navigation.Screen;
import com.alvitec.core.request.Index;
import com.alvitec.core.shell.Place;
import com.alvitec.core.system.LowTokenChoice;
import com.alvitec.core.system.Settings;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;



/**
 * Handles a tap on a settings row, chosen by the row's position in
 * {@link Setting}.
 */
public final class LiveSettingsAction implements Function1 {
    /**
     * Receives the target Screen for navigation rows.
     */
    public Function1 navigate;
    public Wiring wiring;
    public MutableState codesPanelState;
    public MutableState directCommandsState;
    public MutableState systemSettingsState;
    public MutableState developerShownState;
    public MutableState versionLabel;
    public Function0 onSignOut;
    public RoleManager roleManager;
    public ManagedActivityResultLauncher settingsLauncher;
    public Context context;
    /**
     * When true, the SMS row opens the app's details page even without the permission.
     */
    public boolean skipSmsPrompt;
    public ManagedActivityResultLauncher smsPermissionLauncher;
    /**
     * Kept between calls so consecutive version taps add up.
     */
    public VersionTaps taps;
    /**
     * May hold null, which reads as low-token off.
     */
    public MutableState lowTokenState;

    @Override
    public final Object invoke(Object o) {
        Setting setting = (Setting) o;
        Unit unit = Unit.INSTANCE;
        // Relies on the order of the Setting constants; reordering them changes which action each
        // row runs. Ordinal 3 has no case and does nothing, like any unknown ordinal.
        switch (setting.ordinal()) {
            case 0: {
                navigate.invoke(Screen.Theme);
                return unit;
            }
            case 1: {
                navigate.invoke(Screen.Account);
                return unit;
            }
            case 2: {
                Modes modes = wiring.modes;
                LowTokenChoice choice = (LowTokenChoice) lowTokenState.getValue();
                // Toggles: a null or off choice turns low-token on, and an on choice turns it off.
                modes.setLowToken(!(choice != null && choice.getOn()));
                return unit;
            }
            case 4:
                // The role request is used only when the app is not the default browser and the
                // role exists; otherwise, including once it is default, the general default-apps
                // page opens.
                if (!((SystemSettings) systemSettingsState.getValue()).defaultBrowser
                        && roleManager.isRoleAvailable("android.app.role.BROWSER")) {
                    Intent intent = roleManager.createRequestRoleIntent("android.app.role.BROWSER");
                    launch(intent);
                } else {
                    launch(new Intent("android.settings.MANAGE_DEFAULT_APPS_SETTINGS"));
                }

                return unit;
            case 5: {
                navigate.invoke(Screen.Apps);
                return unit;
            }
            case 6: {
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                AutofillManager autofillManager = context.getSystemService(AutofillManager.class);
                /* The credential-provider page when an autofill service is
                 * already enabled, the autofill picker otherwise; if that
                 * cannot be opened, the plain credential-provider page. */
                Intent intent;
                if (autofillManager != null && autofillManager.hasEnabledAutofillServices()) {
                    intent = new Intent("android.settings.CREDENTIAL_PROVIDER", uri);
                } else {
                    intent = new Intent("android.settings.REQUEST_SET_AUTOFILL_SERVICE", uri);
                }
                // Starting an activity from a non-Activity context needs the extra flag, so it is
                // added to both the first intent and the fallback.
                boolean fromActivity = context instanceof Activity;
                if (!fromActivity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    context.startActivity(intent);
                } catch (Throwable e) {
                    Intent fallback = new Intent("android.settings.CREDENTIAL_PROVIDER");
                    if (!fromActivity) {
                        fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    try {
                        context.startActivity(fallback);
                    } catch (Throwable ignored) {
                        // nothing more to try
                    }
                }
                break;
            }
            case 7: {
                Settings settings = wiring.settings;
                // Example: with the panel on, "off" is stored and the flow becomes false; with it
                // off, null is stored and the flow becomes true.
                boolean on = (Boolean) codesPanelState.getValue();
                settings.put("codes_panel", on ? "off" : null);
                settings.codesValue.setValue(!on);
                return unit;
            }
            case 8: {
                Settings settings = wiring.settings;
                // Same toggle as the codes panel, on the direct-commands key and flow.
                boolean on = (Boolean) directCommandsState.getValue();
                settings.put("direct_commands", on ? "off" : null);
                settings.directValue.setValue(!on);
                return unit;
            }
            case 9:
                // If the permission is already granted or the prompt is to be skipped, the app
                // details page lets the user change it there.
                if (((SystemSettings) systemSettingsState.getValue()).smsCodes || skipSmsPrompt) {
                    Intent intent =
                        new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", context.getPackageName(), null))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    launch(intent);
                } else {
                    /* Not granted yet: ask for the permission. */
                    smsPermissionLauncher.launch("android.permission.READ_SMS");

                }

                return unit;
            case 10: {
                /* Open the notification-listener page for this app's listener. */
                Intent intent = new Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                    .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME", new ComponentName(context, NotificationCodes.class).flattenToString())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                launch(intent);
                return unit;
            }
            case 11:
                // Rows 11 and 12 call the same backup command and differ only in the flag passed.
                wiring.appCommands.backup(true);

                return unit;
            case 12:
                wiring.appCommands.backup(false);

                return unit;
            case 13:
                onSignOut.invoke();
                return unit;
            case 14: {
                /* Wipe the visit history, clear its index and bump the pages' revision. */
                // Example: a revision of 4 becomes 5, giving watchers of the flow a fresh value.
                wiring.pages.clearHistory();
                return unit;
            }
            case 15:
                // Refuses in a private session and shows a message instead of opening feedback.
                if (wiring.browser.getPrivateSession().getValue()) {
                    wiring.appCommands.say("Feedback can't be written in a private session \u00b7 end it first");
                    return unit;
                }

                // Starts a draft only when none is current, so an unfinished draft is resumed
                // rather than replaced.
                if (wiring.feedbackDrafts.current() == null) {
                    wiring.feedbackDrafts.start(null, wiring.feedbackPlace);
                }

                wiring.shell.place(Place.Feedback);

                return unit;
            case 16: {
                /* Version line: taps count toward turning developer settings on. */
                String label = null;
                // Once the page is shown, taps are not counted and only the notice appears.
                if ((Boolean) developerShownState.getValue()) {
                    label = "Developer settings are already on";
                } else {
                    taps.count = taps.count + 1;
                    // Worked example: taps one to three leave 6 to 4 remaining and show no hint;
                    // taps four to six show 3, 2 and 1 remaining; the seventh reaches 0, resets
                    // the count, stores the preference and flips the flow.
                    int remaining = 7 - taps.count;
                    if (remaining <= 0) {
                        taps.count = 0;
                        Developer developer = wiring.developer;
                        // Both the stored preference and the live flow are set so they agree.
                        developer.prefs.edit().putBoolean("shown", true).apply();
                        developer.shownState.setValue(Boolean.TRUE);
                        label = "Developer settings are on";
                    } else if (remaining <= 3) {
                        if (remaining == 1) {
                            label = "1 tap from Developer settings";
                        } else {
                            label = remaining + " taps from Developer settings";
                        }
                    }
                }
                // A null label, meaning no hint for this tap, restores the plain version text.
                versionLabel.setValue(label == null ? "AlviTec 0.1.38 \u00b7 alpha \u00b7 homepage.example" : label);
                return unit;
            }
            case 17: {
                navigate.invoke(Screen.Developer);
                return unit;
            }
            default:
                break;
        }
        // Rows that break out of the switch, such as the credential-provider row, also end here
        // with Unit.
        return unit;
    }

    /**
     * Opens a system settings page through the settings launcher, or straight from the context
     * when the caller handed none (the page then reports nothing back).
     */
    private void launch(Intent intent) {
        if (settingsLauncher != null) {
            settingsLauncher.launch(intent);
        } else {
            context.startActivity(intent);
        }
    }
}
