/*
 * Draws a node group's header in a lazy list, using a shared map from group key to collapsed flag.
 */
package com.mivator.proxy.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

private class GroupHeaderItem(
    private val group: NodeGroup,
    private val collapsed: SnapshotStateMap<String, Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope) {
        // A missing map entry counts as not collapsed, so every group starts expanded and the
        // first tap stores true.
        GroupHeader(
            group = group,
            expanded = collapsed[group.key] != true,
            onToggle = { collapsed[group.key] = !(collapsed[group.key] == true) }
        )
    }
}
