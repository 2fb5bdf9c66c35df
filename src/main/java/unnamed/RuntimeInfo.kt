package unnamed

import com.leo.xposed.xradiant.data.entities.RuntimeInfo

/** The stored runtime value [name] (token, urIds, selected_template, ...), or null. */
fun getRuntimeInfo(name: String): RuntimeInfo? = AppDatabase.getInstance().runtimeInfoDao.getByName(name)
