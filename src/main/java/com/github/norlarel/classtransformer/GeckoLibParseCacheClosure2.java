package com.github.norlarel.classtransformer;

import java.util.function.Predicate;

/** Пропускает только имена, оканчивающиеся на {@code ".json"}. */
final class GeckoLibParseCacheClosure2 implements Predicate<String> {
  @Override
  public boolean test(String name) {
    return name.endsWith(".json");
  }
}
