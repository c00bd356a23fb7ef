/*
 * Turns a policy XML file into the PolicyTree that getData returns. openPolicyFile parses the
 * whole document first and only then starts a fresh tree. readItems then walks the root's child
 * elements recursively, turning state, forall and edge tags into objects. readEdge collects an
 * edge's nodes and its pointcut, and readPointcut builds the pointcut tree tag by tag.
 */
package spox.policy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import spox.policy.PolicyComponent.Edge;
import spox.policy.PolicyComponent.Forall;
import spox.policy.PolicyComponent.Nodes;
import spox.policy.PolicyComponent.PolicyTree;
import spox.policy.PolicyComponent.State;
import spox.policy.PolicyComponent.StateValue;
import spox.policy.pointcut.PointcutComponent;

/**
 * A security policy read from an XML file. The file's elements become the PolicyComponent tree
 * that getData returns; an empty policy has no states, edges or foralls.
 */
public class Policy {

    /**
     * Starts as an empty tree, so getData before any file is read gives a tree with no items
     * rather than null.
     */
    private PolicyTree data = new PolicyTree();

    public Policy() {
    }

    /**
     * Returns the field itself, so changes made through the result change this policy.
     */
    public PolicyTree getData() {
        return data;
    }

    /**
     * Reads the policy file. Malformed XML throws SAXException.
     */
    public void openPolicyFile(String path) throws SAXException, IOException, ParserConfigurationException {
        // A read or parse failure throws here, before data is touched, so the previous tree stays
        // in place.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
        // Each call starts a fresh tree instead of adding to the last one. A number attribute that
        // does not parse throws NumberFormatException further on and leaves data partly filled.
        data = new PolicyTree();
        readItems(root, data.state, data.forall, data.edge);
    }

    /**
     * Gives the state of that name, or null.
     */
    public static State getStateByName(String name, ArrayList<State> stateList) {
        // Searches in list order, so with duplicate names the first state wins; an empty list
        // gives null.
        for (int i = 0; i < stateList.size(); i++) {
            if (stateList.get(i).name.equals(name)) return stateList.get(i);
        }
        return null;
    }

    // reads the states, foralls and edges directly under parent; a forall has no states.
    private static void readItems(Element parent, ArrayList<State> state, ArrayList<Forall> forall, ArrayList<Edge> edge) {
        ArrayList<Element> children = childElements(parent);
        for (int i = 0; i < children.size(); i++) {
            Element element = children.get(i);
            // The state list is null for a forall's body, so state tags inside a forall are
            // skipped. getAttribute gives "" for a missing attribute, which makes parseInt throw;
            // trim allows spaces around the number.
            if (element.getTagName().equals("state") && state != null) {
                State newState = new State();
                newState.name = element.getAttribute("name");
                newState.objName = element.getAttribute("obj");
                newState.start = Integer.parseInt(element.getAttribute("start").trim());
                state.add(newState);
            }
            else if (element.getTagName().equals("forall")) {
                Forall newForall = new Forall();
                newForall.var = element.getAttribute("var");
                newForall.from = Integer.parseInt(element.getAttribute("from").trim());
                newForall.to = Integer.parseInt(element.getAttribute("to").trim());
                // The body is read by this same method, so foralls nest to any depth and keep
                // their own edges. MethodRewriter's collectEdges flattens them. Tags other than
                // these three are ignored.
                readItems(element, null, newForall.forall, newForall.edge);
                forall.add(newForall);
            }
            else if (element.getTagName().equals("edge")) {
                edge.add(readEdge(element));
            }
        }
    }

