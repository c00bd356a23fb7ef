package rewrite.rewriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

import rewrite.util.Misc;
import rewrite.util.UniqueNameGen;

import spox.policy.Policy;
import spox.policy.PolicyComponent;

/**
 * Builds the injected policy class. Each state has a committed value and a pending "temp" value.
 * Each edge gets an edge_ method that checks committed values and sets pending ones, and a commit_
 * method that copies pending values into committed ones.
 */
public class PolicyClass {
    private HashMap<PolicyComponent.Edge, Method> edgeMap = new HashMap<PolicyComponent.Edge, Method>();
    private String className = null;
    private Policy policy = null;

    /**
     * All fields and methods are added to cgen during construction. StateHolder must already be
     * set up, because isStateful is queried.
     */
    public PolicyClass(ClassGen cgen, Policy policy) throws Exception {
        this.policy = policy;
        className = cgen.getClassName();
        addPolicyClass(cgen);
    }

    /**
     * Only edges passed through addPolicyEdge are in edgeMap. Any other edge makes get return null
     * and this throws NullPointerException.
     */
    public String getEdgeMethodName(PolicyComponent.Edge edge) {
        return edgeMap.get(edge).getName();
    }

    public String getCommitMethodName(PolicyComponent.Edge edge) {
        // The commit name is derived from the recorded edge method name rather than stored, e.g.
        // "edge_open" gives "commit_open".
        return edgeMap.get(edge).getName().replaceFirst("edge_", "commit_");
    }

    /**
     * These are the distinct object classes of the edge's instance states, in parameter order.
     * Callers must push arguments in this order.
     */
    public Type[] getEdgeMethodArgumentTypes(PolicyComponent.Edge edge) {
        return edgeMap.get(edge).getArgumentTypes();
    }

    public String getClassName() {
        return className;
    }
    
