/*
 * Tests that Policy turns an XML policy file into PolicyComponent trees reachable through
 * getData(), and that PolicyTypeCheck.checkPolicy accepts or rejects the result. The first test
 * reads one document using every supported element and checks the parsed states, the edge's
 * pointcut tree, the node endpoints and the nested foralls. It then expects the type check to
 * pass. The second test expects the type check to reject an undeclared state used in an edge two
 * foralls deep.
 */
package spox.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import spox.policy.PolicyComponent.Edge;
import spox.policy.PolicyComponent.Forall;
import spox.policy.PolicyComponent.Nodes;
import spox.policy.pointcut.PointcutComponent;

public class PolicyTest {

    /**
     * openPolicyFile takes a path, so the XML text is first written as UTF-8 to a temporary file,
     * and that file is then parsed.
     */
    private static Policy read(String xml) throws Exception {
        File file = File.createTempFile("policy", ".xml");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        Policy policy = new Policy();
        policy.openPolicyFile(file.getPath());
        return policy;
    }

    @Test
    public void readsEveryElement() throws Exception {
        Policy policy = read("<policy>\n"
                + "  <state name=\"count\" start=\"2\"/>\n"
                + "  <state name=\"closed\" obj=\"java.io.FileOutputStream\" start=\"0\"/>\n"
                + "  <edge name=\"close\">\n"
                + "    <or><call class=\"A\" name=\"a\"/><execution class=\"B\" name=\"b\"/>\n"
                + "      <not><get class=\"C\" name=\"c\"/></not><set class=\"D\" name=\"d\"/><target type=\"E\"/>\n"
                + "      <and><argval num=\"1\"><inteq n=\"1\"/></argval><argval num=\"2\"><intne n=\"2\"/></argval>\n"
                + "        <argval num=\"3\"><intlt n=\"3\"/></argval><argval num=\"1\"><intgt n=\"4\"/></argval>\n"
                + "        <argval num=\"1\"><intle n=\"5\"/></argval><argval num=\"1\"><intge n=\"6\"/></argval>\n"
                + "        <argval num=\"1\"><streq regex=\"x.*\"/></argval><argval num=\"1\"><true/></argval></and>\n"
                + "    </or>\n"
                + "    <nodes state=\"closed\" from=\"0\" to=\"#\"/>\n"
                + "  </edge>\n"
                + "  <forall var=\"i\" from=\"0\" to=\"2\"><forall var=\"j\" from=\"1\" to=\"3\"/>\n"
                + "    <edge name=\"tick\"><call class=\"A\" name=\"a\"/><nodes state=\"count\" from=\"i\" to=\"i+1\"/></edge>\n"
                + "  </forall>\n"
                + "</policy>\n");

        assertEquals(2, policy.getData().state.size());
        // A state with no obj attribute gets an empty objName, not null.
        assertEquals("", Policy.getStateByName("count", policy.getData().state).objName);
        assertEquals(2, Policy.getStateByName("count", policy.getData().state).start);
        assertEquals("java.io.FileOutputStream", Policy.getStateByName("closed", policy.getData().state).objName);
        // Looking up a name that no state declares yields null.
        assertNull(Policy.getStateByName("open", policy.getData().state));

        Edge edge = policy.getData().edge.get(0);
        Nodes nodes = edge.nodes.get(0);
        assertEquals("closed", nodes.state);
        // from="0" is parsed as the integer 0, while to="#" is marked as the bad state.
        assertTrue(nodes.from.isInteger() && nodes.from.getInteger() == 0 && nodes.to.isBadState());
        PointcutComponent.Or or = (PointcutComponent.Or) edge.pointcut;
        assertEquals("A", ((PointcutComponent.Call) or.parts.get(0)).className);
        assertEquals("b", ((PointcutComponent.Execution) or.parts.get(1)).name);
        // The single child of the not element is held in the Not's parts list.
        assertEquals("c", ((PointcutComponent.Get) ((PointcutComponent.Not) or.parts.get(2)).parts.get(0)).name);
        assertEquals("D", ((PointcutComponent.Set) or.parts.get(3)).className);
        assertEquals("E", ((PointcutComponent.Target) or.parts.get(4)).typeName);
        // The expected classes follow the order of the argval elements inside the and element:
        // inteq, intne, intlt, intgt, intle, intge, streq, true.
        Class<?>[] checks = {PointcutComponent.IntEQ.class, PointcutComponent.IntNE.class, PointcutComponent.IntLT.class,
            PointcutComponent.IntGT.class, PointcutComponent.IntLE.class, PointcutComponent.IntGE.class,
            PointcutComponent.StrEq.class, PointcutComponent.TrueExpr.class};
        PointcutComponent.And and = (PointcutComponent.And) or.parts.get(5);
        for (int i = 0; i < checks.length; i++) {
            assertEquals(checks[i], ((PointcutComponent.ArgVal) and.parts.get(i)).valExpr.getClass());
        }
        // The second argval was written with num="2".
        assertEquals(2, ((PointcutComponent.ArgVal) and.parts.get(1)).num);
        // The intlt check is read through IntCmp, whose n field holds the parsed attribute 3.
        assertEquals(3, ((PointcutComponent.IntCmp) ((PointcutComponent.ArgVal) and.parts.get(2)).valExpr).n);
        assertEquals("x.*", ((PointcutComponent.StrEq) ((PointcutComponent.ArgVal) and.parts.get(6)).valExpr).regex);

        Forall forall = policy.getData().forall.get(0);
        assertEquals("i", forall.var);
        assertEquals(2, forall.to);
        // The inner forall over j keeps its own bounds, here from="1".
        assertEquals(1, forall.forall.get(0).from);
        Nodes tick = forall.edge.get(0).nodes.get(0);
        // Endpoints written in terms of the loop variable, such as "i" and "i+1", are neither
        // integers nor the bad state. They are kept as their raw string.
        assertTrue(!tick.from.isInteger() && !tick.to.isBadState());
        assertEquals("i+1", tick.to.getString());

        // No exception is expected, because the edges only name the declared states "closed" and
        // "count".
        PolicyTypeCheck.checkPolicy(policy);
    }

    @Test
    public void typeCheckLooksInsideForalls() throws Exception {
        // No state element declares "s", and the edge sits inside two nested foralls.
        Policy policy = read("<policy><forall var=\"i\" from=\"0\" to=\"1\"><forall var=\"j\" from=\"0\" to=\"1\">"
                + "<edge name=\"e\"><call class=\"A\" name=\"a\"/><nodes state=\"s\" from=\"0\" to=\"1\"/></edge>"
                + "</forall></forall></policy>");
        try {
            PolicyTypeCheck.checkPolicy(policy);
            fail();
        } catch (Exception ex) {
            assertEquals("Edge 'e' names the undeclared state 's'.", ex.getMessage());
        }
    }
}
