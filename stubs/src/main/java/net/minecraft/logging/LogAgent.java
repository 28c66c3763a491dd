// Заглушка хоста: Minecraft 1.6.4 — журнал клиента поверх java.util.logging.
package net.minecraft.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogAgent implements ILogAgent {

    private final Logger serverLogger;

    public LogAgent(String name) {
        serverLogger = Logger.getLogger(name);
    }

    @Override
    public void func_98233_a(String message) {
        serverLogger.log(Level.INFO, message);
    }

    @Override
    public void func_98236_b(String message) {
        serverLogger.log(Level.WARNING, message);
    }

    @Override
    public void func_98235_b(String message, Throwable error) {
        serverLogger.log(Level.WARNING, message, error);
    }
}
