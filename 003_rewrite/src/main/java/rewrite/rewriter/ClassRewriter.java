package rewrite.rewriter;

import java.util.HashMap;

import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.MethodGen;

import spox.policy.Policy;

public class ClassRewriter {

    private PolicyClass policyClass = null;
    private ClassGen cgen = null;
    private Policy policy = null;
    private HashMap<String, ClassGen> classMap = null;

    public ClassRewriter(PolicyClass policyClass, ClassGen cgen, Policy policy, HashMap<String, ClassGen> classMap) {
        this.policyClass = policyClass;
        this.cgen = cgen;
        this.policy = policy;
        this.classMap = classMap;
    }

    /**
     * Returns a clone, so callers of the static rewriteClass get a separate ClassGen instance
     * rather than the one this rewriter holds.
     */
    public ClassGen getCgen() {
        return (ClassGen) cgen.clone();
    }

    /**
     * Rewrites a class using BCEL.
     * @param classMap Map of all BCELified class names (used in inter-class
     * rewriting)
     * @return Copy of the rewritten class.
     * @throws java.lang.Exception
     */
    public static ClassGen rewriteClass(PolicyClass policyClass, ClassGen cgen, Policy policy, HashMap<String, ClassGen> classMap) throws Exception{
        ClassRewriter rewriter = new ClassRewriter(policyClass, cgen, policy, classMap);
        rewriter.rewriteClass();
        return rewriter.getCgen();
    }
    /**
     * Rewrites every method of the class.
     * @return True if class has changed.
     * @throws java.lang.Exception
     */
    public boolean rewriteClass() throws Exception{
        ConstantPoolGen cpgen = cgen.getConstantPool();
        String cname = cgen.getClassName();
        Method[] methods = cgen.getMethods();
        boolean retVal = false;

        // Every method is visited, even after one reports a change.
        for(int i = 0; i < methods.length; i++){
            Method method = methods[i];
            MethodGen mgen = new MethodGen(method, cname, cpgen);
            MethodRewriter methodRewriter = new MethodRewriter(policyClass, cgen, mgen, policy, classMap);
            // retVal only records whether any method changed; the loop does not stop on the first
            // change.
            if(methodRewriter.rewriteMethod(method)) retVal = true;
        }

        return retVal;
    }
}
