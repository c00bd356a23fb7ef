package spox.policy;

import java.util.ArrayList;

import spox.policy.pointcut.PointcutComponent;

/**
 * The parts of a parsed policy file. Each class stands for one element of the file and keeps its
 * attributes and children in public fields.
 */
public class PolicyComponent {

    /**
     * The policy element: its states, its top-level edges and its foralls.
     */
    public static class PolicyTree {
        public ArrayList<State> state = new ArrayList<State>();
        public ArrayList<Forall> forall = new ArrayList<Forall>();
        public ArrayList<Edge> edge = new ArrayList<Edge>();
    }

    /**
     * A state. objName is empty for a static state and names a class for an instance state.
     */
    public static class State {
        public String name = "";
        public String objName = "";
        public int start = 0;
    }

    /**
     * An edge: the pointcut that fires it and the state moves it makes.
     */
    public static class Edge {
        public String name = "";
        public PointcutComponent pointcut = null;
        public ArrayList<Nodes> nodes = new ArrayList<Nodes>();
    }

    /**
     * One state move of an edge, from one value to another.
     */
    public static class Nodes {
        public String state = "";
        public StateValue from = null;
        public StateValue to = null;
    }

    /**
     * Binds var to each value from..to for the edges and foralls it holds.
     */
    public static class Forall {
        public String var = "";
        public int from = 0;
        public int to = 0;
        public ArrayList<Forall> forall = new ArrayList<Forall>();
        public ArrayList<Edge> edge = new ArrayList<Edge>();
    }

    /**
     * The from or to value of a nodes element: an integer, "#" for the bad state, or an expression
     * over the forall variables.
     */
    public static class StateValue {
        public static final String BAD_STATE = "#";

        private String value;

        public StateValue(String value) {
            this.value = value.trim();
        }

        public boolean isInteger() {
            try {
                Integer.parseInt(value);
                return true;
            } catch (NumberFormatException ex) {
                return false;
            }
        }

        public int getInteger() {
            return Integer.parseInt(value);
        }

        public String getString() {
            return value;
        }

        public boolean isBadState() {
            return value.equals(BAD_STATE);
        }
    }
}
