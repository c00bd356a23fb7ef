/*
 * Builds BCEL bytecode for pointcut tests that run at run time. buildArgValCheck and
 * buildTargetCheck each add one comparison to an InstructionBlock's list. They choose how the
 * tested value is reached from the join point: the method body when pData.instruction is null,
 * otherwise the invoke, return or field instruction. mergeInstructionBlockTree then splices child
 * blocks into their parent and turns and, or and not into GOTOs. Each list ends in a handle that
 * failed tests branch to, and the builders that generate code leave the list in pData.returnIlist.
 */
package rewrite.pointcut;

import org.apache.bcel.Constants;
import org.apache.bcel.Repository;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.FieldInstruction;
import org.apache.bcel.generic.IfInstruction;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InvokeInstruction;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.NOP;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.ReturnInstruction;
import org.apache.bcel.generic.Type;

import rewrite.pointcut.PointcutData.BopContainer;
import rewrite.pointcut.PointcutData.InstructionBlock;
import rewrite.util.Misc;
import rewrite.util.UniqueNameGen;

import spox.policy.pointcut.PointcutComponent;
import spox.policy.pointcut.PointcutComponent.ArgVal;
import spox.policy.pointcut.PointcutComponent.IntCmp;
import spox.policy.pointcut.PointcutComponent.IntGE;
import spox.policy.pointcut.PointcutComponent.IntGT;
import spox.policy.pointcut.PointcutComponent.IntLE;
import spox.policy.pointcut.PointcutComponent.IntLT;
import spox.policy.pointcut.PointcutComponent.IntNE;
import spox.policy.pointcut.PointcutComponent.StrEq;
import spox.policy.pointcut.PointcutComponent.Target;
import spox.policy.pointcut.PointcutComponent.TrueExpr;

/**
 * Only static methods and no fields, so all context comes from the PointcutData and
 * InstructionBlock passed in.
 */
public class DynamicCodeBuilder {

