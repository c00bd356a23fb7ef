package rewrite.pointcut;

import java.util.ArrayList;

import org.apache.bcel.Constants;
import org.apache.bcel.Repository;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldInstruction;
import org.apache.bcel.generic.FieldOrMethod;
import org.apache.bcel.generic.GETFIELD;
import org.apache.bcel.generic.GETSTATIC;
import org.apache.bcel.generic.INVOKEDYNAMIC;
import org.apache.bcel.generic.INVOKESPECIAL;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InvokeInstruction;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUTFIELD;
import org.apache.bcel.generic.PUTSTATIC;
import org.apache.bcel.generic.Type;

import spox.policy.pointcut.PointcutComponent;
import spox.policy.pointcut.PointcutComponent.And;
import spox.policy.pointcut.PointcutComponent.ArgVal;
import spox.policy.pointcut.PointcutComponent.Bop;
import spox.policy.pointcut.PointcutComponent.Call;
import spox.policy.pointcut.PointcutComponent.Execution;
import spox.policy.pointcut.PointcutComponent.Get;
import spox.policy.pointcut.PointcutComponent.JoinPoint;
import spox.policy.pointcut.PointcutComponent.Or;
import spox.policy.pointcut.PointcutComponent.Set;
import spox.policy.pointcut.PointcutComponent.Target;

/**
 * One join point of a method: its execution when instruction is null, else an invoke or field
 * instruction. It decides an edge's pointcut there; the parts it cannot decide while rewriting are
 * built by DynamicCodeBuilder into a list of run-time checks.
 */
public class PointcutData {

    public enum BopContainer { and, or, not }

    /**
     * The run-time checks of one and, or or not (bopContainer is null for a bare check) and the
     * blocks of the containers nested in it.
     */
    public static class InstructionBlock {
        public BopContainer bopContainer;
        public InstructionList ilist = new InstructionList();
        public ArrayList<InstructionBlock> iBlockArray = new ArrayList<InstructionBlock>();

        public InstructionBlock(BopContainer bopContainer) {
            this.bopContainer = bopContainer;
            ilist.append(InstructionFactory.NOP);
            ilist.append(InstructionFactory.NOP);
        }
    }

    public Instruction instruction;
    public ClassGen cgen;
    public ConstantPoolGen cpgen;
    public MethodGen mgen;
    /**
     * After matches: the run-time checks, or null when none are needed. Code put just before the
     * list's last instruction runs only when the pointcut holds.
     */
    public InstructionList returnIlist = null;

    public PointcutData(ClassGen cgen, MethodGen mgen, Instruction instruction) {
        this.cgen = cgen;
        this.cpgen = cgen.getConstantPool();
        this.mgen = mgen;
        this.instruction = instruction;
    }

    /**
     * False when the pointcut cannot hold at this join point. Otherwise returnIlist holds the checks
     * that decide it at run time, or null when it always holds.
     */
    public boolean matches(PointcutComponent pointcut) {
        returnIlist = null;
        Boolean decided = decide(pointcut);
        if (decided != null) return decided;
        InstructionBlock iBlock = new InstructionBlock(container(pointcut));
        buildChecks(pointcut, iBlock);
        returnIlist = DynamicCodeBuilder.mergeInstructionBlockTree(iBlock).ilist;
        return true;
    }

    /**
     * The receiver's type, or null where the join point has none: a static method or field, a
     * constructor and the execution of a static method or a constructor.
     */
    public Type receiverType() {
        if (instruction == null) {
            if (mgen.isStatic() || mgen.getName().equals(Constants.CONSTRUCTOR_NAME)) return null;
            return new ObjectType(cgen.getClassName());
        }
        if ((instruction instanceof INVOKESTATIC) || (instruction instanceof INVOKEDYNAMIC)
                || ((instruction instanceof INVOKESPECIAL)
                    && ((InvokeInstruction) instruction).getMethodName(cpgen).equals(Constants.CONSTRUCTOR_NAME))) {
            return null;
        }
        if ((instruction instanceof InvokeInstruction) || (instruction instanceof GETFIELD) || (instruction instanceof PUTFIELD)) {
            return ((FieldOrMethod) instruction).getReferenceType(cpgen);
        }
        return null;
    }

