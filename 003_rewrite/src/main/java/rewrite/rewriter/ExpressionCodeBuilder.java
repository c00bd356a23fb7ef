/*
 * Turns the arithmetic 'from' and 'to' expressions of policy nodes, parsed with JEP, into BCEL
 * instruction lists that compute them in double precision and truncate to int. buildFromCheck
 * inverts a from expression with solveForVar so that it yields the iteration variable from a
 * runtime value held in local lvIndex. It then either compares the result with that variable's
 * earlier value or range-checks it against the forall bounds and stores it, recording the new
 * local in computedForall. buildTo later loads those recorded locals to evaluate a to expression.
 * The static varName is written by countVars during solveForVar and read afterwards in
 * buildFromCheck, so solveForVar must run first.
 */
package rewrite.rewriter;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;
import org.lsmp.djep.xjep.TreeUtils;
import org.nfunk.jep.ASTConstant;
import org.nfunk.jep.ASTFunNode;
import org.nfunk.jep.ASTVarNode;
import org.nfunk.jep.JEP;
import org.nfunk.jep.Node;
import org.nfunk.jep.Operator;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.Add;
import org.nfunk.jep.function.Divide;
import org.nfunk.jep.function.Multiply;
import org.nfunk.jep.function.NaturalLogarithm;
import org.nfunk.jep.function.Power;
import org.nfunk.jep.function.Subtract;
import org.nfunk.jep.function.UMinus;

import rewrite.util.UniqueNameGen;

import spox.policy.PolicyComponent;

public class ExpressionCodeBuilder {

    /**
     * One shared instance, used only to classify nodes (operator, constant, variable) and to read
     * their operator.
     */
    private static TreeUtils treeUtils = new TreeUtils();
    /**
     * Because solveForVar rejects expressions with zero or several variable occurrences, once it
     * returns this holds the name of the single variable in the from expression.
     */
    private static String varName = "i"; // may get changed with countVars. used with solveForVar().

