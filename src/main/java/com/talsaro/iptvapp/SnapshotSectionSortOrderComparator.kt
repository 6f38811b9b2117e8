/*
 * Takes no base comparator; finds each assignment's section through its group (groupId to group,
 * then sectionId to section) and orders by the section's sortOrder. A miss at either lookup puts
 * the assignment last, as Int.MAX_VALUE.
 */
package com.talsaro.iptvapp

internal class SnapshotSectionSortOrderComparator(
    private val enabledGroups: Map<String, SupabaseLiveGroup>,
    private val enabledSections: Map<String, SupabaseLiveSection>
) : Comparator<SupabaseLiveGroupAssignment> {
    override fun compare(a: SupabaseLiveGroupAssignment, b: SupabaseLiveGroupAssignment): Int {
        val aSection = enabledGroups[a.groupId]
            ?.let { enabledSections[it.sectionId] }
        val bSection = enabledGroups[b.groupId]
            ?.let { enabledSections[it.sectionId] }
        return compareValues(aSection?.sortOrder ?: Int.MAX_VALUE, bSection?.sortOrder ?: Int.MAX_VALUE)
    }
}
