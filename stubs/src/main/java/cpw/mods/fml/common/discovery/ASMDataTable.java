// Заглушка хоста: FML 1.6.4 — таблица аннотаций найденных классов (заглушка их не собирает).
package cpw.mods.fml.common.discovery;

public class ASMDataTable {
}
