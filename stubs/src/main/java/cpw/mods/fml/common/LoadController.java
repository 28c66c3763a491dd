// Заглушка хоста: FML 1.6.4 — рассылка событий фаз загрузки модам.
package cpw.mods.fml.common;

import cpw.mods.fml.common.event.FMLEvent;

public class LoadController {

    /** Моды заглушки обработчиков фаз не имеют: событие только отмечается в логе. */
    public void sendEventToModContainer(FMLEvent stateEvent, ModContainer mc) {
        FMLLog.fine("Sent event %s to mod %s", stateEvent.getClass().getSimpleName(), mc.getName());
    }
}
