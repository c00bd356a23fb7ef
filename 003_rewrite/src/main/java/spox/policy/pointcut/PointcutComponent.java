package spox.policy.pointcut;

import java.util.ArrayList;

/**
 * The pointcut tree of an edge. Join points (call, execution, get, set) are decided while
 * rewriting; argval and target are checked at run time; and, or and not combine their parts.
 */
public abstract class PointcutComponent {

    /**
     * and, or and not: a container of other pointcut parts.
     */
    public static abstract class Bop extends PointcutComponent {
        public ArrayList<PointcutComponent> parts = new ArrayList<PointcutComponent>();
    }

    public static class And extends Bop {
    }

    public static class Or extends Bop {
    }

    public static class Not extends Bop {
    }

    /**
     * call, execution, get and set: a member, by name, of a class or its subclasses.
     */
    public static abstract class JoinPoint extends PointcutComponent {
        public String className = "";
        public String name = "";
    }

    public static class Call extends JoinPoint {
    }

    public static class Execution extends JoinPoint {
    }

    public static class Get extends JoinPoint {
    }

    public static class Set extends JoinPoint {
    }

    /**
     * The value num, counting from 1, of the join point must satisfy valExpr.
     */
    public static class ArgVal extends PointcutComponent {
        public int num = 1;
        public PointcutComponent valExpr = null;
    }

    /**
     * Compares an int value with n.
     */
    public static abstract class IntCmp extends PointcutComponent {
        public int n = 0;
    }

    public static class IntEQ extends IntCmp {
    }

    public static class IntNE extends IntCmp {
    }

    public static class IntLT extends IntCmp {
    }

    public static class IntGT extends IntCmp {
    }

    public static class IntLE extends IntCmp {
    }

    public static class IntGE extends IntCmp {
    }

    /**
     * The value's toString must match regex.
     */
    public static class StrEq extends PointcutComponent {
        public String regex = "";
    }

    /**
     * Any value that is not null.
     */
    public static class TrueExpr extends PointcutComponent {
    }

    /**
     * The join point's receiver must be an instance of typeName.
     */
    public static class Target extends PointcutComponent {
        public String typeName = "";
    }
}