    /**
     * The values that argval counts: an invoke's arguments, the value a field write stores or the
     * executed method's arguments. A field read has none.
     */
    public Type[] valueTypes() {
        if (instruction == null) return mgen.getArgumentTypes();
        if (instruction instanceof InvokeInstruction) return ((InvokeInstruction) instruction).getArgumentTypes(cpgen);
        if ((instruction instanceof PUTFIELD) || (instruction instanceof PUTSTATIC)) {
            return new Type[] {((FieldInstruction) instruction).getFieldType(cpgen)};
        }
        return new Type[0];
    }

    /**
     * The receiver's type followed by the values, as they lie on the operand stack.
     */
    public Type[] targetTypes() {
        Type[] values = valueTypes();
        Type[] types = new Type[values.length + 1];
        types[0] = receiverType();
        System.arraycopy(values, 0, types, 1, values.length);
        return types;
    }

    // TRUE or FALSE where the part is decided while rewriting, null where it is left to run time.
    private Boolean decide(PointcutComponent pointcut) {
        if (pointcut instanceof JoinPoint) return matchesJoinPoint((JoinPoint) pointcut);
        if (pointcut instanceof ArgVal) return (((ArgVal) pointcut).num <= valueTypes().length) ? null : Boolean.FALSE;
        if (pointcut instanceof Target) return (receiverType() != null) ? null : Boolean.FALSE;
        // A part that fails decides an and; one that holds decides an or or a not. The others drop
        // out, and a container left with no open part is decided by them.
        Boolean deciding = (pointcut instanceof And) ? Boolean.FALSE : Boolean.TRUE;
        boolean open = false;
        ArrayList<PointcutComponent> parts = ((Bop) pointcut).parts;
        for (int i = 0; i < parts.size(); i++) {
            Boolean part = decide(parts.get(i));
            if (part == null) open = true;
            else if (part.equals(deciding)) return (pointcut instanceof Or);
        }
        if (open) return null;
        return !(pointcut instanceof Or);
    }

    // builds the open parts of pointcut into iBlock; a nested container gets a child block.
    private void buildChecks(PointcutComponent pointcut, InstructionBlock iBlock) {
        if (pointcut instanceof ArgVal) {
            DynamicCodeBuilder.buildArgValCheck((ArgVal) pointcut, this, iBlock, valueTypes());
        }
        else if (pointcut instanceof Target) {
            DynamicCodeBuilder.buildTargetCheck((Target) pointcut, this, iBlock, targetTypes());
        }
        else {
            ArrayList<PointcutComponent> parts = ((Bop) pointcut).parts;
            for (int i = 0; i < parts.size(); i++) {
                if (decide(parts.get(i)) != null) continue;
                if (parts.get(i) instanceof Bop) {
                    InstructionBlock child = new InstructionBlock(container(parts.get(i)));
                    buildChecks(parts.get(i), child);
                    iBlock.iBlockArray.add(child);
                }
                else {
                    buildChecks(parts.get(i), iBlock);
                }
            }
        }
    }

    private static BopContainer container(PointcutComponent pointcut) {
        if (pointcut instanceof And) return BopContainer.and;
        if (pointcut instanceof Or) return BopContainer.or;
        if (pointcut instanceof Bop) return BopContainer.not;
        return null;
    }

    private boolean matchesJoinPoint(JoinPoint joinPoint) {
        String className, name;
        if (joinPoint instanceof Execution) {
            if (instruction != null) return false;
            className = cgen.getClassName();
            name = mgen.getName();
        }
        else if (((joinPoint instanceof Call) && (instruction instanceof InvokeInstruction))
                || ((joinPoint instanceof Get) && ((instruction instanceof GETFIELD) || (instruction instanceof GETSTATIC)))
                || ((joinPoint instanceof Set) && ((instruction instanceof PUTFIELD) || (instruction instanceof PUTSTATIC)))) {
            className = ((FieldOrMethod) instruction).getReferenceType(cpgen).toString();
            name = ((FieldOrMethod) instruction).getName(cpgen);
        }
        else {
            return false;
        }
        return name.equals(joinPoint.name) && isSubclass(className, joinPoint.className);
    }

    // a class that the repository cannot find matches only by its own name.
    private static boolean isSubclass(String className, String superclassName) {
        if (className.equals(superclassName)) return true;
        try {
            return Repository.instanceOf(className, superclassName);
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }
}
