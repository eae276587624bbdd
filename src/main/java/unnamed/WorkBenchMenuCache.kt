/*
 * Reads the workbench menu tree stored as JSON in a per-user MMKV store and picks out button
 * entries under fixed menu paths. Each lookup parses the cache again, walks the children by name,
 * and returns only the children typed BUTTON. A missing user id or a missing menu level yields
 * null.
 */
package unnamed

import com.google.gson.reflect.TypeToken
import com.brasaza.gaia.main.model.MenuModel
import com.tencent.mmkv.MMKV

object WorkBenchMenuCache {
    fun getCachedMenu(): MenuModel? {
        // The user id doubles as the MMKV store id, so each user's cached menu is kept apart.
        val userId = UserSession.userId ?: return null
        val kv = MMKV.mmkvWithID(userId)
        val json = kv.getString("MMKV_KEY_OF_CACHE_WORK_BENCH_MENU", "") ?: return null
        return GsonHelper.toObj<MenuModel>(
            json,
            object : TypeToken<MenuModel>() {}.type
        )
    }

    // 获取碰撞流程的按钮列表
    fun getCollisionProcessButtons(): List<MenuModel>? {
        val menu = getCachedMenu()
        return menu?.children
            ?.find { it.name == "Business" }
            ?.children
            ?.find { it.name == "CollisionProcess" }
            ?.children
            ?.filter { it.type == "BUTTON" }
    }

    // 获取客户管理按钮列表
    fun getCustomerManageButtons(): List<MenuModel>? {
        val menu = getCachedMenu()
        return menu?.children
            ?.find { it.name == "CustomerVehicle" }    // 客户车辆菜单
            ?.children
            ?.find { it.name == "CustomerManage" }     // 客户管理子菜单
            ?.children
            ?.filter { it.type == "BUTTON" }
    }

    // 获取车辆管理按钮列表
    fun getVehicleManageButtons(): List<MenuModel>? {
        val menu = getCachedMenu()
        return menu?.children
            ?.find { it.name == "CustomerVehicle" }    // 客户车辆菜单
            ?.children
            ?.find { it.name == "VehicleManage" }      // 车辆管理子菜单
            ?.children
            ?.filter { it.type == "BUTTON" }
    }
}
