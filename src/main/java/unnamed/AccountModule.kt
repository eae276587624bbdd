/*
 * Exposes the account dependency definitions as a single Koin module.
 */
package unnamed

import org.koin.core.module.Module
import org.koin.dsl.module

object AccountModule {
    val module: Module = module { with(AccountModuleDefinition) { defineModule() } }

}