    /**
     * Builds a branch if() statement that checks for an iteration overrun. The
     * computed iteration value is stored in a local variable.
     * @throws rewrite.rewriter.UnenforceableException
     */
    public static InstructionList buildFromCheck(PolicyComponent.Nodes nodes, PolicyComponent.Edge edge, HashMap<String, PolicyComponent.Forall> forallVar, HashMap<String, Integer> computedForall, int lvIndex, ClassGen cgen, MethodGen mgen) throws UnenforceableException{
        JEP jep = new JEP();
        InstructionList ilist = new InstructionList();
        // The random number makes the placeholder's name differ from every forall variable added
        // above; the placeholder stands for the runtime value that the inverted expression is
        // applied to.
        double rand = Math.random();
        ConstantPoolGen cpgen = cgen.getConstantPool();

        // Add the defined variables to JEP
        Iterator<String> iter = forallVar.keySet().iterator();
        while(iter.hasNext()){
            // Each forall variable is declared with a dummy 0.0 so the parser accepts it; the
            // value is never evaluated here, since only the tree is used.
            jep.addVariable(iter.next(), 0.0);
        }

        // Add a unique variable so the equation will solve
        jep.addVariable("__" + rand + " state__var__", 0.0);

        try {
            // Real work starts here
            jep.setImplicitMul(true);
            Node topNode = jep.parse(nodes.from.getString());
            // solveForVar returns the innermost node of the inverted tree, whose child 0 is still
            // empty, or null when the expression is just the variable itself (or its top operator
            // is not one it inverts).
            Node newNode = solveForVar(topNode);

            // Add the saved var onto the end
            ASTVarNode varNode = new ASTVarNode(0);
            varNode.setVar( jep.getVar("__" + rand + " state__var__") );
            if(newNode == null){
                newNode = varNode;
            }else{
                // Filling child 0 with the placeholder completes the inverse; for from "2*i+3" the
                // tree becomes (state-3)/2.
                newNode.jjtAddChild(varNode, 0);
                varNode.jjtSetParent(newNode);
                newNode.jjtClose();
            }

            PolicyComponent.Forall forall = forallVar.get(varName);
            // The node returned by solveForVar sits at the bottom of the inverse, so the root has
            // to be found by following parent links upward.
            Node newTopNode = getTopParentNode(newNode);
            // Prints the whole inverted tree to standard output, one node per line.
            outputTree(newTopNode);

            HashMap<String, Integer> varLvIndex = new HashMap<String, Integer> ();
            // Only the placeholder is mapped, because the original variable node is no longer part
            // of the inverted tree; its values are read from local lvIndex.
            varLvIndex.put(varNode.getName(), lvIndex);
            ilist = buildMathIlist(newTopNode, varLvIndex, cgen);
            // D2I truncates toward zero: with (state-3)/2 and a state value of 8, the double 2.5
            // becomes the int 2.
            ilist.append( InstructionFactory.D2I );

            // A variable already stored by an earlier call is compared with its saved local
            // instead of being range-checked and stored again.
            if(computedForall.containsKey(varName)){
                InstructionHandle ih = ilist.append( InstructionFactory.NOP );
                ilist.insert(ih, InstructionFactory.createLoad(Type.INT, computedForall.get(varName)));
                // The branch target ih is the NOP appended just above, which stays the last
                // instruction of the list.
                ilist.insert(ih, InstructionFactory.createBranchInstruction(org.apache.bcel.Constants.IF_ICMPNE, ih));
            }else{
                ilist.append( InstructionFactory.DUP );
                InstructionHandle ih = ilist.append( InstructionFactory.POP );
                ilist.insert(ih, new PUSH(cpgen, forall.from));
                // A value below forall.from branches to the trailing POP ih, skipping the later
                // checks and the store.
                ilist.insert(ih, InstructionFactory.createBranchInstruction(org.apache.bcel.Constants.IF_ICMPLT, ih));
                ilist.insert(ih, InstructionFactory.DUP);
                ilist.insert(ih, new PUSH(cpgen, forall.to));
                // A value above forall.to also branches to ih; only values within [from, to] reach
                // the store inserted below.
                ilist.insert(ih, InstructionFactory.createBranchInstruction(org.apache.bcel.Constants.IF_ICMPGT, ih));

                // store variable
                LocalVariableGen lvgen = mgen.addLocalVariable(UniqueNameGen.findUniqueLocalVariableName(mgen, varName), Type.INT, null, null);
                // Recording the new local lets later buildFromCheck calls on the same variable
                // take the comparison path, and lets buildTo load the value.
                computedForall.put(varName, lvgen.getIndex());
                ilist.insert(ih, InstructionFactory.createStore(Type.INT, lvgen.getIndex()));
            }

            return ilist;
         } catch (ParseException ex) {
               // Parse failures become UnenforceableException carrying the expression text and the
               // parser message.
               throw new UnenforceableException("Expression '" + nodes.from.getString() + "' could not be parsed:\n" + ex.getMessage());
         }
    }

    /**
     * Parses a to expression and generates instructions to build it. The
     * result is left on the stack as an integer.
     * @throws rewrite.rewriter.UnenforceableException
     */
    public static InstructionList buildTo(PolicyComponent.Nodes nodes, PolicyComponent.Edge edge, HashMap<String, Integer> computedForall, ClassGen cgen) throws UnenforceableException{
        // Unlike buildFromCheck, no inversion is done; the to expression is compiled as written.
        JEP jep = new JEP();
        InstructionList ilist = new InstructionList();

        // Add the defined variables to JEP
        Iterator<String> iter = computedForall.keySet().iterator();
        while(iter.hasNext()){
            // Only variables already stored by buildFromCheck are declared, with dummy values, so
            // every variable the compiled code loads has a local index in computedForall.
            jep.addVariable(iter.next(), 0.0);
        }

        try {
            // Real work starts here
            Node topNode = jep.parse(nodes.to.getString());

            // computedForall doubles as the name-to-local map, so each variable is loaded from the
            // int local buildFromCheck stored it in.
            ilist = buildMathIlist(topNode, computedForall, cgen);
            // Truncates toward zero, so a to expression of 7/2 leaves 3 on the stack.
            ilist.append( InstructionFactory.D2I );
            
            return ilist;

        } catch (ParseException ex) {
            throw new UnenforceableException("Expression '" + nodes.to.getString() + "' could not be parsed:\n" + ex.getMessage());
        }
    }
    
