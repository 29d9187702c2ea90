/*
 * Collects a Unit flow and asks the shell to reload the session user on each emission.
 */
package me.besti.bestiapp.ui.profile

import kotlinx.coroutines.flow.FlowCollector
import me.besti.bestiapp.ui.shell.ShellViewModel

internal class ProfileReloadCollector(
    private val shell: ShellViewModel
) : FlowCollector<Unit> {
    /**
     * The Unit value carries no data, so each emission triggers one reload.
     */
    override suspend fun emit(value: Unit) {
        shell.reloadSessionUser()
    }

}
