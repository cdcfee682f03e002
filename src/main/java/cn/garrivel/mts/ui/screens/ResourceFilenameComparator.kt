/*
 * Both filenames are lowercased before String.compareTo, so "a.txt" and "A.TXT" compare as 0.
 */
package cn.garrivel.mts.ui.screens

import cn.garrivel.mts.data.ResourceItem

// Orders resources by filename, ignoring case.
internal class ResourceFilenameComparator : Comparator<ResourceItem> {
    override fun compare(a: ResourceItem, b: ResourceItem): Int {
        return a.filename.lowercase().compareTo(b.filename.lowercase())
    }
}