    /**
     * Emits code in post-order, children first and then the operator, so operands are on the
     * operand stack before each double instruction. Every variable in the tree must have an entry
     * in varLvIndex, since a missing name unboxes null and throws NullPointerException. An
     * operator or arity not listed below emits nothing for that node or its subtree.
     */
    private static InstructionList buildMathIlist(Node topNode, HashMap<String, Integer> varLvIndex,  ClassGen cgen){
        InstructionList ilist = new InstructionList();
        InstructionFactory ifact = new InstructionFactory(cgen);
        // For leaves this array is empty; it is only indexed inside operator branches whose child
        // count has been checked.
        Node[] child = TreeUtils.getChildrenAsArray(topNode);

        if(treeUtils.isOperator(topNode)){
            String operator = treeUtils.getOperator(topNode).getName();
            if(operator.equals("UMinus") && topNode.jjtGetNumChildren() == 1){
                ilist.append( buildMathIlist(child[0], varLvIndex, cgen) );
                ilist.append( InstructionFactory.DNEG );
            }else if(operator.equals("+") && topNode.jjtGetNumChildren() == 2){
                ilist.append( buildMathIlist(child[0], varLvIndex, cgen) );
                ilist.append( buildMathIlist(child[1], varLvIndex, cgen) );
                ilist.append( InstructionFactory.DADD );
            }else if(operator.equals("-") && topNode.jjtGetNumChildren() == 2){
                ilist.append( buildMathIlist(child[0], varLvIndex, cgen) );
                ilist.append( buildMathIlist(child[1], varLvIndex, cgen) );
                ilist.append( InstructionFactory.DSUB );
            }else if(operator.equals("*") && topNode.jjtGetNumChildren() == 2){
                ilist.append( buildMathIlist(child[0], varLvIndex, cgen) );
                ilist.append( buildMathIlist(child[1], varLvIndex, cgen) );
                ilist.append( InstructionFactory.DMUL );
            }else if(operator.equals("/") && topNode.jjtGetNumChildren() == 2){
                ilist.append( buildMathIlist(child[0], varLvIndex, cgen) );
                ilist.append( buildMathIlist(child[1], varLvIndex, cgen) );
                ilist.append( InstructionFactory.DDIV );
            }else if(operator.equals("^") && topNode.jjtGetNumChildren() == 2){
                ilist.append( buildMathIlist(child[0], varLvIndex, cgen) );
                ilist.append( buildMathIlist(child[1], varLvIndex, cgen) );
                // x^y becomes a call to Math.pow(double, double) with both operands already on the
                // stack.
                ilist.append(ifact.createInvoke("java.lang.Math", "pow", Type.DOUBLE, new Type[] { Type.DOUBLE, Type.DOUBLE }, org.apache.bcel.Constants.INVOKESTATIC));
            }else if(operator.equals("ln") && topNode.jjtGetNumChildren() == 1){
                ilist.append( buildMathIlist(child[0], varLvIndex, cgen) );
                // ln maps to Math.log, the natural logarithm.
                ilist.append(ifact.createInvoke("java.lang.Math", "log", Type.DOUBLE, new Type[] { Type.DOUBLE }, org.apache.bcel.Constants.INVOKESTATIC));
            }
        }else if( treeUtils.isConstant(topNode) ){
            // The constant's value object is handed to the factory, which picks the matching push
            // instruction.
            ilist.append( ifact.createConstant( ((ASTConstant)topNode).getValue() ) );
        }else if( treeUtils.isVariable(topNode) ){
            // Variables hold ints in their locals, so each is loaded as int and widened with I2D
            // to join the double arithmetic.
            ilist.append( InstructionFactory.createLoad(Type.INT, varLvIndex.get(((ASTVarNode)topNode).getVar().getName())) );
            ilist.append( InstructionFactory.I2D );
        }

        return ilist;
    }
    
