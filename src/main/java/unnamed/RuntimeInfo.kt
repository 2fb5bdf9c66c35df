package unnamed

import com.leo.xposed.xradiant.data.entities.RuntimeInfo

/** The stored runtime value [name] (token, urIds, selected_template, ...), or null. */
fun getRuntimeInfo(name: String): RuntimeInfo? = AppDatabase.getInstance().runtimeInfoDao.getByName(name)

object RuntimeInfoStore {
    fun get(name: String): RuntimeInfo? = getRuntimeInfo(name)
    fun getInfo(name: String): RuntimeInfo? = getRuntimeInfo(name)
}

object RuntimeInfoRepository {
    fun find(name: String): RuntimeInfo? = getRuntimeInfo(name)
}

object RuntimeInfoHelper {
    fun get(name: String): RuntimeInfo? = getRuntimeInfo(name)
}

object RuntimeInfoUtil {
    fun find(name: String): RuntimeInfo? = getRuntimeInfo(name)
}
