package rewrite.util;

import org.apache.bcel.classfile.Utility;
import org.apache.bcel.generic.Type;

/**
 * Small helpers shared by the rewriters.
 */
public class Misc {

    /**
     * Gives the BCEL type of a Java type name: "int" gives Type.INT, "a.b.C" its object type and
     * "a.b.C[]" an array type.
     */
    public static Type constructType(String name) {
        return Type.getType(Utility.getSignature(name));
    }
}
