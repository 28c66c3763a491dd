// Заглушка хоста: launchwrapper (LegacyLauncher) — загрузчик игры, пропускающий байты классов через трансформеры.
package net.minecraft.launchwrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class LaunchClassLoader extends URLClassLoader {

    /** Эти пакеты берутся у родительского загрузчика, без трансформеров. */
    private static final String[] EXCLUDED = {"java.", "javax.", "sun.", "jdk.", "org.lwjgl.", "org.objectweb.asm.",
        "net.minecraft.launchwrapper.", "cpw.mods.fml.relauncher.", "org.junit.", "junit.", "org.hamcrest.",
        "org.apache.maven.surefire."};

    private List<IClassTransformer> transformers = new ArrayList<IClassTransformer>();
    private final ClassLoader parent = LaunchClassLoader.class.getClassLoader();

    public LaunchClassLoader(URL[] sources) {
        super(sources, null);
    }

    public void registerTransformer(String transformerClassName) {
        try {
            transformers.add((IClassTransformer) loadClass(transformerClassName).newInstance());
        } catch (Exception e) {
            // A transformer that cannot be loaded aborts with an exception here, while the real
            // loader logs the failure and goes on without it.
            throw new RuntimeException("Трансформер не загружен: " + transformerClassName, e);
        }
    }

    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : EXCLUDED) {
            if (name.startsWith(prefix)) {
                return parent.loadClass(name);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            return c != null ? c : findClass(name);
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = null;
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                bytes = out.toByteArray();
            }
        } catch (Exception e) {
            throw new ClassNotFoundException(name, e);
        }
        for (int i = 0; i < transformers.size(); i++) {
            // Both name arguments get the same name because this loader has no name-remapping
            // transformer, unlike the real one, which passes the untransformed and the transformed
            // name.
            bytes = transformers.get(i).transform(name, name, bytes);
        }
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
