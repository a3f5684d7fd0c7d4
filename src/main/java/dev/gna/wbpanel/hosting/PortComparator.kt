/*
 * Orders sites by ascending port using compareValues on each Site's port.
 */
package dev.gna.wbpanel.hosting

class PortComparator : Comparator<Site> {
  override fun compare(a: Site, b: Site): Int = compareValues(a.port, b.port)
}
