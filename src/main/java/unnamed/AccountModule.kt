package unnamed

object AccountModule {
    /**
     * Applies AccountModuleDefinition's definitions to the module built here.
     */
    val accountModule: Module = module { with(AccountModuleDefinition) { defineModule() } }

}