    private static Edge readEdge(Element element) {
        Edge edge = new Edge();
        edge.name = element.getAttribute("name");
        ArrayList<Element> children = childElements(element);
        for (int i = 0; i < children.size(); i++) {
            // Any child that is not nodes is taken as the pointcut, so with several such children
            // the last one wins.
            if (children.get(i).getTagName().equals("nodes")) {
                Nodes nodes = new Nodes();
                nodes.state = children.get(i).getAttribute("state");
                nodes.from = new StateValue(children.get(i).getAttribute("from"));
                nodes.to = new StateValue(children.get(i).getAttribute("to"));
                edge.nodes.add(nodes);
            }
            else {
                edge.pointcut = readPointcut(children.get(i));
            }
        }
        return edge;
    }

    // an element that names no pointcut part gives null.
    private static PointcutComponent readPointcut(Element element) {
        String tag = element.getTagName();
        PointcutComponent pointcut = null;
        // A tag outside this chain leaves pointcut null, and so does argval, streq or target until
        // the tag tests at the end of this method.
        if (tag.equals("and")) pointcut = new PointcutComponent.And();
        else if (tag.equals("or")) pointcut = new PointcutComponent.Or();
        else if (tag.equals("not")) pointcut = new PointcutComponent.Not();
        else if (tag.equals("call")) pointcut = new PointcutComponent.Call();
        else if (tag.equals("execution")) pointcut = new PointcutComponent.Execution();
        else if (tag.equals("get")) pointcut = new PointcutComponent.Get();
        else if (tag.equals("set")) pointcut = new PointcutComponent.Set();
        else if (tag.equals("inteq")) pointcut = new PointcutComponent.IntEQ();
        else if (tag.equals("intne")) pointcut = new PointcutComponent.IntNE();
        else if (tag.equals("intlt")) pointcut = new PointcutComponent.IntLT();
        else if (tag.equals("intgt")) pointcut = new PointcutComponent.IntGT();
        else if (tag.equals("intle")) pointcut = new PointcutComponent.IntLE();
        else if (tag.equals("intge")) pointcut = new PointcutComponent.IntGE();
        else if (tag.equals("true")) pointcut = new PointcutComponent.TrueExpr();

        // Every child element becomes a part, including the null of an unknown tag; a not is read
        // the same way as an and or an or.
        if (pointcut instanceof PointcutComponent.Bop) {
            ArrayList<Element> children = childElements(element);
            for (int i = 0; i < children.size(); i++) {
                ((PointcutComponent.Bop) pointcut).parts.add(readPointcut(children.get(i)));
            }
        }
        else if (pointcut instanceof PointcutComponent.JoinPoint) {
            ((PointcutComponent.JoinPoint) pointcut).className = element.getAttribute("class");
            ((PointcutComponent.JoinPoint) pointcut).name = element.getAttribute("name");
        }
        else if (pointcut instanceof PointcutComponent.IntCmp) {
            ((PointcutComponent.IntCmp) pointcut).n = Integer.parseInt(element.getAttribute("n").trim());
        }
        else if (tag.equals("argval")) {
            PointcutComponent.ArgVal argVal = new PointcutComponent.ArgVal();
            // Only the first child element becomes valExpr; further children are ignored, and with
            // none valExpr is left unset.
            argVal.num = Integer.parseInt(element.getAttribute("num").trim());
            ArrayList<Element> children = childElements(element);
            if (!children.isEmpty()) argVal.valExpr = readPointcut(children.get(0));
            pointcut = argVal;
        }
        else if (tag.equals("streq")) {
            PointcutComponent.StrEq strEq = new PointcutComponent.StrEq();
            strEq.regex = element.getAttribute("regex");
            pointcut = strEq;
        }
        else if (tag.equals("target")) {
            PointcutComponent.Target target = new PointcutComponent.Target();
            target.typeName = element.getAttribute("type");
            pointcut = target;
        }
        return pointcut;
    }

    private static ArrayList<Element> childElements(Element parent) {
        ArrayList<Element> elements = new ArrayList<Element>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // getChildNodes also returns text and comment nodes, such as indentation. Keeping only
            // element nodes makes the callers see just the tags, in document order.
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) elements.add((Element) children.item(i));
        }
        return elements;
    }
}
