package rewrite.rewriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.apache.bcel.Const;
import org.apache.bcel.Constants;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldInstruction;
import org.apache.bcel.generic.INVOKESPECIAL;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InvokeInstruction;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.NEW;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

import rewrite.pointcut.PointcutData;
import rewrite.util.UniqueNameGen;

import spox.policy.Policy;
import spox.policy.PolicyComponent;

/**
 * Enforces the policy on one method. Before each join point of the method's original code (its
 * execution, each invoke and each field instruction) it puts, for every edge whose pointcut
 * matches there, the edge's run-time checks and its call on the injected class; the commit calls
 * of all those edges follow.
 */
public class MethodRewriter {

    private PolicyClass policyClass = null;
    private ClassGen cgen = null;
    private MethodGen mgen = null;
    private Policy policy = null;
    private HashMap<String, ClassGen> classMap = null;
    private InstructionFactory ifact = null;
    private ConstantPoolGen cpgen = null;

    public MethodRewriter(PolicyClass policyClass, ClassGen cgen, MethodGen mgen, Policy policy, HashMap<String, ClassGen> classMap) {
        this.policyClass = policyClass;
        this.cgen = cgen;
        this.mgen = mgen;
        this.policy = policy;
        this.classMap = classMap;
        this.cpgen = mgen.getConstantPool();
        this.ifact = new InstructionFactory(cgen, cpgen);
    }

    /**
     * Rewrites the method and replaces it in its class.
     * @return True if the method has changed.
     * @throws java.lang.Exception
     */
    public boolean rewriteMethod(Method method) throws Exception {
        InstructionList ilist = mgen.getInstructionList();
        // abstract and native methods have no code.
        if (ilist == null) return false;
        boolean changed = false;
        ArrayList<PolicyComponent.Edge> edges = new ArrayList<PolicyComponent.Edge>();
        collectEdges(policy.getData().edge, policy.getData().forall, edges);

        // Only the original instructions are join points. Branches to one now reach its code.
        InstructionHandle[] handles = ilist.getInstructionHandles();
        for (int i = 0; i < handles.length; i++) {
            Instruction instruction = handles[i].getInstruction();
            if ((instruction instanceof InvokeInstruction) || (instruction instanceof FieldInstruction)) {
                InstructionList code = buildJoinPoint(instruction, edges);
                if (code != null) {
                    ilist.redirectBranches(handles[i], ilist.insert(handles[i], code));
                    changed = true;
                }
            }
        }
        // The execution code runs once on entry; jumps back to the first instruction skip it.
        InstructionList code = buildJoinPoint(null, edges);
        if (code != null) {
            ilist.insert(code);
            changed = true;
        }
        if (replaceStatefulConstructions(ilist)) changed = true;

        if (changed) {
            // The old stack maps no longer fit the code. Without them, a class of version 50 is
            // verified by type inference.
            mgen.stripAttributes(true);
            mgen.removeCodeAttributes();
            mgen.setMaxStack();
            mgen.setMaxLocals();
            cgen.replaceMethod(method, mgen.getMethod());
            if (cgen.getMajor() > Const.MAJOR_1_6) {
                cgen.setMajor(Const.MAJOR_1_6);
                cgen.setMinor(Const.MINOR_1_6);
            }
        }
        return changed;
    }

    // adds the edges at the top level and in the foralls at any depth.
    private static void collectEdges(ArrayList<PolicyComponent.Edge> edge, ArrayList<PolicyComponent.Forall> forall,
                                     ArrayList<PolicyComponent.Edge> edges) {
        edges.addAll(edge);
        for (int i = 0; i < forall.size(); i++) {
            collectEdges(forall.get(i).edge, forall.get(i).forall, edges);
        }
    }

