/*
 * Turns result rows into page, visit, process and verdict row objects, or reports which table a
 * query watches, depending on classId. Mapper branches take an SqlCursor positioned on a row
 * and read columns by index, so each mapper must match the column order of the SELECT it is paired
 * with. Notifier branches take a callback and pass it a single table name.
 */
package com.alvitec.core.db

import app.cash.sqldelight.db.SqlCursor


/**
 * Row mappers and table notifiers for the page, visit, process and site check
 * queries; [classId] selects the variant.
 */
public class PagesQueriesLambda2(
        private val classId: Int,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any = when (classId) {
            0 -> {
        // Notifier branches only pass a table name to the callback: 0, 4, 6, 8, 20 and 21 name
        // page; 11 to 14 and 16 name visit; 23, 24, 26 and 27 name process; and 28 names
        // site_check.
        val tableProvider = p1 as (String) -> Unit
        tableProvider("page")
    }
            1 -> {
        val cursor = p1 as SqlCursor
        val id = cursor.getString(0)!!
        val second = cursor.getString(1)
        // Column 1 is handed to the helper before the !! check below, so a NULL in column 1
        // reaches the helper first and only fails once the Page is built.
        val third = cursor.getString(2)
        val fourth = cursor.getString(3)
        val fifth = cursor.getString(4)
        // Each !! throws NullPointerException if its column is NULL, so columns 5 to 8 must be
        // non-null for the row to map.
        val first = cursor.getLong(5)!!
        val secondLong = cursor.getLong(6)!!
        val thirdLong = cursor.getLong(7)!!
        val fourthLong = cursor.getLong(8)!!
        // Variants 1, 2 and 17 are identical nine-column Page mappers.
        Page(id, second!!, third, fourth!!, fifth, first, secondLong, thirdLong, fourthLong)
    }
            2 -> {
        val cursor = p1 as SqlCursor
        val id = cursor.getString(0)!!
        val second = cursor.getString(1)
        val third = cursor.getString(2)
        val fourth = cursor.getString(3)
        val fifth = cursor.getString(4)
        val first = cursor.getLong(5)!!
        val secondLong = cursor.getLong(6)!!
        val thirdLong = cursor.getLong(7)!!
        val fourthLong = cursor.getLong(8)!!
        Page(id, second!!, third, fourth!!, fifth, first, secondLong, thirdLong, fourthLong)
    }
            3 -> {
        val cursor = p1 as SqlCursor
        val id = cursor.getString(0)!!
        val second = cursor.getString(1)
        val third = cursor.getString(2)
        VisitsSinceRow(id, second!!, third, cursor.getLong(3)!!, cursor.getLong(4)!!, cursor.getLong(5)!!)
    }
            4 -> {
        val tableProvider = p1 as (String) -> Unit
        tableProvider("page")
    }
            5 -> {
        val cursor = p1 as SqlCursor
        // Column 0 goes through readLong, while columns 1 and 2 are read directly and must be
        // non-null.
        LastVisitOfRow(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!)
    }
            6 -> {
        val tableProvider = p1 as (String) -> Unit
        tableProvider("page")
    }
            7 -> {
        val cursor = p1 as SqlCursor
        val id = cursor.getString(0)!!
        val second = cursor.getString(1)
        val third = cursor.getString(2)
        VisitsBySiteRow(id, second!!, third, cursor.getLong(3)!!)
    }
            8 -> {
        val tableProvider = p1 as (String) -> Unit
        tableProvider("page")
    }
            9 -> {
        val cursor = p1 as SqlCursor
        // Unlike the Page mappers, this one reads the first column with readLong rather than
        // readString.
        val id = cursor.getLong(0)!!
        val second = cursor.getString(1)
        val third = cursor.getString(2)
        val fourth = cursor.getString(3)
        val fifth = cursor.getString(4)
        HistoryRow(id, second!!, third, fourth!!, fifth, cursor.getLong(5)!!)
    }
            10 -> {
        val cursor = p1 as SqlCursor
        LatestVisitRow(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!)
    }
            11 -> {
        val tableProvider = p1 as (String) -> Unit
        tableProvider("visit")
    }
            12 -> {
        val tableProvider = p1 as (String) -> Unit
        tableProvider("visit")
    }
            13 -> {
        val tableProvider = p1 as (String) -> Unit
        tableProvider("visit")
    }
            14 -> {
        val tableProvider = p1 as (String) -> Unit
        tableProvider("visit")
    }
            15 -> {
        val cursor = p1 as SqlCursor
        // Column 0 is read as a boolean from the wrapped cursor. A value of 1 gives true and any
        // other number gives false, so 2 maps to false. NULL gives null, and the !! then throws.
        cursor.cursor.run {
    if (isNull(0)) {
    null
    } else {
            getLong(0) == 1L
    }
    }!!
    }
            16 -> {
        val tableProvider = p1 as (String) -> Unit
        tableProvider("visit")
    }
            17 -> {
        val cursor = p1 as SqlCursor
        val id = cursor.getString(0)!!
        val second = cursor.getString(1)
        val third = cursor.getString(2)
        val fourth = cursor.getString(3)
        val fifth = cursor.getString(4)
        val first = cursor.getLong(5)!!
        val secondLong = cursor.getLong(6)!!
        val thirdLong = cursor.getLong(7)!!
        val fourthLong = cursor.getLong(8)!!
        Page(id, second!!, third, fourth!!, fifth, first, secondLong, thirdLong, fourthLong)
    }
            18 -> {
        val cursor = p1 as SqlCursor
        VisitsLikeRow(cursor.getLong(0)!!, cursor.getString(1)!!)
    }
            19 -> {
        val cursor = p1 as SqlCursor
        RepeatedSitesRow(cursor.getString(0)!!, cursor.getLong(1)!!)
    }
            20 -> {
        val tableProvider = p1 as (String) -> Unit
        tableProvider("page")
    }
            21 -> {
        val tableProvider = p1 as (String) -> Unit
        tableProvider("page")
    }
            22 -> {
        val cursor = p1 as SqlCursor
        val id = cursor.getString(0)!!
        val second = cursor.getString(1)
        val third = cursor.getString(2)
        // Column 3 has no !!, so a NULL there passes straight into the row; columns 4 and 5 must
        // be non-null.
        ProcessesOfKindRow(id, second!!, third, cursor.getString(3), cursor.getLong(4)!!, cursor.getLong(5)!!)
    }
            23 -> {
        val tableProvider = p1 as (String) -> Unit
        tableProvider("process")
    }
            24 -> {
        val tableProvider = p1 as (String) -> Unit
        tableProvider("process")
    }
            25 -> {
        val cursor = p1 as SqlCursor
        val id = cursor.getString(0)!!
        val second = cursor.getString(1)
        val third = cursor.getString(2)
        // Uses the same column layout as variant 22 but builds a ProcessRow.
        ProcessRow(id, second!!, third, cursor.getString(3), cursor.getLong(4)!!, cursor.getLong(5)!!)
    }
            26 -> {
        val tableProvider = p1 as (String) -> Unit
        tableProvider("process")
    }
            27 -> {
        val tableProvider = p1 as (String) -> Unit
        tableProvider("process")
    }
            28 -> {
        val tableProvider = p1 as (String) -> Unit
        tableProvider("site_check")
    }
        else -> {
        val cursor = p1 as SqlCursor
        // Reached for every classId not matched above, including values above 28 and negative
        // ones.
        VerdictRow(cursor.getString(0)!!, cursor.getString(1)!!)
    }
    }
}
