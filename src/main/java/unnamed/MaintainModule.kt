/*
 * Builds the Koin module for maintenance by handing all declarations to
 * MaintainModuleConfig.defineBindings.
 */
package unnamed

import org.koin.dsl.module

object MaintainModule {
    val module = module(
        moduleDeclaration = MaintainModuleConfig::defineBindings
    )
}
