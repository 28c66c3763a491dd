// Заглушка хоста: FML 1.6.4 — событие фазы загрузки мода.
package cpw.mods.fml.common.event;

public abstract class FMLEvent {
}
