// Заглушка хоста: FML 1.6.4 — сообщения между модами.
package cpw.mods.fml.common.event;

public class FMLInterModComms {

    public static class IMCEvent extends FMLEvent {
    }
}
