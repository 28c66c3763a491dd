// Заглушка хоста: OptiFine — настройка фильтров привязанного атласа.
import org.lwjgl.opengl.GL11;

public class TextureUtils {

    public static void setupTexture(int width, int height, int iconGridSize, boolean mipmaps) {
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                mipmaps ? GL11.GL_NEAREST_MIPMAP_LINEAR : GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
    }
}
