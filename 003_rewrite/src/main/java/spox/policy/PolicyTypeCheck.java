package spox.policy;

import java.util.ArrayList;

import spox.policy.PolicyComponent.Edge;
import spox.policy.PolicyComponent.Forall;

/**
 * Checks that a parsed policy is complete before anything is rewritten.
 */
public class PolicyTypeCheck {

    /**
     * Throws for a nodes element whose state is not declared and for an edge without a pointcut.
     */
    public static void checkPolicy(Policy policy) throws Exception {
        checkItems(policy, policy.getData().edge, policy.getData().forall);
    }

    private static void checkItems(Policy policy, ArrayList<Edge> edge, ArrayList<Forall> forall) throws Exception {
        for (int i = 0; i < edge.size(); i++) {
            if (edge.get(i).pointcut == null) {
                throw new Exception("Edge '" + edge.get(i).name + "' has no pointcut.");
            }
            for (int j = 0; j < edge.get(i).nodes.size(); j++) {
                String state = edge.get(i).nodes.get(j).state;
                if (Policy.getStateByName(state, policy.getData().state) == null) {
                    throw new Exception("Edge '" + edge.get(i).name + "' names the undeclared state '" + state + "'.");
                }
            }
        }
        for (int i = 0; i < forall.size(); i++) {
            checkItems(policy, forall.get(i).edge, forall.get(i).forall);
        }
    }
}
