// Заглушка хоста: GeckoLib 3 — разборщик выражений MoLang (заглушка выражения не вычисляет).
package software.bernie.geckolib3.core.molang;

public class MolangParser {
}