    /**
     * adds methods and fields to PolicyClass
     */
    private void addPolicyClass(ClassGen cgen) throws Exception {

        InstructionFactory ifact = new InstructionFactory(cgen);
        InstructionList ilist = new InstructionList();
        InstructionList cinitIlist = new InstructionList();
        ConstantPoolGen cpgen = cgen.getConstantPool();
        String cname = cgen.getClassName();
        // creates a type using Integer class instead of primitive int.
        Type IntegerType = Type.getType(Integer.class);
        boolean isInstanceState = false;
        // define method invocation type as static.
        short invokeType = Constants.INVOKESTATIC;
        // key: state name, value: {fname, setMethodName, getMethodName, fcname, objname}
        // map state names to field access method names and class name
        HashMap<String, String[]> stateMap = new HashMap<String, String[]>();

        // get all states, foralls and edges of tree. processing order: state, edge, forall.
        ArrayList<PolicyComponent.State> state = policy.getData().state;
        ArrayList<PolicyComponent.Forall> forall = policy.getData().forall;
        ArrayList<PolicyComponent.Edge> edge = policy.getData().edge;

        // States are processed before edges because edges look up stateMap. A node naming an
        // unknown state makes stateMap.get return null. Index 4, the objName, is empty exactly for
        // static states.
        for (int i = 0; i < state.size(); i++) {
            // check if state component has object name (and therefore instance state)
            isInstanceState = (!state.get(i).objName.isEmpty());
            String fname,ofname,fcname;
            if (!isInstanceState) {
                // set field name to state.get(i).name + unique variable name.
                fname = UniqueNameGen.findUniqueFieldName(cgen, state.get(i).name);
                ofname = fname; // name shown in the violation message
                fcname = cname; // field class name. currently written class for static field

                // create static field for state
                FieldGen fgen = new FieldGen(Constants.ACC_PRIVATE | Constants.ACC_STATIC, IntegerType, fname, cpgen);
                // create static field for temp state variable, for enforcement
                FieldGen tempFgen = new FieldGen(Constants.ACC_PRIVATE | Constants.ACC_STATIC, IntegerType, "temp_" + fname, cpgen);
                // Both the committed field and the temp field are needed. Edges write temp, and
                // commits copy temp into the committed field.
                cgen.addField(fgen.getField());
                cgen.addField(tempFgen.getField());
                // initialize static fields to start states in static initializer method.
                cinitIlist.append(ifact.createNew((ObjectType) IntegerType));
                // The first copy of the new Integer is consumed by the constructor call. The
                // second survives as the constructed value.
                cinitIlist.append(InstructionFactory.DUP);
                cinitIlist.append(ifact.createConstant(Integer.valueOf(state.get(i).start)));
                cinitIlist.append(ifact.createInvoke("java.lang.Integer", Constants.CONSTRUCTOR_NAME, Type.VOID, new Type[]{Type.INT}, Constants.INVOKESPECIAL));
                // duplicate value to store it into both fields.
                cinitIlist.append(InstructionFactory.DUP);
                // Both fields get the same Integer holding the start value. For example, start 0
                // leaves fname and temp_fname both at 0.
                cinitIlist.append(ifact.createPutStatic(cname, fname, IntegerType));
                cinitIlist.append(ifact.createPutStatic(cname, "temp_" + fname, IntegerType));
            }
            else {
                if (StateHolder.isStateful(state.get(i).objName)) {
                    // A stateful object class is reached through its constructed interface, so
                    // calls use invokeinterface.
                    fcname = StateHolder.constructInterfaceName(state.get(i).objName);
                    invokeType = Constants.INVOKEINTERFACE;
                }
                else {
                    fcname = state.get(i).objName;
                    invokeType = Constants.INVOKEVIRTUAL;
                }
                ofname = state.get(i).name;
                // The object class must provide set, get, getTemp and commit methods named after
                // this field. For example, state "s" needs getInstanceStateField_s.
                fname = StateHolder.FIELD_NAME_PREFIX + state.get(i).name;
                
            }

            // create instruction list to hold method
            ilist = new InstructionList();
            // In the static setter, local 0 is iVal.
            if (!isInstanceState) {
                // create setTemp_() without object operand
                ilist.append(InstructionFactory.ALOAD_0);
                ilist.append(ifact.createPutStatic(cname, "temp_" + fname, IntegerType));    // generate setField instructions.
            }
            else {
                // create setTemp_() with object operand as well
                ilist.append(InstructionFactory.ALOAD_1);
                // The receiver obj in slot 1 is pushed before the value, matching the set method
                // taking one Integer.
                ilist.append(InstructionFactory.ALOAD_0);
                ilist.append(ifact.createInvoke(fcname, "set" + fname, Type.VOID, new Type[]{IntegerType}, invokeType));
            }
            //add branch handle for later when inserting branch instructions.
            InstructionHandle ih = ilist.append(InstructionFactory.RETURN);
            // The stored value is read back, so the null check sees what was actually written as
            // temp.
            if (!isInstanceState) {
                // generate getTemp_() without object operand
                ilist.insert(ih, ifact.createGetStatic(cname, "temp_" + fname, IntegerType));
            }
            else {
                // generate getTemp_() with object operand as well
                ilist.insert(ih, InstructionFactory.ALOAD_1);
                ilist.insert(ih, ifact.createInvoke(fcname, "getTemp" + fname, IntegerType, new Type[0], invokeType));
            }
            // a null temp state is the bad state: report it and exit
            ilist.insert(ih, InstructionFactory.createBranchInstruction(Constants.IFNONNULL, ih));
            // create system output instruction list and insert.
            ilist.insert(ih, createSystemOutput("\nState " + ofname + " violated the security policy." + "\n"
                    + "Aborting program.", cpgen));
            // Exits with status -1. The path still falls through to the RETURN, so every path ends
            // in a return.
            ilist.insert(ih, InstructionFactory.ICONST_M1);
            ilist.insert(ih, ifact.createInvoke("java.lang.System", "exit", Type.VOID, new Type[]{Type.INT}, Constants.INVOKESTATIC));

            // generate setState_ method
            String mname = UniqueNameGen.findUniqueMethodName(cgen, "setState_" + fname);   // generate unique method name
            MethodGen mg;
            // These are static methods, so iVal is slot 0 and obj slot 1, matching the ALOAD_0 and
            // ALOAD_1 used above.
            if (!isInstanceState)
                mg = new MethodGen(Constants.ACC_PUBLIC | Constants.ACC_STATIC, Type.VOID, new Type[]{IntegerType}, new String[]{"iVal"}, mname, cname, ilist, cpgen);
            else
                mg = new MethodGen(Constants.ACC_PUBLIC | Constants.ACC_STATIC, Type.VOID, new Type[]{IntegerType, Misc.constructType(fcname)}, new String[]{"iVal", "obj"}, mname, cname, ilist, cpgen);
            // This must follow the finished instruction list. Max stack and locals are computed
            // from it before getMethod takes the code.
            mg.stripAttributes(true);
            mg.setMaxStack();
            mg.setMaxLocals();
            cgen.addMethod(mg.getMethod());
            // The Method already holds the generated code, so the list can be released.
            ilist.dispose();

            String setMethodName = mname;

            // generate getState_ method
            ilist = new InstructionList();
            // The getter reads the committed value, not temp. A null committed value would make
            // intValue throw.
            if (!isInstanceState)
                ilist.append(ifact.createGetStatic(cname, fname, IntegerType));
            else {
                ilist.append(InstructionFactory.ALOAD_0);
                ilist.append(ifact.createInvoke(fcname, "get" + fname, IntegerType, new Type[0], invokeType));
            }
            ilist.append(ifact.createInvoke("java.lang.Integer", "intValue", Type.INT, new Type[0], Constants.INVOKEVIRTUAL));
            ilist.append(InstructionFactory.IRETURN);

            mname = UniqueNameGen.findUniqueMethodName(cgen, "getState_" + fname);
            if (!isInstanceState)
                mg = new MethodGen(Constants.ACC_PUBLIC | Constants.ACC_STATIC, Type.INT, new Type[0], new String[0], mname, cname, ilist, cpgen);
            else
                mg = new MethodGen(Constants.ACC_PUBLIC | Constants.ACC_STATIC, Type.INT, new Type[]{Misc.constructType(fcname)}, new String[]{"obj"}, mname, cname, ilist, cpgen);
            mg.stripAttributes(true);
            mg.setMaxStack();
            mg.setMaxLocals();
            cgen.addMethod(mg.getMethod());
            ilist.dispose();

            String getMethodName = mname;

					// maps each state name to its set! and get! methods + fields + fcname
            stateMap.put(state.get(i).name, new String[]{fname, setMethodName, getMethodName, fcname, state.get(i).objName});
        }

        // Policy class and object operations done for foralls/edges.
        for (int i = 0; i < edge.size(); i++) {
            // Top-level edges see no forall variables. Each edge's commit method is generated
            // right after its edge method.
            addPolicyEdge(edge.get(i), cname, cpgen, cgen, cinitIlist, stateMap, new HashMap<String,PolicyComponent.Forall>(), IntegerType,
                    invokeType);
            addPolicyEdgeCommit(edge.get(i), cname, cpgen, cgen, stateMap, new HashMap<String,PolicyComponent.Forall>(), IntegerType,
                    invokeType);
        }

        // Foralls come after the top-level edges. Each starts with an empty variable map.
        for (int i = 0; i < forall.size(); i++) {
            addPolicyForall(forall.get(i), cname, cpgen, cgen, cinitIlist, stateMap, new HashMap<String,PolicyComponent.Forall>(), IntegerType,
                    invokeType);
        }

        // Generate static initializer method block (initializes static state fields
        //                                           to their start states.)
        cinitIlist.append(InstructionFactory.RETURN);
        // The RETURN is appended only after every state has added its initializer. Anything
        // appended to cinitIlist later would be unreachable.
        MethodGen mg = new MethodGen(Constants.ACC_STATIC, Type.VOID, Type.NO_ARGS, new String[0], Constants.STATIC_INITIALIZER_NAME, cname, cinitIlist, cpgen);
        mg.stripAttributes(true);
        mg.setMaxStack();
        mg.setMaxLocals();
        cgen.addMethod(mg.getMethod());
        ilist.dispose();
        cinitIlist.dispose();
    }

