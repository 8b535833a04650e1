package com.obvovan.ptouch.sdk

import com.obvovan.sdk.lmprinter.Log

object Logging {
    fun makeLocalLog(level: Log.Level, message: String, errorCode: Int, cause: String, fileName: String, line: Int): Log {
        return Log(level, message, errorCode, cause, fileName, line)
    }

    fun getCurrentFileName(): String {
        return callerFrame().fileName ?: ""
    }

    fun getCurrentLine(): Int {
        return callerFrame().lineNumber
    }

    fun getCurrentMethodName(): String {
        return callerFrame().methodName
    }

    /**
     * Frame 0 is this method and frame 1 the getter above, so frame 2 is the code that called it.
     */
    private fun callerFrame(): StackTraceElement {
        return Throwable().stackTrace[2]
    }
}
