// Заглушка хоста: FML 1.6.4 — контейнер мода.
package cpw.mods.fml.common;

public interface ModContainer {

    String getName();
}
