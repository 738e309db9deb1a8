/*
 * Orders files by lastModified with the newest first; swapping the arguments reverses the
 * ascending order.
 */
package ru.landetec.app.data

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class FileLastModifiedDescComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