    /**
     * The code for the join point of instruction (the execution when null), or null when no edge
     * matches there.
     */
    private InstructionList buildJoinPoint(Instruction instruction, ArrayList<PolicyComponent.Edge> edges) {
        InstructionList code = new InstructionList();
        InstructionList commits = new InstructionList();
        PointcutData pData = new PointcutData(cgen, mgen, instruction);
        int receiver = -1;  // local of the receiver, once saved

        for (int i = 0; i < edges.size(); i++) {
            PolicyComponent.Edge edge = edges.get(i);
            Type[] types = policyClass.getEdgeMethodArgumentTypes(edge);
            // An edge on instance states needs the receiver.
            if (types.length > 0 && pData.receiverType() == null) continue;
            if (!pData.matches(edge.pointcut)) continue;
            if (types.length > 0 && receiver < 0) receiver = saveReceiver(pData, code);

            InstructionList call = buildPolicyCall(policyClass.getEdgeMethodName(edge), types, receiver);
            if (pData.returnIlist == null) {
                code.append(call);
            }
            else {
                pData.returnIlist.insert(pData.returnIlist.getEnd(), call);
                code.append(pData.returnIlist);
            }
            // Commits run whether the checks passed or not: an edge that did not run left its
            // temp values as the committed ones, or as another edge here set them.
            commits.append(buildPolicyCall(policyClass.getCommitMethodName(edge), types, receiver));
        }
        if (code.isEmpty()) return null;
        code.append(commits);
        return code;
    }

    /**
     * Stores the receiver and the values above it in new locals and loads them back. Gives the
     * receiver's local, 0 for the execution.
     */
    private int saveReceiver(PointcutData pData, InstructionList code) {
        if (pData.instruction == null) return 0;
        Type[] types = pData.targetTypes();
        int[] index = new int[types.length];
        for (int i = types.length - 1; i >= 0; i--) {
            index[i] = mgen.addLocalVariable(UniqueNameGen.findUniqueLocalVariableName(mgen, "lv"), types[i], null, null).getIndex();
            code.append(InstructionFactory.createStore(types[i], index[i]));
        }
        for (int i = 0; i < types.length; i++) {
            code.append(InstructionFactory.createLoad(types[i], index[i]));
        }
        return index[0];
    }

    /**
     * Calls a static method of the injected class with the receiver as each parameter, only where
     * the receiver is an instance of every parameter type.
     */
    private InstructionList buildPolicyCall(String methodName, Type[] types, int receiver) {
        InstructionList ilist = new InstructionList();
        InstructionHandle skip = ilist.append(InstructionFactory.NOP);
        for (int i = 0; i < types.length; i++) {
            ilist.insert(skip, InstructionFactory.createLoad(Type.OBJECT, receiver));
            ilist.insert(skip, ifact.createInstanceOf((ReferenceType) types[i]));
            ilist.insert(skip, InstructionFactory.createBranchInstruction(Constants.IFEQ, skip));
        }
        for (int i = 0; i < types.length; i++) {
            ilist.insert(skip, InstructionFactory.createLoad(Type.OBJECT, receiver));
            ilist.insert(skip, ifact.createCheckCast((ReferenceType) types[i]));
        }
        ilist.insert(skip, ifact.createInvoke(policyClass.getClassName(), methodName, Type.VOID, types, Constants.INVOKESTATIC));
        return ilist;
    }

    /**
     * Makes each new C with its constructor call construct C's stateful class where C has one.
     * Where only an ancestor of C has one, C's stateful class is made first.
     */
    private boolean replaceStatefulConstructions(InstructionList ilist) throws Exception {
        boolean changed = false;
        // classes of the objects created and not yet constructed, innermost last.
        Stack<String> created = new Stack<String>();
        for (InstructionHandle ih = ilist.getStart(); ih != null; ih = ih.getNext()) {
            Instruction instruction = ih.getInstruction();
            if (instruction instanceof NEW) {
                String className = ((NEW) instruction).getLoadClassType(cpgen).getClassName();
                String statefulSuperclass = StateHolder.getStatefulSuperclass(className);
                if (!StateHolder.isStateful(className) && statefulSuperclass != null) {
                    StateHolder.createStatefulClass(className, statefulSuperclass);
                }
                if (StateHolder.isStateful(className)) {
                    ih.setInstruction(ifact.createNew(StateHolder.constructStatefulName(className)));
                    changed = true;
                }
                created.push(className);
            }
            else if ((instruction instanceof INVOKESPECIAL) && !created.isEmpty()
                     && ((INVOKESPECIAL) instruction).getMethodName(cpgen).equals(Constants.CONSTRUCTOR_NAME)
                     && ((INVOKESPECIAL) instruction).getClassName(cpgen).equals(created.peek())) {
                String className = created.pop();
                if (StateHolder.isStateful(className)) {
                    ih.setInstruction(ifact.createInvoke(StateHolder.constructStatefulName(className), Constants.CONSTRUCTOR_NAME,
                            Type.VOID, ((INVOKESPECIAL) instruction).getArgumentTypes(cpgen), Constants.INVOKESPECIAL));
                }
            }
        }
        return changed;
    }
}
