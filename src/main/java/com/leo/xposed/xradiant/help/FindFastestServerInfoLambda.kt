/*
 * Suspend callable that returns the checker's first url–latency pair, or null when the checker
 * returns none.
 */
package com.leo.xposed.xradiant.help

import kotlinx.coroutines.CoroutineScope

internal class FindFastestServerInfoLambda(
    private val checker: ServerLatencyChecker,
) {

    suspend operator fun invoke(scope: CoroutineScope): Pair<String, Long>? {
        return checker.testServerInfo().firstOrNull()
    }
}
