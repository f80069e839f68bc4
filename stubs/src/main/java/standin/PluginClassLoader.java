// Stand-in Minecraft server, written for this project: loads a plugin from its jar (or classes folder).
package standin;

import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * One plugin's classes, looked up in its own jar first so every start gets fresh static state, as a
 * server restart does. Packages the server leaves out (Paper's on a Spigot server) are not found.
 */
public final class PluginClassLoader extends URLClassLoader {

    private final String hiddenPackage;
    private JavaPlugin plugin;

    PluginClassLoader(URL location, ClassLoader parent, String hiddenPackage) {
        super(new URL[] {location}, parent);
        this.hiddenPackage = hiddenPackage;
    }

    public JavaPlugin plugin() { return plugin; }

    void plugin(JavaPlugin plugin) { this.plugin = plugin; }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (hiddenPackage != null && name.startsWith(hiddenPackage)) throw new ClassNotFoundException(name);
        synchronized (getClassLoadingLock(name)) {
            Class<?> found = findLoadedClass(name);
            if (found == null) {
                try {
                    found = findClass(name);
                } catch (ClassNotFoundException notOurs) {
                    found = getParent().loadClass(name);
                }
            }
            if (resolve) resolveClass(found);
            return found;
        }
    }
}
