// Заглушка хоста: OptiFine — настройки (значения по умолчанию: мипмапов и мультитекстур нет).
public class Config {

    public static boolean isUseMipmaps() {
        return false;
    }

    public static boolean isMultiTexture() {
        return false;
    }
}
