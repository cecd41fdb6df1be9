/*
 * Reports whether optional libraries are present by trying to load one of their classes, caching
 * each answer in a Boolean field where null means not checked yet.
 */
package mobius.dyclouds.compat;

/** Lazy, classloader-safe presence checks for optional dependencies. */
public final class ModLoaded {

    private static Boolean iris;
    private static Boolean yacl;

    /** Whether Iris is installed. */
    public static boolean iris() {
        if (iris == null) {
            iris = classPresent("net.irisshaders.iris.api.v0.IrisApi");
        }
        return iris;
    }

    /** Whether YetAnotherConfigLib is installed. */
    public static boolean yacl() {
        if (yacl == null) {
            yacl = classPresent("dev.isxander.yacl3.api.YetAnotherConfigLib");
        }
        return yacl;
    }

    private static boolean classPresent(String name) {
        try {
            // Passing false loads the class without running its static initializers, and a
            // LinkageError is treated as absent too.
            Class.forName(name, false, ModLoaded.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    private ModLoaded() {
    }
}
