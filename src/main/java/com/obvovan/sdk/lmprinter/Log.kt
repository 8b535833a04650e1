package com.obvovan.sdk.lmprinter

/**
 * One log entry of an SDK operation.
 */
data class Log(
    val level: Level,
    val errorDescription: String,
    val errorCode: Int,
    val cause: String,
    val fileName: String,
    val line: Int
) {
    /**
     * Declared in rising severity.
     */
    enum class Level {
        Notice,
        Warning,
        Error
    }

    companion object {
        /**
         * The most severe log, the earliest among equals; null for an empty list.
         */
        @JvmStatic
        fun pickMainLog(logs: List<Log>): Log? {
            return logs.maxWithOrNull(compareBy { it.level })
        }
    }
}
