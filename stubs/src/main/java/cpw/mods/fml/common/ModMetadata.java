// Заглушка хоста: FML 1.6.4 — описание мода.
package cpw.mods.fml.common;

public class ModMetadata {

    public String modId;
    public String name;
}
