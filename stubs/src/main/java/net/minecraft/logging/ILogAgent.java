// Заглушка хоста: Minecraft 1.6.4 — журнал клиента.
package net.minecraft.logging;

public interface ILogAgent {

    void func_98233_a(String message);

    void func_98236_b(String message);

    void func_98235_b(String message, Throwable error);
}
