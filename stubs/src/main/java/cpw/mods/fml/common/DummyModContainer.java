// Заглушка хоста: FML 1.6.4 — контейнер мода без класса @Mod.
package cpw.mods.fml.common;

public class DummyModContainer implements ModContainer {

    private final ModMetadata md;

    public DummyModContainer(ModMetadata md) {
        this.md = md;
    }

    @Override
    public String getName() {
        return md.name;
    }
}