    /**
     * Pre-order walk that prints each node's string form on its own line; a null node prints as
     * "null" and stops that branch.
     */
    private static void outputTree(Node topNode){
        System.out.println(topNode);
        if(topNode != null){
            Node[] child = TreeUtils.getChildrenAsArray(topNode);
            for(int i=0; i<child.length; i++) outputTree( child[i] );
        }
    }

    /**
     * Recurses until a node with no parent is found; a node without a parent is returned as is.
     */
    private static Node getTopParentNode(Node node){
        if(node.jjtGetParent() != null)
            return getTopParentNode(node.jjtGetParent());
        
        return node;
    }
    
    // Builds the inverse of the expression so that it yields the iteration variable.
    private static Node solveForVar(Node topNode) throws UnenforceableException {
        ASTFunNode retNode = null;
        // Counts occurrences, not distinct names, so "i+i" counts 2 and is rejected; the check is
        // repeated at each level of recursion.
        int numVars = countVars(topNode);
        
        if( numVars < 1 ){
            throw new UnenforceableException("Nodes 'from' expression contains no iteration variable.");
        }else if( numVars > 1 ){
            throw new UnenforceableException("Nodes 'from' expression contains more than one iteration variable.");
        }

        Node[] child = TreeUtils.getChildrenAsArray(topNode);
        if( treeUtils.isOperator(topNode) ){
            String operator = treeUtils.getOperator(topNode).getName();

            // Negation is its own inverse, so a bare UMinus node is created with its only slot
            // left open.
            if( operator.equals("UMinus") ){
                if( countVars(child[0]) > 0 ){
                    retNode = new ASTFunNode(0);
                    retNode.setOperator(new Operator("UMinus", "UMinus", new UMinus()));
                    retNode.jjtOpen();
                    
                    Node parentNode = solveForVar(child[0]);
                    if(parentNode != null){
                        parentNode.jjtAddChild(retNode, 0);
                        retNode.jjtSetParent(parentNode);
                        parentNode.jjtClose();
                    }
                }
            }else if( operator.equals("+") && topNode.jjtGetNumChildren() == 2 ){
                // Addition is undone by subtracting the constant side, whichever side it is on:
                // c+i and i+c both give (value - c).
                if( countVars(child[0]) == 0 ){
                    retNode = new ASTFunNode(0);
                    retNode.setOperator(new Operator("-", "-", new Subtract()));
                    retNode.jjtOpen();
                    retNode.jjtAddChild(child[0], 1);

                    Node parentNode = solveForVar(child[1]);
                    if(parentNode != null){
                        parentNode.jjtAddChild(retNode, 0);
                        retNode.jjtSetParent(parentNode);
                        parentNode.jjtClose();
                    }
                }else{
                    retNode = new ASTFunNode(0);
                    retNode.setOperator(new Operator("-", "-", new Subtract()));
                    retNode.jjtOpen();
                    retNode.jjtAddChild(child[1], 1);

                    Node parentNode = solveForVar(child[0]);
                    if(parentNode != null){
                        parentNode.jjtAddChild(retNode, 0);
                        retNode.jjtSetParent(parentNode);
                        parentNode.jjtClose();
                    }
                }
            }if( operator.equals("-") && topNode.jjtGetNumChildren() == 2 ){
                // For c - i the inverse is c - value, built as (value - c) * -1: retNode is the
                // subtraction and negNode multiplies it by -1.
                if( countVars(child[0]) == 0 ){
                    retNode = new ASTFunNode(0);
                    ASTFunNode negNode = new ASTFunNode(0);
                    retNode.setOperator(new Operator("-", "-", new Subtract()));
                    retNode.jjtOpen();
                    retNode.jjtAddChild(child[0], 1);

                    negNode.setOperator(new Operator("*", "*", new Multiply()));
                    negNode.jjtOpen();

                    ASTConstant minusOneNode = new ASTConstant(0);
                    minusOneNode.setValue(-1.0);
                    negNode.jjtAddChild(minusOneNode, 1);

                    Node parentNode = solveForVar(child[1]);
                    if(parentNode != null){
                        parentNode.jjtAddChild(negNode, 0);
                        negNode.jjtSetParent(parentNode);
                        parentNode.jjtClose();
                    }
                    // retNode is placed under negNode only after negNode has been attached above,
                    // so the returned node still has child 0 open for the deeper inverse or the
                    // placeholder.
                    negNode.jjtAddChild(retNode, 0);
                    retNode.jjtSetParent(negNode);
                    negNode.jjtClose();
                }else{
                    // For i - c the inverse adds the constant back: (value + c).
                    retNode = new ASTFunNode(0);
                    retNode.setOperator(new Operator("+", "+", new Add()));
                    retNode.jjtOpen();
                    retNode.jjtAddChild(child[1], 1);

                    Node parentNode = solveForVar(child[0]);
                    if(parentNode != null){
                        parentNode.jjtAddChild(retNode, 0);
                        retNode.jjtSetParent(parentNode);
                        parentNode.jjtClose();
                    }
                }
            }else if( operator.equals("*") && topNode.jjtGetNumChildren() == 2 ){
                // Multiplication is undone by dividing by the constant side: 2*i and i*2 both give
                // value/2.
                if( countVars(child[0]) == 0 ){
                    retNode = new ASTFunNode(0);
                    retNode.setOperator(new Operator("/", "/", new Divide()));
                    retNode.jjtOpen();
                    retNode.jjtAddChild(child[0], 1);

                    Node parentNode = solveForVar(child[1]);
                    if(parentNode != null){
                        parentNode.jjtAddChild(retNode, 0);
                        retNode.jjtSetParent(parentNode);
                        parentNode.jjtClose();
                    }
                }else{
                    retNode = new ASTFunNode(0);
                    retNode.setOperator(new Operator("/", "/", new Divide()));
                    retNode.jjtOpen();
                    retNode.jjtAddChild(child[1], 1);

                    Node parentNode = solveForVar(child[0]);
                    if(parentNode != null){
                        parentNode.jjtAddChild(retNode, 0);
                        retNode.jjtSetParent(parentNode);
                        parentNode.jjtClose();
                    }
                }
            }if( operator.equals("/") && topNode.jjtGetNumChildren() == 2 ){
                // For c / i the inverse is c / value, built as 1 / (value / c), so retNode keeps
                // the open slot under flipNode.
                if( countVars(child[0]) == 0 ){
                    retNode = new ASTFunNode(0);
                    ASTFunNode flipNode = new ASTFunNode(0);
                    retNode.setOperator(new Operator("/", "/", new Divide()));
                    retNode.jjtOpen();
                    retNode.jjtAddChild(child[0], 1);

                    flipNode.setOperator(new Operator("/", "/", new Divide()));
                    flipNode.jjtOpen();
                    ASTConstant oneNode = new ASTConstant(0);
                    oneNode.setValue(1.0);
                    flipNode.jjtAddChild(oneNode, 0);

                    Node parentNode = solveForVar(child[1]);
                    if(parentNode != null){
                        parentNode.jjtAddChild(flipNode, 0);
                        flipNode.jjtSetParent(parentNode);
                        parentNode.jjtClose();
                    }
                    flipNode.jjtAddChild(retNode, 1);
                    retNode.jjtSetParent(flipNode);
                    flipNode.jjtClose();
                }else{
                    // For i / c the inverse multiplies back: value * c.
                    retNode = new ASTFunNode(0);
                    retNode.setOperator(new Operator("*", "*", new Multiply()));
                    retNode.jjtOpen();
                    retNode.jjtAddChild(child[1], 1);

                    Node parentNode = solveForVar(child[0]);
                    if(parentNode != null){
                        parentNode.jjtAddChild(retNode, 0);
                        retNode.jjtSetParent(parentNode);
                        parentNode.jjtClose();
                    }
                }
            }if( operator.equals("^") && topNode.jjtGetNumChildren() == 2 ){
                // For c ^ i the inverse is the logarithm to base c: ln(value) / ln(c), with
                // retNode as the open ln node.
                if( countVars(child[0]) == 0 ){
                    retNode = new ASTFunNode(0);
                    ASTFunNode divNode = new ASTFunNode(0);
                    retNode.setOperator(new Operator("ln", "ln", new NaturalLogarithm()));
                    retNode.jjtOpen();

                    divNode.setOperator(new Operator("/", "/", new Divide()));
                    divNode.jjtOpen();

                    ASTFunNode lnNode = new ASTFunNode(0);
                    lnNode.setOperator(new Operator("ln", "ln", new NaturalLogarithm()));
                    lnNode.jjtOpen();
                    lnNode.jjtAddChild(child[0], 0);
                    lnNode.jjtClose();
                    divNode.jjtAddChild(lnNode, 1);

                    Node parentNode = solveForVar(child[1]);
                    if(parentNode != null){
                        parentNode.jjtAddChild(divNode, 0);
                        divNode.jjtSetParent(parentNode);
                        parentNode.jjtClose();
                    }
                    divNode.jjtAddChild(retNode, 0);
                    retNode.jjtSetParent(divNode);
                    divNode.jjtClose();
                }else{
                    // For i ^ c the inverse is the c-th root, built as value ^ (1 / c).
                    retNode = new ASTFunNode(0);
                    retNode.setOperator(new Operator("^", "^", new Power()));
                    retNode.jjtOpen();

                    ASTFunNode flipNode = new ASTFunNode(0);
                    flipNode.setOperator(new Operator("/", "/", new Divide()));
                    flipNode.jjtOpen();
                    ASTConstant oneNode = new ASTConstant(0);
                    oneNode.setValue(1.0);
                    flipNode.jjtAddChild(oneNode, 0);
                    flipNode.jjtAddChild(child[1], 1);
                    flipNode.jjtClose();

                    retNode.jjtAddChild(flipNode, 1);
                    flipNode.jjtSetParent(retNode);

                    Node parentNode = solveForVar(child[0]);
                    if(parentNode != null){
                        parentNode.jjtAddChild(retNode, 0);
                        retNode.jjtSetParent(parentNode);
                        parentNode.jjtClose();
                    }
                }
            }
        }

        // Stays null when the top node is a variable, a constant, or an operator with no case
        // above.
        return retNode;
    }

