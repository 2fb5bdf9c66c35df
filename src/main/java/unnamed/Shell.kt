package unnamed

import kotlin.concurrent.thread

/**
 * Runs shell commands (`sh -c`) as the app's own user. The command is logged when it starts; it
 * runs on a thread of its own, so the caller (a broadcast receiver on the main thread) does not
 * wait, and its exit code and output are logged when it ends.
 */
object Shell {
    fun confirmDialogs(command: String) {
        AppLog.info("shell: $command")
        thread(name = "shell") {
            try {
                val process = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()
                val output = process.inputStream.bufferedReader().use { it.readText() }.trim()
                AppLog.info("shell exit ${process.waitFor()}: $output")
            } catch (e: Exception) {
                AppLog.error("shell: $command", e)
            }
        }
    }
}
