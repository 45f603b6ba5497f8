/*
 * Cuts a dotted class name down to its last part; a name with no dot comes back whole, because
 * lastIndexOf gives -1.
 */
package dorvanix;

/**
 * Short forms of class names.
 */
public class ComponentNames {

    /** The simple name of a class name: "a.b.C" gives "C". */
    public static String shortName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
