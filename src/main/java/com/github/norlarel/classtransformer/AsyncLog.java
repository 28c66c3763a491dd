/*
 * Provides the VERBOSE switch and a static info(format, args) entry point that the async resource
 * reload pipeline calls for its diagnostics.
 */
package com.github.norlarel.classtransformer;

/** Диагностика async-пайплайна; вывод выключен. */
final class AsyncLog {

    static final boolean VERBOSE = false;

    private AsyncLog() {
    }

    static void info(String format, Object... args) {
    }

}