	/**
	 * Takes the InstructionBlock tree nodes and combines them into a single InstructionBlock.
	 * Logical operations are implemented as control instructions.
	 * This merge is for those where a comparison is made at runtime.
	 * Each node contains only a single comparison(a == b)
	 * Most of the work is done in bottom-up order.
	 * 
	 * @param iBlock is the InstructionBlock that starts a pointcut. 
	 * @return an InstructionBlock containing only logical expressions.
	 */
	public static InstructionBlock mergeInstructionBlockTree(InstructionBlock iBlock) {
		// A block with no operator is a leaf holding one comparison, so it is returned as built.
		if (iBlock.bopContainer == null) {
			return iBlock; //base case
		}
		// Children are spliced into this same list object, which is assigned back at the end.
		InstructionList ilist = iBlock.ilist;
		switch (iBlock.bopContainer) {
			case and:
				// Each child is merged first, bottom-up, so its list is already flat when it is
				// spliced in; later children are inserted in front of earlier ones and so run
				// first.
				for (int i = 0; i < iBlock.iBlockArray.size(); i++) {
					iBlock.iBlockArray.set(i, mergeInstructionBlockTree(iBlock.iBlockArray.get(i)));
					// Children with two or fewer instructions are skipped and add nothing to the
					// parent's test.
					if (iBlock.iBlockArray.get(i).ilist.size() > 2) {
						// For and, the parent's end is its false exit and its current start is
						// where the remaining tests begin; insert puts the child at the very
						// front, so the child's last handle, its own false exit, ends up just
						// before trueIh.
						InstructionHandle falseIh = ilist.getEnd();
						InstructionHandle trueIh = ilist.getStart();
						ilist.insert(iBlock.iBlockArray.get(i).ilist);
						InstructionHandle falseIh2 = trueIh.getPrev();
						// A child that falls through all its tests jumps on to the parent's
						// remaining tests, and a child that branched to its own end jumps to the
						// parent's false exit; for A and B, B sits in front of A, so B failing
						// leaves at once and B passing runs A.
						ilist.insert(falseIh2, InstructionFactory.createBranchInstruction(Constants.GOTO, trueIh));
						ilist.append(falseIh2, InstructionFactory.createBranchInstruction(Constants.GOTO, falseIh));
					}
				}
				break;
			case or:
				for (int i = 0; i < iBlock.iBlockArray.size(); i++) {
					iBlock.iBlockArray.set(i, mergeInstructionBlockTree(iBlock.iBlockArray.get(i)));
					if (iBlock.iBlockArray.get(i).ilist.size() > 2) {
						// For or, if the parent already holds code, a failing child falls into
						// that code (the next alternative); otherwise it must jump to the parent's
						// end. trueIh is the handle just before the end, where a passing
						// alternative lands.
						InstructionHandle oldStartIh = ilist.getStart();
						InstructionHandle falseIh;
						if (iBlock.ilist.size() > 2) {
							falseIh = ilist.getStart();
						}
						else {
							falseIh = ilist.getEnd();
						}
						InstructionHandle trueIh = ilist.getEnd().getPrev();
						ilist.insert(iBlock.iBlockArray.get(i).ilist);
						InstructionHandle falseIh2 = oldStartIh.getPrev();
						// A passing child jumps straight to trueIh, skipping the other
						// alternatives.
						ilist.insert(falseIh2, InstructionFactory.createBranchInstruction(Constants.GOTO, trueIh));
						// An explicit GOTO to the end is added after the child's false exit only
						// when the parent had two or fewer instructions; otherwise that exit falls
						// through into the old start.
						if (falseIh == ilist.getEnd()) {
							ilist.append(falseIh2, InstructionFactory.createBranchInstruction(Constants.GOTO, falseIh));
						}
					}
				}
				break;
			case not:
				for (int i = 0; i < iBlock.iBlockArray.size(); i++) {
					iBlock.iBlockArray.set(i, mergeInstructionBlockTree(iBlock.iBlockArray.get(i)));
					if (iBlock.iBlockArray.get(i).ilist.size() > 2) {
						// For not, the targets used for and are swapped: a passing child jumps to
						// the parent's false exit and a failing child jumps to the parent's start,
						// which inverts the child's result.
						InstructionHandle falseIh = ilist.getEnd();
						InstructionHandle trueIh = ilist.getStart();
						ilist.insert(iBlock.iBlockArray.get(i).ilist);
						InstructionHandle falseIh2 = trueIh.getPrev();
						ilist.insert(falseIh2, InstructionFactory.createBranchInstruction(Constants.GOTO, falseIh));
						ilist.append(falseIh2, InstructionFactory.createBranchInstruction(Constants.GOTO,trueIh));
					}
				}
				break;
		}
		iBlock.ilist = ilist;
		return iBlock;
	}
	
	/***** Argval Check Code Builder *****/
	public static void buildArgValCheck(ArgVal argVal, PointcutData pData, InstructionBlock iBlock,
                                        						Type[] argType) {
		// Dispatch on the join point. A null instruction means the check runs in the method's own
		// body, and an invoke or return means the value is on the operand stack. Field
		// instructions are split by BCEL opcode name: getfield and getstatic start with "get".
		// Instructions of any other kind add nothing.
		if (pData.instruction == null) {
			buildArgValCheckExecution(argVal, pData, iBlock, argType);
		}
		else if ((pData.instruction instanceof InvokeInstruction) || (pData.instruction instanceof ReturnInstruction)) {
			buildArgValCheckInvoke(argVal, pData, iBlock, argType);
		}
		else if ((pData.instruction instanceof FieldInstruction) &&
				 (pData.instruction.getName().startsWith("get"))) {
			buildArgValCheckGetField(argVal, pData, iBlock, argType);
		}
		else if (pData.instruction instanceof FieldInstruction) {
			buildArgValCheckPutField(argVal, pData, iBlock, argType);
		}
	}

