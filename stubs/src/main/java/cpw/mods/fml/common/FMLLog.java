// Заглушка хоста: FML 1.6.4 — лог FML поверх java.util.logging.
package cpw.mods.fml.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FMLLog {

    private static final Logger LOG = Logger.getLogger("ForgeModLoader");

    public static void log(Level level, Throwable ex, String format, Object... data) {
        LOG.log(level, String.format(format, data), ex);
    }

    public static void info(String format, Object... data) {
        LOG.log(Level.INFO, String.format(format, data));
    }

    public static void fine(String format, Object... data) {
        LOG.log(Level.FINE, String.format(format, data));
    }

    public static void warning(String format, Object... data) {
        LOG.log(Level.WARNING, String.format(format, data));
    }
}