    /**
     * Counts variable nodes in the subtree, each occurrence once; as a side effect varName is set
     * to the name of the last variable visited.
     */
    private static int countVars(Node node){
        int retVal = 0;

        if( treeUtils.isVariable(node) ){
            retVal++;
            varName = ((ASTVarNode)node).getName();
        }

        Node[] child = TreeUtils.getChildrenAsArray(node);
        for(int i=0; i<child.length; i++) retVal += countVars( child[i] );

        return retVal;
    }

    /**
     * Prints the top operator and the direct children of the parsed expression to standard output.
     * Undeclared names are accepted. The top node must have at least one child for nodeArray[0] to
     * exist. A parse error is raised before anything is printed.
     */
    public static void parseEquation(String expression) throws UnenforceableException {
        JEP jep = new JEP();
        // With undeclared names allowed, any identifier parses without having been registered
        // through addVariable.
        jep.setAllowUndeclared(true);
        jep.parseExpression(expression);
        if (jep.getErrorInfo() != null) {
             throw new UnenforceableException("Expression '" + expression + "' could not be parsed:\n" + jep.getErrorInfo());
        }
        Node[] nodeArray = TreeUtils.getChildrenAsArray(jep.getTopNode());
        // The parent of the first child is the top node, so this prints the top operator's name.
        System.out.println( treeUtils.getOperator( nodeArray[0].jjtGetParent() ).getName() );
        for(int i = 0; i < nodeArray.length; ++i)
        {
          if(treeUtils.isVariable(nodeArray[i]))
          {
            System.out.println(treeUtils.getName(nodeArray[i]));
          }
          else if(treeUtils.isOperator(nodeArray[i]))
          {
            System.out.println(treeUtils.getOperator(nodeArray[i]).toString());
          }
          else if(treeUtils.isInteger(nodeArray[i]))
          {
            System.out.println(treeUtils.getValue(nodeArray[i]));
          }
        }
    }
}
