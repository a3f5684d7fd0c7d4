/*
 * Orders files by name with string comparison, so uppercase letters sort before lowercase.
 */
package dev.gna.wbpanel.hosting

import java.io.File

class FileNameComparator : Comparator<File> {
  override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
