package unnamed

import androidx.sqlite.db.SupportSQLiteDatabase
import com.leo.xposed.xradiant.data.entities.Action
import com.leo.xposed.xradiant.data.entities.Donate
import com.leo.xposed.xradiant.data.entities.Extensions
import com.leo.xposed.xradiant.data.entities.Menu
import com.leo.xposed.xradiant.data.entities.TaskRecord
import com.leo.xposed.xradiant.data.entities.UserAction
import com.leo.xposed.xradiant.data.loadConfigHttp
import com.leo.xposed.xradiant.data.loadDonateHttp
import com.leo.xposed.xradiant.utils.RetryUtil
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The data the app needs after login. Created with the opened database (which makes it ready);
 * sync fetches the app configs and the donations from the backend and stores them: Menu, Action,
 * the default user values (added where the user has no value yet), every config as an Extensions
 * row, and the donations. Without force it runs once a day.
 */
@Suppress("UNUSED_PARAMETER")
class DataInit(database: SupportSQLiteDatabase) {
    init {
        ready.complete(Unit)
    }

    companion object {
        private const val SYNC_RECORD = "DataInit.sync"
        private val ready = CompletableDeferred<Unit>()

        suspend fun awaitReady() = ready.await()

        suspend fun sync(force: Boolean): Unit = withContext(Dispatchers.IO) {
            val db = AppDatabase.getInstance()
            if (!force && db.taskRecordDao.hasToday(SYNC_RECORD)) return@withContext
            val headers = linkedMapOf("authorization" to (getRuntimeInfo("token")?.data ?: ""))
            val configs = fetch { flag -> loadConfigHttp(flag, emptyMap(), headers) }
                ?.filterIsInstance<Extensions>()
            val donations = fetch { flag -> loadDonateHttp(flag, emptyMap(), headers) }
                ?.filterIsInstance<Donate>()
            val gson = GsonProvider.get()
            configs?.forEach { row ->
                when (row.name) {
                    "Menu" -> db.menuDao.insert(*gson.fromJson(row.data, Array<Menu>::class.java))
                    "Action" -> db.actionDao.insert(*gson.fromJson(row.data, Array<Action>::class.java))
                    "DefaultUserAction" -> db.userActionDao.insert(
                        *gson.fromJson(row.data, Array<UserAction>::class.java)
                            .filter { db.userActionDao.findById(it.actionId, it.userId) == null }.toTypedArray()
                    )
                }
            }
            configs?.let { db.extensionsDao.insert(*it.toTypedArray()) }
            donations?.let { db.donateDao.insert(*it.toTypedArray()) }
            if (configs != null && donations != null) TaskRecord(name = SYNC_RECORD).save()
        }

        /** Up to 3 attempts, as the other list loaders; null when the list cannot be had. */
        private suspend fun fetch(load: suspend (Ref.BooleanRef) -> Result<Any>): List<*>? {
            val flag = Ref.BooleanRef().apply { element = true }
            return runCatching {
                RetryUtil.retry(3, 500L, RetryConfig(flag)) { load(flag) }?.getOrNull() as? List<*>
            }.onFailure { AppLog.error(null, it) }.getOrNull()
        }
    }
}
