package unnamed

import androidx.sqlite.db.SupportSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQueryBuilder

/** A query over one table: the given columns (null = all) and selection (null = every row). */
fun table(name: String, columns: Array<String>?, selection: String?, distinct: Boolean): SupportSQLiteQuery =
    SupportSQLiteQueryBuilder.builder(name).columns(columns).selection(selection, null)
        .apply { if (distinct) distinct() }.create()
