/*
 * Room database that holds thirteen entity tables in schema version 1, shares one set of type
 * converters and exposes one DAO accessor per table. init opens the single static instance on the
 * application context. getInstance reads it back and throws until init has run. init rebuilds the
 * instance only when it is called with a different application, and closes the old instance first.
 */
package unnamed;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.leo.xposed.xradiant.data.entities.Action;
import com.leo.xposed.xradiant.data.entities.ActionDao;
import com.leo.xposed.xradiant.data.entities.Converters;
import com.leo.xposed.xradiant.data.entities.Donate;
import com.leo.xposed.xradiant.data.entities.DonateDao;
import com.leo.xposed.xradiant.data.entities.Extensions;
import com.leo.xposed.xradiant.data.entities.ExtensionsDao;
import com.leo.xposed.xradiant.data.entities.Friend;
import com.leo.xposed.xradiant.data.entities.FriendDao;
import com.leo.xposed.xradiant.data.entities.Menu;
import com.leo.xposed.xradiant.data.entities.MenuDao;
import com.leo.xposed.xradiant.data.entities.Mobile;
import com.leo.xposed.xradiant.data.entities.MobileDao;
import com.leo.xposed.xradiant.data.entities.RuntimeInfo;
import com.leo.xposed.xradiant.data.entities.RuntimeInfoDao;
import com.leo.xposed.xradiant.data.entities.ServerUrl;
import com.leo.xposed.xradiant.data.entities.ServerUrlDao;
import com.leo.xposed.xradiant.data.entities.Statistics;
import com.leo.xposed.xradiant.data.entities.StatisticsDao;
import com.leo.xposed.xradiant.data.entities.Task;
import com.leo.xposed.xradiant.data.entities.TaskDao;
import com.leo.xposed.xradiant.data.entities.TaskRecord;
import com.leo.xposed.xradiant.data.entities.TaskRecordDao;
import com.leo.xposed.xradiant.data.entities.User;
import com.leo.xposed.xradiant.data.entities.UserAction;
import com.leo.xposed.xradiant.data.entities.UserActionDao;
import com.leo.xposed.xradiant.data.entities.UserDao;

/**
 * The app's one SQLite database. The Application calls {@link #init(Context)} in onCreate; after
 * that {@link #getInstance()} gives the same instance. Queries may run on the main thread because most
 * callers are plain (non-suspend) code.
 */
@Database(
        entities = {Action.class, Donate.class, Extensions.class, Friend.class, Menu.class, Mobile.class,
                RuntimeInfo.class, ServerUrl.class, Statistics.class, Task.class, TaskRecord.class, User.class,
                UserAction.class},
        version = 1,
        exportSchema = false)
@TypeConverters(Converters.class)
public abstract class AppDatabase extends RoomDatabase {
    // The file name Room uses in the app's database directory; a different name would open a
    // separate, empty database.
    public static final String NAME = "app.db";

    // volatile so getInstance, which is not synchronized, sees an instance published by init on
    // another thread.
    public static volatile AppDatabase instance;
    // Remembers which application context opened the instance, so init can tell a repeat call from
    // a new application.
    private static Context owner;

    /** Opens the database of this application; a new application (as in tests) gets its own. */
    public static synchronized AppDatabase init(Context context) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A second init with the same application returns the open instance without rebuilding it.
        if (instance == null || owner != app) {
            // Closes the old database before a new one on the same file replaces it.
            if (instance != null) instance.close();
            // Room throws on main-thread queries unless allowMainThreadQueries is set.
            instance = Room.databaseBuilder(app, AppDatabase.class, NAME).allowMainThreadQueries().build();
            owner = app;
        }
        return instance;
    }

    public static AppDatabase getInstance() {
        // Read once into a local, so the null check and the return use the same value even if init
        // replaces the instance in between.
        AppDatabase db = instance;
        if (db == null) throw new IllegalStateException("AppDatabase.init(context) has not run");
        return db;
    }

    // Room generates the bodies of these abstract accessors in its implementation of this class.
    public abstract MenuDao getMenuDao();

    public abstract ActionDao getActionDao();

    public abstract UserActionDao getUserActionDao();

    public abstract UserDao getUserDao();

    public abstract RuntimeInfoDao getRuntimeInfoDao();

    public abstract TaskDao getTaskDao();

    public abstract TaskRecordDao getTaskRecordDao();

    public abstract StatisticsDao getStatisticsDao();

    public abstract FriendDao getFriendDao();

    public abstract DonateDao getDonateDao();

    public abstract ServerUrlDao getServerUrlDao();

    public abstract MobileDao getMobileDao();

    public abstract ExtensionsDao getExtensionsDao();
}
