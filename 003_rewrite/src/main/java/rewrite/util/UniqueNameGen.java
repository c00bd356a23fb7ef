/*
 * Gives names that are not yet taken among a class's fields or methods, a method's local variables
 * or a manifest's main attributes. Each finder tries the given name first and then the name with
 * 1, 2 and so on appended. MethodRewriter names each local it adds through
 * findUniqueLocalVariableName.
 */
package rewrite.util;

import java.util.jar.Manifest;

import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;

/**
 * Finds names that are still free. A name that is taken gets a number added, counting from 1,
 * until it is free: "count" becomes "count1", then "count2".
 */
public class UniqueNameGen {

    public static String findUniqueFieldName(ClassGen cgen, String name) {
        String unique = name;
        // The test runs before each numbered try, so a free name comes back unchanged. Each number
        // is appended to the original name, not to the last try: with "lv" and "lv1" taken, the
        // result is "lv2".
        for (int i = 1; cgen.containsField(unique) != null; i++) {
            unique = name + i;
        }
        return unique;
    }

    public static String findUniqueMethodName(ClassGen cgen, String name) {
        String unique = name;
        for (int i = 1; containsMethodName(cgen.getMethods(), unique); i++) {
            unique = name + i;
        }
        return unique;
    }

    public static String findUniqueLocalVariableName(MethodGen mgen, String name) {
        String unique = name;
        for (int i = 1; containsLocalVariableName(mgen.getLocalVariables(), unique); i++) {
            unique = name + i;
        }
        return unique;
    }

    public static String findUniqueManifestAttributeName(Manifest manifest, String name) {
        String unique = name;
        for (int i = 1; manifest.getMainAttributes().getValue(unique) != null; i++) {
            unique = name + i;
        }
        return unique;
    }

    /**
     * Only the name is compared, so a method with the same name and any signature makes that name
     * taken.
     */
    private static boolean containsMethodName(Method[] methods, String name) {
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name)) return true;
        }
        return false;
    }

    private static boolean containsLocalVariableName(LocalVariableGen[] lvgen, String name) {
        for (int i = 0; i < lvgen.length; i++) {
            if (lvgen[i].getName().equals(name)) return true;
        }
        return false;
    }
}