    /*
     *  RECURSIVE METHOD
     *  processes the current forall: its nested foralls, then its edges.
     */
    private void addPolicyForall(PolicyComponent.Forall forall, String cname, ConstantPoolGen cpgen, ClassGen cgen,
                                 InstructionList cinitIlist, HashMap<String,String[]> stateMap,
                                 HashMap<String,PolicyComponent.Forall> forallVar, Type IntegerType, short invokeType) throws Exception {

        // Binds this forall's var for the nested foralls and edges, then unbinds it on return so
        // sibling foralls do not see it. Bindings are keyed by var.
        ArrayList<PolicyComponent.Forall> forallArrayList = forall.forall; // nested foralls
        ArrayList<PolicyComponent.Edge> edge = forall.edge;   // nested edges

        // add current forall to forall variable map
        forallVar.put(forall.var, forall);

        for (int i = 0; i < forallArrayList.size(); i++) {
            addPolicyForall(forallArrayList.get(i), cname, cpgen, cgen, cinitIlist, stateMap, forallVar, IntegerType,
                    invokeType);
        }
        // Policy class and object operations done for edges.
        for (int i = 0; i < edge.size(); i++) {
            addPolicyEdge(edge.get(i), cname, cpgen, cgen, cinitIlist, stateMap, forallVar, IntegerType,
                    invokeType);
            addPolicyEdgeCommit(edge.get(i), cname, cpgen, cgen, stateMap, forallVar, IntegerType,
                    invokeType);
        }

        //upon the method exit, we should remove this Forall from forallVar map
        forallVar.remove(forall.var);
    }

	
   /*
     * process edges based arg and set_ method names
     */
    private void addPolicyEdge(PolicyComponent.Edge edge, String cname, ConstantPoolGen cpgen, ClassGen cgen,
                               InstructionList cinitIlist, HashMap<String,String[]> stateMap,
                               HashMap<String,PolicyComponent.Forall> forallVar, Type IntegerType, short invokeType) throws Exception {

        InstructionFactory ifact = new InstructionFactory(cpgen);
        InstructionList ilist = new InstructionList();
        // Instructions are inserted before this final RETURN. A branch to it skips the remainder
        // of the edge, so no state is written.
        InstructionHandle ih = ilist.append(InstructionFactory.RETURN);
        ArrayList<PolicyComponent.Nodes> nodes = edge.nodes;
        // keeps track of whether one forall of the same name is processed.
        // maps forall var names to previously generated forall methods.
        HashMap<String,Integer> computedForall = new HashMap<String,Integer>();
        // collects the classes of the instance states used by this edge.
        HashSet<String> argSet = new HashSet<String>();

        // argument set y/ object name corresponding to this edge.
        for (int i = 0; i < nodes.size(); i++) {
            // Static states add no parameter. Instance states of the same class share one
            // parameter, because the set removes duplicates.
            if (!stateMap.get(nodes.get(i).state)[4].isEmpty())
                argSet.add(stateMap.get(nodes.get(i).state)[3]);
        }
        ArrayList<String> argArrayList = new ArrayList<String>();
        argArrayList.addAll(argSet);
        // Each class's position in argArrayList is also its local slot, since the method is static
        // and every parameter is a reference. For example, [A, B] puts A in slot 0 and B in slot
        // 1.
        Type[] typeArray = new Type[argArrayList.size()];
        for (int i = 0; i < argArrayList.size(); i++) {
            typeArray[i] = Misc.constructType(argArrayList.get(i));
        }
        // The method exists before its code so that check code can allocate locals in it. It is
        // renamed once the code is complete.
        MethodGen mgen = new MethodGen(Constants.ACC_PUBLIC | Constants.ACC_STATIC, Type.VOID, typeArray, null, "edge", cname, new InstructionList(), cpgen);
        ArrayList<LocalVariableGen> lvgen = new ArrayList<LocalVariableGen>();
        // global processing of nodes for generating checks in current edge only.
        for (int i = 0; i < nodes.size(); i++) {

            // The first pass only checks "from" conditions against committed values. All checks
            // therefore run before any state is set.
            boolean isInstanceState = !stateMap.get(nodes.get(i).state)[4].isEmpty();
		// field name and owning class of the node's state (argArr.indexOf gets the correct param to load from)
            String fname   = stateMap.get(nodes.get(i).state)[0];
            String fcname  = stateMap.get(nodes.get(i).state)[3];
            // keys of the enclosing forall variables.
            String[] forallVarArray = new String[forallVar.size()];
            forallVar.keySet().toArray(forallVarArray);
            if (!isInstanceState)
                ilist.insert(ih, ifact.createGetStatic(cname, fname, IntegerType));
            else {
                ilist.insert(ih, InstructionFactory.createLoad(Misc.constructType(fcname),argArrayList.indexOf(fcname)));
                ilist.insert(ih, ifact.createInvoke(fcname, "get" + fname, IntegerType, new Type[0], StateHolder.isStateful(stateMap.get(nodes.get(i).state)[4]) ? Constants.INVOKEINTERFACE : Constants.INVOKEVIRTUAL));
            }
            ilist.insert(ih, ifact.createInvoke("java.lang.Integer", "intValue", Type.INT, new Type[0], Constants.INVOKEVIRTUAL));
            // integer 'from': skip the transition if the current state differs
            if (nodes.get(i).from.isInteger()) {
                // With integer from 2 and a current value of 3, IF_ICMPNE jumps to the end and the
                // edge does nothing.
                ilist.insert(ih, new PUSH(cpgen, nodes.get(i).from.getInteger()));
                ilist.insert(ih, InstructionFactory.createBranchInstruction(Constants.IF_ICMPNE, ih));
            }
            else {
                // computed 'from': store the current state and evaluate the check on it.
                LocalVariableGen newLvgen = mgen.addLocalVariable(UniqueNameGen.findUniqueLocalVariableName(mgen,"lv"), Type.INT, null, null);
                lvgen.add(newLvgen);
                // The current value is kept in a fresh local for the computed check to read.
                ilist.insert(ih, InstructionFactory.createStore(Type.INT, newLvgen.getIndex()));
                ilist.insert(ih, ExpressionCodeBuilder.buildFromCheck(nodes.get(i), edge, forallVar, computedForall,
                        newLvgen.getIndex(), cgen, mgen));
                ilist.insert(ih, InstructionFactory.createBranchInstruction(Constants.GOTO, ih));
                InstructionHandle truePath = ilist.insert(ih, InstructionFactory.NOP);
                // The layout becomes: check code except its last instruction, GOTO to the NOP, the
                // last instruction, GOTO end, NOP. Falling off the check continues with the edge.
                // Code reaching its last instruction goes on to skip the edge.
                ilist.insert(truePath.getPrev().getPrev(), InstructionFactory.createBranchInstruction(Constants.GOTO, truePath));
            }
        }
        // This pass is reached only if every check passed. It writes temp values through the
        // setState methods.
        for (int i = 0; i < nodes.size(); i++) {
	
	      boolean isInstanceState = !stateMap.get(nodes.get(i).state)[4].isEmpty();
	      String fname = stateMap.get(nodes.get(i).state)[0];
	      String fcname = stateMap.get(nodes.get(i).state)[3];
            if (nodes.get(i).to.isInteger()) {
                ilist.insert(ih, new PUSH(cpgen, nodes.get(i).to.getInteger()));
                ilist.insert(ih, ifact.createInvoke("java.lang.Integer", "valueOf", IntegerType, new Type[]{Type.INT}, Constants.INVOKESTATIC));
            }
            else if (nodes.get(i).to.isBadState()) {
                // A bad-state target pushes null, so the setter reports a violation and exits.
                ilist.insert(ih, InstructionFactory.ACONST_NULL);
            }
            else {
                ilist.insert(ih, ExpressionCodeBuilder.buildTo(nodes.get(i), edge, computedForall, cgen));
                ilist.insert(ih, ifact.createInvoke("java.lang.Integer", "valueOf", IntegerType, new Type[]{Type.INT}, Constants.INVOKESTATIC));
            }
            if (!isInstanceState)
                ilist.insert(ih, ifact.createInvoke(cname, stateMap.get(nodes.get(i).state)[1], Type.VOID, new Type[]{IntegerType}, Constants.INVOKESTATIC));
            else {
                // The value is pushed before the object, matching setState's (iVal, obj) order.
                ilist.insert(ih, InstructionFactory.createLoad(Misc.constructType(fcname),argArrayList.indexOf(fcname)));
                ilist.insert(ih, ifact.createInvoke(cname, stateMap.get(nodes.get(i).state)[1], Type.VOID, new Type[]{IntegerType,Misc.constructType(fcname)}, Constants.INVOKESTATIC));
            }
        }

        // generate method
        String mname = UniqueNameGen.findUniqueMethodName(cgen,"edge_" + edge.name);   // generate unique method name
        mgen.setName(mname);
        mgen.setInstructionList(ilist);
        mgen.stripAttributes(true);
        mgen.setMaxStack();
        mgen.setMaxLocals();
        cgen.addMethod(mgen.getMethod());
        // Only the edge method is recorded. Callers derive the commit name from it.
        edgeMap.put(edge,mgen.getMethod());
        ilist.dispose();
    }

