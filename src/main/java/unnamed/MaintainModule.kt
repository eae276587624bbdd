package unnamed

object MaintainModule {
    /**
     * This is built the first time MaintainModule is accessed. Load it into Koin to register these
     * bindings.
     */
    val module = ModuleFactory.module(
        moduleDeclaration = MaintainModuleConfig::defineBindings
    )
}
