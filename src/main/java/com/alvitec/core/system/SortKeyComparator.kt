/*
 * Orders records of one kind: process exits by their time, schema entries with tables first.
 */
package com.alvitec.core.system

import java.util.Comparator

/**
 * Порядок сортировки: выходы процесса — по времени, записи схемы — сначала таблицы.
 */
class SortKeyComparator<T>(private val classId: Int) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Other kinds compare the flags "is not a table", and false sorts before true.
        return when (classId) {
            0 -> (o1 as ProcessExit).at.compareTo((o2 as ProcessExit).at)
            else -> ((o1 as LocalSchema.Entry).type != "table")
                .compareTo((o2 as LocalSchema.Entry).type != "table")
        }
    }
}