    /*
     * process commit of edges
     */
    private void addPolicyEdgeCommit(PolicyComponent.Edge edge, String cname, ConstantPoolGen cpgen, ClassGen cgen,
                                     HashMap<String,String[]> stateMap, HashMap<String,PolicyComponent.Forall> forallVar,
                                     Type IntegerType, short invokeType) throws Exception {

        InstructionFactory ifact = new InstructionFactory(cpgen);
        InstructionList ilist = new InstructionList();
        InstructionHandle ih = ilist.append(InstructionFactory.RETURN);
        ArrayList<PolicyComponent.Nodes> nodes = edge.nodes;
        // creates a set of object types
        HashSet<String> argSet = new HashSet<String>();

        // argument set y/ object name corresponding to this edge.
        for (int i = 0; i < nodes.size(); i++) {
            // The parameter list is built the same way as for the edge method, so both methods
            // take the same object classes.
            if (!stateMap.get(nodes.get(i).state)[4].isEmpty())
                argSet.add(stateMap.get(nodes.get(i).state)[3]);
        }
        ArrayList<String> argArrayList = new ArrayList<String>();
        argArrayList.addAll(argSet);

        Type[] typeArray = new Type[argArrayList.size()];
        for (int i = 0; i < argArrayList.size(); i++) {
            typeArray[i] = Misc.constructType(argArrayList.get(i));
        }

        MethodGen mgen = new MethodGen(Constants.ACC_PUBLIC | Constants.ACC_STATIC, Type.VOID, typeArray, null, "commit", cname, new InstructionList(), cpgen);
        // global processing of nodes for generating all commit method instructions
        for (int i = 0; i < nodes.size(); i++) {

            boolean isInstanceState = !stateMap.get(nodes.get(i).state)[4].isEmpty();

            String fname  = stateMap.get(nodes.get(i).state)[0];
            String fcname  = stateMap.get(nodes.get(i).state)[3];
            // For static states, the commit copies temp into the committed field.
            if (!isInstanceState) {
                ilist.insert(ih, ifact.createGetStatic(cname, "temp_" + fname , IntegerType));
                ilist.insert(ih, ifact.createPutStatic(cname, fname, IntegerType));
            }
            else {
                // For instance states, the commit is delegated to the object's commit method for
                // that field.
                ilist.insert(ih, InstructionFactory.createLoad(Misc.constructType(fcname),argArrayList.indexOf(fcname)));
                ilist.insert(ih, ifact.createInvoke(fcname, "commit" + fname, Type.VOID, new Type[0], StateHolder.isStateful(stateMap.get(nodes.get(i).state)[4]) ? Constants.INVOKEINTERFACE : Constants.INVOKEVIRTUAL));
            }
        }

        // generate method
        String mname = UniqueNameGen.findUniqueMethodName(cgen,"commit_" + edge.name);
        mgen.setName(mname);
        mgen.setInstructionList(ilist);
        mgen.stripAttributes(true);
        mgen.setMaxStack();
        mgen.setMaxLocals();
        cgen.addMethod(mgen.getMethod());
        ilist.dispose();
    }

    // builds the instructions for System.out.print(text)
    public InstructionList createSystemOutput(String text, ConstantPoolGen cpgen) {
        InstructionList ilist = new InstructionList();
        InstructionFactory ifact = new InstructionFactory(cpgen);

        ilist.append(ifact.createFieldAccess("java.lang.System", "out", new ObjectType("java.io.PrintStream"), Constants.GETSTATIC));
        ilist.append(new PUSH(cpgen, text));
        ilist.append(ifact.createInvoke("java.io.PrintStream", "print", Type.VOID, new Type[]{Type.STRING}, Constants.INVOKEVIRTUAL));

        return ilist;
    }
}
