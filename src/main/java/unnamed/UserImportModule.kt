/*
 * In this Koin module, one qualified single holds the UserImportApi class object. Another single
 * passes that class to Retrofit to build the api, and the view model gets that shared api.
 */
package unnamed

import com.brasaza.gaia.user_import.viewmodel.UserImportVM
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.qualifier
import org.koin.dsl.module
import retrofit2.Retrofit

object UserImportModule {
    val module = module {
        single(qualifier("NAME_USER_IMPORT_SERVICE")) {
            UserImportApi::class.java
        }
        single {
            val retrofit = get<Retrofit>()
            retrofit.create<UserImportApi>(get(qualifier("NAME_USER_IMPORT_SERVICE")))
        }

        // Each view model request builds a new UserImportVM that uses the single api instance.
        viewModel{
            UserImportVM(get<UserImportApi>())
        }
    }
}
