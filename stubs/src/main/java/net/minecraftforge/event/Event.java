// Заглушка хоста: Forge 1.6.4 — событие шины.
package net.minecraftforge.event;

public class Event {

    private boolean isCanceled;

    public boolean isCanceled() {
        return isCanceled;
    }

    /**
     * Any event can be canceled here, while Forge throws for events that are not marked
     * cancelable.
     */
    public void setCanceled(boolean cancel) {
        isCanceled = cancel;
    }
}
