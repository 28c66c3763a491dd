// Заглушка хоста: FML 1.6.4 — событие фазы загрузки.
package cpw.mods.fml.common.event;

public class FMLLoadCompleteEvent extends FMLEvent {
}
