/*
 * Registers the account feature's dependencies in a Koin module. The API interface class is bound
 * under a string qualifier. The AccountApi singleton then fetches that class and a Retrofit
 * instance to build the implementation, so Retrofit must be bound elsewhere in the graph. Each
 * screen view model is declared with one injected dependency.
 */
package unnamed

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named

import com.brasaza.gaia.account.viewmodel.AccountSecurityVM
import com.brasaza.gaia.account.viewmodel.AutoLoginVM
import com.brasaza.gaia.account.viewmodel.ChangePhoneVM
import com.brasaza.gaia.account.viewmodel.ChangePwdVM
import com.brasaza.gaia.account.viewmodel.CommonSettingVM
import com.brasaza.gaia.account.viewmodel.EditPersonDataVM
import com.brasaza.gaia.account.viewmodel.FeedbackVM
import com.brasaza.gaia.account.viewmodel.ForgetPwdVM
import com.brasaza.gaia.account.viewmodel.LoginWithCodeVM
import com.brasaza.gaia.account.viewmodel.LoginWithPwdVM
import com.brasaza.gaia.account.viewmodel.SelectShopVM
import com.brasaza.gaia.account.viewmodel.SetNewPwdVM
import retrofit2.Retrofit

object AccountModuleDefinition {
    fun Module.defineModule() {
        // The qualifier keeps this Class binding apart from any other Class<*> singleton in the
        // graph.
        val nameAccountService = named("NAME_ACCOUNT_SERVICE")

        // 以限定名登记 API 接口类，再经 Retrofit 创建其实例
        single<Class<*>>(qualifier = nameAccountService, override = false) { AccountApi::class.java }
        single<AccountApi>(override = false) {
            val retrofit = get<Retrofit>()
            // Resolves the class through the same qualifier name declared above, so the two names
            // must stay identical or lookup fails.
            retrofit.create(get<Class<AccountApi>>(named("NAME_ACCOUNT_SERVICE"))) as AccountApi
        }

        // Koin resolves each get() from the constructor's parameter type.
        viewModel { LoginWithPwdVM(get()) }
        viewModel { SelectShopVM(get()) }

        viewModel { LoginWithCodeVM(get()) }

        viewModel { AutoLoginVM(get()) }

        viewModel { AccountSecurityVM(get()) }

        viewModel { SetNewPwdVM(get()) }
        viewModel { ChangePhoneVM(get()) }
        viewModel { ChangePwdVM(get()) }
        viewModel { ForgetPwdVM(get()) }

        viewModel { EditPersonDataVM(get()) }
        viewModel { CommonSettingVM(get()) }

        viewModel { FeedbackVM(get()) }
    }
}
