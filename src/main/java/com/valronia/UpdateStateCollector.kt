/*
 * Forwards each update-manager state emitted into a flow to the activity for rendering.
 */
package com.valronia

import com.valronia.update.UpdateManager
import kotlinx.coroutines.flow.FlowCollector

internal class UpdateStateCollector(private val activity: MainActivity) : FlowCollector<UpdateManager.State> {
    override suspend fun emit(value: UpdateManager.State) {
        activity.renderUpdateState(value)
    }
}