	private static void buildArgValCheckExecution(ArgVal argVal, PointcutData pData,
                                              InstructionBlock iBlock, Type[] argType) {
		InstructionFactory ifact = new InstructionFactory(pData.cgen);
		InstructionList ilist = iBlock.ilist;
		LocalVariableGen[] lvgen = pData.mgen.getLocalVariables();
		// argVal.num counts arguments from 1, and in an instance method local 0 is this; for num 2
		// an instance method reads lvgen[2] with type argType[1], and a static one reads lvgen[1].
		int offset = 1;
		if ((pData.mgen.getModifiers() & Constants.ACC_STATIC) != 0) {
			offset = 0; //if static then no this ptr
		}
		// Outside or, every check goes just before the end handle and branches to it on failure,
		// so consecutive checks act as an and.
		InstructionHandle falseIh = ilist.getEnd(); //for or comparison
		InstructionHandle ih, trueIh;
		ih = trueIh = falseIh; //for or comparison
		/* initialize for or comparison */
		if (iBlock.bopContainer == BopContainer.or) {
			// Under or, a NOP just before the end marks success; an existing NOP there is reused
			// so the list keeps a single marker.
			if (ilist.getLength() >= 2) {
				if (!(falseIh.getPrev().getInstruction() instanceof NOP)) {
					trueIh = ilist.insert(falseIh, InstructionFactory.NOP);
				}
				else {
					trueIh = falseIh.getPrev();
				}
			}
			else {
				trueIh = ilist.insert(falseIh, InstructionFactory.NOP);
			}
			ih = trueIh; //for or comparison
			// If the previous check branches to the false exit, it is negated and retargeted to
			// the marker, so the earlier alternative jumps to success when it holds and falls into
			// the new check when it does not. For A or B, A's if_icmpne to the end becomes
			// if_icmpeq to the NOP, followed by B's if_icmpne to the end.
			if (ilist.getLength() >= 3) { //check for Ternary Operator
				InstructionHandle tempIh = trueIh.getPrev();
				if (tempIh.getInstruction() instanceof IfInstruction) {
					IfInstruction falseBranch = (IfInstruction)tempIh.getInstruction();
					if (falseBranch.containsTarget(falseIh)) {
						falseBranch = (IfInstruction)falseBranch.negate();
						falseBranch.setTarget(trueIh);
						tempIh.setInstruction(falseBranch);
					}
				}
			}
		}
		if (argVal.valExpr instanceof IntCmp) {
			// Loads the argument and pushes n; PUSH picks the constant-pool or immediate form, and
			// the if_icmp branch below compares the two.
			ilist.insert(ih, InstructionFactory.createLoad(argType[argVal.num-1],
      											lvgen[argVal.num-1+offset].getIndex()));
			ilist.insert(ih, new PUSH(pData.cpgen, ((IntCmp)argVal.valExpr).n));
			// The branch jumps to the false exit, so it uses the opposite of the comparison, and
			// under not the comparison itself; IntLT with n 5 emits if_icmpge, leaving when the
			// argument is 5 or more, and under not emits if_icmplt.
			if (argVal.valExpr instanceof IntNE) {
				if (iBlock.bopContainer != BopContainer.not) {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
							                           Constants.IF_ICMPEQ, falseIh));
				}
				else {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
							                           Constants.IF_ICMPNE, falseIh));
				}
			}
			else if (argVal.valExpr instanceof IntLT) {
				if (iBlock.bopContainer != BopContainer.not) {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                        									Constants.IF_ICMPGE, falseIh));
				}
				else {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                        									Constants.IF_ICMPLT, falseIh));
				}
			}
			else if (argVal.valExpr instanceof IntGT) {
				if (iBlock.bopContainer != BopContainer.not) {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                        									Constants.IF_ICMPLE, falseIh));
				}
				else {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                        									Constants.IF_ICMPGT, falseIh));
				}
			}
			else if (argVal.valExpr instanceof IntLE) {
				if (iBlock.bopContainer != BopContainer.not) {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                        									Constants.IF_ICMPGT, falseIh));
				}
				else {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                        									Constants.IF_ICMPLE, falseIh));
				}
			}
			else if (argVal.valExpr instanceof IntGE) {
				if (iBlock.bopContainer != BopContainer.not) {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                        									Constants.IF_ICMPLT, falseIh));
				}
				else {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                        									Constants.IF_ICMPGE, falseIh));
				}
			}
			else { //IntEQ
				if (iBlock.bopContainer != BopContainer.not) {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                        									Constants.IF_ICMPNE, falseIh));
				}
				else {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                        									Constants.IF_ICMPEQ, falseIh));
				}
			}
		}
		else if (argVal.valExpr instanceof StrEq) {
			// The regex is pushed first because Pattern.matches takes the regex then the input;
			// the input is the argument's toString result, and IFEQ leaves when matches returns
			// false.
			ilist.insert(ih, new PUSH(pData.cpgen, ((StrEq)argVal.valExpr).regex));
			// toString is invoked through invokeinterface when the argument's static type resolves
			// to an interface; if the class cannot be found, invokevirtual is kept.
			short kind = Constants.INVOKEVIRTUAL;
			try {
				JavaClass jclass = Repository.lookupClass(argType[argVal.num-1].toString());
				if (jclass.isInterface()) {
					kind = Constants.INVOKEINTERFACE;
				}
			}
			catch (ClassNotFoundException ex) {}
			ilist.insert(ih, InstructionFactory.createLoad(argType[argVal.num-1],
                   								lvgen[argVal.num-1+offset].getIndex()));
			ilist.insert(ih, ifact.createInvoke(argType[argVal.num-1].toString(),
              						"toString", Type.STRING, new Type[] {}, kind));
			ilist.insert(ih, ifact.createInvoke("java.util.regex.Pattern", "matches",
		                     Type.BOOLEAN, new Type[] {Type.STRING, Type.getType(CharSequence.class)}, Constants.INVOKESTATIC));
			if (iBlock.bopContainer != BopContainer.not) {
				ilist.insert(ih, InstructionFactory.createBranchInstruction(
                								Constants.IFEQ, falseIh));
			}
			else {
				ilist.insert(ih, InstructionFactory.createBranchInstruction(
                								Constants.IFNE, falseIh));
			}
		}
		else if (argVal.valExpr instanceof TrueExpr) {
			// TrueExpr only asks for a non-null argument: IFNULL leaves on null, and under not
			// IFNONNULL leaves on any object.
			ilist.insert(ih, InstructionFactory.createLoad(argType[argVal.num-1],
      												lvgen[argVal.num-1+offset].getIndex()));
			if (iBlock.bopContainer != BopContainer.not) {
				ilist.insert(ih, InstructionFactory.createBranchInstruction(
                    								Constants.IFNULL, falseIh));
			}
			else {
				ilist.insert(ih, InstructionFactory.createBranchInstruction(
                    								Constants.IFNONNULL, falseIh));
			}
		}
		// Callers read the updated list from here.
		pData.returnIlist= ilist;
	}

	private static void buildArgValCheckInvoke(ArgVal argVal, PointcutData pData,
                                             InstructionBlock iBlock, Type[] argType) {
		InstructionFactory ifact = new InstructionFactory(pData.cgen);
		InstructionList ilist = iBlock.ilist;
		// At a call site the arguments are on the operand stack, so fresh locals are made for the
		// tested argument and every one after it; entries below num-1 stay null and those stack
		// values are never touched.
		LocalVariableGen[] lvgen = new LocalVariableGen[argType.length];
		for (int i = lvgen.length - 1; i >= argVal.num-1; i--) {
			lvgen[i] = pData.mgen.addLocalVariable(
					UniqueNameGen.findUniqueLocalVariableName(pData.mgen, "lv"), 
								argType[i], null, null);
		}
		// The method is then generated without LocalVariableTable and LineNumberTable attributes;
		// the new locals were added with null start and end handles.
		pData.mgen.stripAttributes(true);
		InstructionHandle falseIh = ilist.getEnd(); //for or comparison
		InstructionHandle ih, trueIh;
		ih = trueIh = falseIh; //for or comparison
		/* initialize for or comparison */
		if (iBlock.bopContainer == BopContainer.or) {
			if (ilist.getLength() >= 2) {
				if (!(falseIh.getPrev().getInstruction() instanceof NOP)) {
					trueIh = ilist.insert(falseIh, InstructionFactory.NOP);
				}
				else {
					trueIh = falseIh.getPrev();
				}
			}
			else {
				trueIh = ilist.insert(falseIh, InstructionFactory.NOP);
			}
			ih = trueIh; //for or comparison
			if (ilist.getLength() >= 3) { //check for Ternary Operator
				InstructionHandle tempIh = trueIh.getPrev();
				if (tempIh.getInstruction() instanceof IfInstruction) {
					IfInstruction falseBranch = (IfInstruction)tempIh.getInstruction();
					if (falseBranch.containsTarget(falseIh)) {
						falseBranch = (IfInstruction)falseBranch.negate();
						falseBranch.setTarget(trueIh);
						tempIh.setInstruction(falseBranch);
					}
				}
			}
		}
		// The last argument is on top, so values are stored from the last down to num-1 and then
		// loaded back in order, leaving the stack as the original instruction expects; for f(a, b,
		// c) with num 2, c then b are stored and b, c reloaded, with a left below.
		for (int i = lvgen.length - 1; i >= argVal.num-1; i--) {
			ilist.insert(ih, InstructionFactory.createStore(argType[i],
                   								lvgen[i].getIndex()));
		}
		for (int i = argVal.num-1; i < argType.length; i++) {
			ilist.insert(ih, InstructionFactory.createLoad(argType[i],
                   								lvgen[i].getIndex()));
		}
		if (argVal.valExpr instanceof IntCmp) {
			// The tested argument is loaded once more from its local, so the comparison consumes
			// only this extra copy.
			ilist.insert(ih, InstructionFactory.createLoad(argType[argVal.num-1],
      											lvgen[argVal.num-1].getIndex()));
			ilist.insert(ih, new PUSH(pData.cpgen, ((IntCmp)argVal.valExpr).n));
			if (argVal.valExpr instanceof IntNE) {
				if (iBlock.bopContainer != BopContainer.not) {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                    										Constants.IF_ICMPEQ, falseIh));
				}
				else {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                    										Constants.IF_ICMPNE, falseIh));
				}
			}
			else if (argVal.valExpr instanceof IntLT) {
				if (iBlock.bopContainer != BopContainer.not) {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                    										Constants.IF_ICMPGE, falseIh));
				}
				else {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                    										Constants.IF_ICMPLT, falseIh));
				}
			}
			else if (argVal.valExpr instanceof IntGT) {
				if (iBlock.bopContainer != BopContainer.not) {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                    										Constants.IF_ICMPLE, falseIh));
				}
				else {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                    										Constants.IF_ICMPGT, falseIh));
				}
			}
			else if (argVal.valExpr instanceof IntLE) {
				if (iBlock.bopContainer != BopContainer.not) {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                    										Constants.IF_ICMPGT, falseIh));
				}
				else {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                    										Constants.IF_ICMPLE, falseIh));
				}
			}
			else if (argVal.valExpr instanceof IntGE) {
				if (iBlock.bopContainer != BopContainer.not) {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                    										Constants.IF_ICMPLT, falseIh));
				}
				else {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                    										Constants.IF_ICMPGE, falseIh));
				}
			}
			else { //IntEQ
				if (iBlock.bopContainer != BopContainer.not) {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                    									Constants.IF_ICMPNE, falseIh));
				}
				else {
					ilist.insert(ih, InstructionFactory.createBranchInstruction(
                    									Constants.IF_ICMPEQ, falseIh));
				}
			}
		}
		else if (argVal.valExpr instanceof StrEq) {
			ilist.insert(ih, new PUSH(pData.cpgen, ((StrEq)argVal.valExpr).regex));
			short kind = Constants.INVOKEVIRTUAL;
			try {
				JavaClass jclass = Repository.lookupClass(argType[argVal.num-1].toString());
				if (jclass.isInterface()) {
					kind = Constants.INVOKEINTERFACE;
				}
			}
			catch (ClassNotFoundException ex) {}
			ilist.insert(ih, InstructionFactory.createLoad(argType[argVal.num-1],
                   								lvgen[argVal.num-1].getIndex()));
			ilist.insert(ih, ifact.createInvoke(argType[argVal.num-1].toString(),
              						"toString", Type.STRING, new Type[] {}, kind));
			ilist.insert(ih, ifact.createInvoke("java.util.regex.Pattern", "matches",
		                     Type.BOOLEAN, new Type[] {Type.STRING, Type.getType(CharSequence.class)}, Constants.INVOKESTATIC));
			if (iBlock.bopContainer != BopContainer.not) {
				ilist.insert(ih, InstructionFactory.createBranchInstruction(
                 								Constants.IFEQ, falseIh));
			}
			else {
				ilist.insert(ih, InstructionFactory.createBranchInstruction(
                 								Constants.IFNE, falseIh));
			}
		}
		else if (argVal.valExpr instanceof TrueExpr) {
			ilist.insert(ih, InstructionFactory.createLoad(argType[argVal.num-1],
      												lvgen[argVal.num-1].getIndex()));
			if (iBlock.bopContainer != BopContainer.not) {
				ilist.insert(ih, InstructionFactory.createBranchInstruction(
                    								Constants.IFNULL, falseIh));
			}
			else {
				ilist.insert(ih, InstructionFactory.createBranchInstruction(
                    								Constants.IFNONNULL, falseIh));
			}
		}
		pData.returnIlist= ilist;
	}

	/**
	 * Generates nothing, so iBlock and pData.returnIlist are left as they are.
	 */
	private static void buildArgValCheckGetField(ArgVal argVal, PointcutData pData,
                                               InstructionBlock iBlock, Type[] argType) {
		/* No argument check is generated for field reads */
	}

	private static void buildArgValCheckPutField(ArgVal argVal, PointcutData pData, 
                                               InstructionBlock iBlock, Type[] argType) {
	    // The value being written is on the operand stack like a call argument, so the invoke path
	    // saves, restores and tests it.
	    buildArgValCheckInvoke(argVal, pData, iBlock, argType);
	}


	/***** Target Check Code Builder *****/
	static void buildTargetCheck(Target target, PointcutData pData, InstructionBlock iBlock, 
                                Type[] argType) {
		// Unlike the argument dispatch, return instructions are not matched here, so they add no
		// target check.
		if (pData.instruction == null) {
			buildTargetCheckExecution(target, pData, iBlock, argType);
		}
		else if (pData.instruction instanceof InvokeInstruction) {
			buildTargetCheckInvoke(target, pData, iBlock, argType);
		}
		else if ((pData.instruction instanceof FieldInstruction) &&
				 (pData.instruction.getName().startsWith("get"))) {
			buildTargetCheckGetField(target, pData, iBlock, argType);
		}
		else if (pData.instruction instanceof FieldInstruction) {
			buildTargetCheckPutField(target, pData, iBlock, argType);
		}
	}

	private static void buildTargetCheckInvoke(Target target, PointcutData pData,
                                             InstructionBlock iBlock, Type[] argType) {
		InstructionFactory ifact = new InstructionFactory(pData.cgen);
		InstructionList ilist = iBlock.ilist;
		// Every value in argType, from index 0 up, is saved, because the value tested is the one
		// at index 0, deepest of them on the stack.
		LocalVariableGen[] lvgen = new LocalVariableGen[argType.length];
		for (int i = lvgen.length - 1; i >= 0; i--) {
			lvgen[i] = pData.mgen.addLocalVariable(
					UniqueNameGen.findUniqueLocalVariableName(pData.mgen, "lv"), 
                                argType[i], null, null);
		}
		pData.mgen.stripAttributes(true);
		InstructionHandle falseIh = ilist.getEnd(); //for or comparison
		InstructionHandle ih, trueIh;
		ih = trueIh = falseIh; //for or comparison
		/* initialize for or comparison */
		if (iBlock.bopContainer == BopContainer.or) {
			if (ilist.getLength() >= 2) {
				if (!(falseIh.getPrev().getInstruction() instanceof NOP)) {
					trueIh = ilist.insert(falseIh, InstructionFactory.NOP);
				}
				else {
					trueIh = falseIh.getPrev();
				}
			}
			else {
				trueIh = ilist.insert(falseIh, InstructionFactory.NOP);
			}
			ih = trueIh; //for or comparison
			if (ilist.getLength() >= 3) { //check for Ternary Operator
				InstructionHandle tempIh = trueIh.getPrev();
				if (tempIh.getInstruction() instanceof IfInstruction) {
					IfInstruction falseBranch = (IfInstruction)tempIh.getInstruction();
					if (falseBranch.containsTarget(falseIh)) {
						falseBranch = (IfInstruction)falseBranch.negate();
						falseBranch.setTarget(trueIh);
						tempIh.setInstruction(falseBranch);
					}
				}
			}
		}
		// Stores run from the top of the stack down to index 0, and loads run back up, so the
		// stack is restored before the test.
		for (int i = lvgen.length - 1; i >= 0; i--) {
			ilist.insert(ih, InstructionFactory.createStore(argType[i],
                                lvgen[i].getIndex()));          
		}
		for (int i = 0; i < argType.length; i++) {
			ilist.insert(ih, InstructionFactory.createLoad(argType[i],
                                lvgen[i].getIndex()));          
		}
		// instanceof yields 1 only for a non-null instance of the type, so IFEQ leaves on null or
		// on a mismatch, and under not IFNE leaves on a match.
		ilist.insert(ih, InstructionFactory.createLoad(argType[0],
                                lvgen[0].getIndex()));          
		// Misc.constructType must give a reference type for typeName, or the cast throws
		// ClassCastException while the code is being built.
		ilist.insert(ih, ifact.createInstanceOf((ReferenceType)Misc.constructType(target.typeName)));
		if (iBlock.bopContainer != BopContainer.not) {
			ilist.insert(ih, InstructionFactory.createBranchInstruction(
                											Constants.IFEQ, falseIh));
		}
		else {
			ilist.insert(ih, InstructionFactory.createBranchInstruction(
                											Constants.IFNE, falseIh));
		}
		pData.returnIlist= ilist;
	}

	/**
	 * Generates nothing, so iBlock and pData.returnIlist stay unchanged.
	 */
	private static void buildTargetCheckExecution(Target target, PointcutData pData,
                                              InstructionBlock iBlock, Type[] argType) {
		/* No target check is generated for execution */
	}

	private static void buildTargetCheckGetField(Target target, PointcutData pData, 
                                               InstructionBlock iBlock, Type[] argType) {
		// Field reads reuse the invoke path, which saves and reloads every value in argType before
		// testing the one at index 0.
		buildTargetCheckInvoke(target, pData, iBlock, argType);
	}

	private static void buildTargetCheckPutField(Target target, PointcutData pData,
                                                 InstructionBlock iBlock, Type[] argType) {
		// Field writes take the same invoke path as reads.
		buildTargetCheckInvoke(target, pData, iBlock, argType);
	}
}// DynamicCodeBuilder
