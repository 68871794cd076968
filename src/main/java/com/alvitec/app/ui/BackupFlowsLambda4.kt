/*
 * Zero-argument click handler that sends a fixed destination to function, chosen by classId. Ids 0
 * to 3 send null, ids 4 to 10 send route strings, and ids from 11 send Setting values, so one
 * class serves many buttons.
 */
package com.alvitec.app.ui

// No-arg navigation callbacks.
class BackupFlowsLambda4(private val classId: Int, private val function: ((Any?) -> Unit)? = null) : () -> Unit {
    /**
     * function must have been supplied, because a null one throws NullPointerException on every
     * id. Any unlisted id, such as 26 or -1, falls to DirectCommands.
     */
    override fun invoke() = when (classId) {
        0 -> function!!.invoke(null)
        1 -> function!!.invoke(null)
        2 -> function!!.invoke(null)
        3 -> function!!.invoke(null)
        4 -> function!!.invoke("search")
        5 -> function!!.invoke("list")
        6 -> function!!.invoke("search")
        7 -> function!!.invoke("")
        8 -> function!!.invoke("trash")
        9 -> function!!.invoke("codes")
        10 -> function!!.invoke("codes:all")
        // From here on, each id maps one to one onto a Setting value, in the order the ids run.
        11 -> function!!.invoke(com.alvitec.app.ui.screens.Setting.ExportBackup)
        12 -> function!!.invoke(com.alvitec.app.ui.screens.Setting.ImportBackup)
        13 -> function!!.invoke(com.alvitec.app.ui.screens.Setting.ExportPasswords)
        14 -> function!!.invoke(com.alvitec.app.ui.screens.Setting.Feedback)
        15 -> function!!.invoke(com.alvitec.app.ui.screens.Setting.About)
        16 -> function!!.invoke(com.alvitec.app.ui.screens.Setting.Developer)
        17 -> function!!.invoke(com.alvitec.app.ui.screens.Setting.Theme)
        18 -> function!!.invoke(com.alvitec.app.ui.screens.Setting.DefaultBrowser)
        19 -> function!!.invoke(com.alvitec.app.ui.screens.Setting.Apps)
        20 -> function!!.invoke(com.alvitec.app.ui.screens.Setting.Account)
        21 -> function!!.invoke(com.alvitec.app.ui.screens.Setting.Saver)
        22 -> function!!.invoke(com.alvitec.app.ui.screens.Setting.PasswordProvider)
        23 -> function!!.invoke(com.alvitec.app.ui.screens.Setting.CodesPanel)
        24 -> function!!.invoke(com.alvitec.app.ui.screens.Setting.SmsCodes)
        25 -> function!!.invoke(com.alvitec.app.ui.screens.Setting.NotificationCodes)
        else -> function!!.invoke(com.alvitec.app.ui.screens.Setting.DirectCommands)
    }
}
