/*
 * Builds small programs or copies the samples, rewrites each under a policy made for the test, and
 * runs the result in its own JVM to see where the policy stops it. A run counts as stopped when
 * Run.violated holds, that is exit 255 together with the violation message. The tests cover static
 * and instance states; int, string and non-null argument checks and their negations; nested and,
 * or and not; target checks; forall ranges; and the call, execution, get and set join points. Most
 * edges come from badEdge, which moves the static state s from 0 straight to the bad state, so
 * those policies must declare s through STATE.
 */
package rewrite.rewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rewrite.RewriteSupport.badEdge;
import static rewrite.RewriteSupport.buildJar;
import static rewrite.RewriteSupport.newFolder;
import static rewrite.RewriteSupport.policy;
import static rewrite.RewriteSupport.rewrite;
import static rewrite.RewriteSupport.run;
import static rewrite.RewriteSupport.sampleJar;
import static rewrite.RewriteSupport.samplePolicy;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import rewrite.RewriteSupport.Run;

/**
 * Rewrites small programs under policies and runs them: jobs 4 to 10.
 */
public class EnforcementTest {

    /**
     * Declares the static state s, starting at 0, that badEdge moves. rewriteValues puts it ahead
     * of the edges in every policy it builds.
     */
    private static final String STATE = "<state name=\"s\" start=\"0\"/>\n";

    // f(int), g(String) and h(Object) are called with the value of the arguments.
    private static final String VALUES = "public class Main {\n"
            + "  public static void main(String[] args) {\n"
            + "    if (args[0].equals(\"int\")) f(Integer.parseInt(args[1]));\n"
            + "    else if (args[0].equals(\"str\")) g(args[1]);\n"
            + "    else h(args[0].equals(\"null\") ? null : args[0]);\n"
            + "    System.out.println(\"done\");\n"
            + "  }\n"
            + "  static void f(int n) {}\n"
            + "  static void g(String s) {}\n"
            + "  static void h(Object o) {}\n"
            + "}\n";

    /**
     * Builds VALUES into a fresh jar and rewrites it under s plus the given edges. VALUES picks
     * its call from args[0]: "int" calls f with args[1] parsed, "str" calls g with args[1], "null"
     * calls h with null, and any other word calls h with that word. After the call it prints done.
     */
    private static File rewriteValues(String... edges) throws Exception {
        String body = STATE;
        for (String edge : edges) body += edge;
        return rewrite(buildJar(newFolder(), VALUES), policy(body));
    }

    // the values among 4, 5 and 6 for which f's edge fired.
    private static String firing(File jar) throws Exception {
        String fired = "";
        // Each value runs in a JVM of its own, so a state reached in one run never carries into
        // the next. A run that is not stopped must exit 0 and print done, or the test fails here.
        // For example, with inteq n=5 only the run with 5 is stopped, and the result is "5".
        for (String value : new String[] {"4", "5", "6"}) {
            Run result = run(jar, "int", value);
            if (result.violated()) fired += value;
            else assertTrue(result.output, result.exit == 0 && result.output.contains("done"));
        }
        return fired;
    }

    /**
     * The check goes inside argval on f's first argument, optionally wrapped in not, and is anded
     * with the call to Main.f. The edge therefore fires only at calls to f whose value passes the
     * check, or with not, fails it.
     */
    private static String argvalEdge(String check, boolean not) {
        String argval = "<argval num=\"1\">" + check + "</argval>";
        if (not) argval = "<not>" + argval + "</not>";
        return badEdge("f", "<and><call class=\"Main\" name=\"f\"/>" + argval + "</and>");
    }

    @Test
    public void staticStateMovesAtEachCallAndStopsAtTheBadState() throws Exception {
        File jar = buildJar(newFolder(), "public class Main {\n"
                + "  public static void main(String[] args) {\n"
                + "    for (String arg : args) { if (arg.equals(\"open\")) open(); else close(); }\n"
                + "  }\n"
                + "  static void open() { System.out.println(\"open ran\"); }\n"
                + "  static void close() { System.out.println(\"close ran\"); }\n"
                + "}\n");
        // The trip edge moves s only from 1, so close stops the program only after an open has
        // moved s from 0 to 1.
        File rewritten = rewrite(jar, policy(STATE
                + "<edge name=\"arm\"><call class=\"Main\" name=\"open\"/><nodes state=\"s\" from=\"0\" to=\"1\"/></edge>\n"
                + "<edge name=\"trip\"><call class=\"Main\" name=\"close\"/><nodes state=\"s\" from=\"1\" to=\"#\"/></edge>\n"));

        // With close, open, close, the first close leaves s at 0, open moves it to 1, and the
        // second close reaches the bad state.
        Run result = run(rewritten, "close", "open", "close");
        assertEquals(255, result.exit);
        assertTrue(result.output, result.output.startsWith("close ran\nopen ran\n"));
        assertTrue(result.output, result.output.contains("State s violated the security policy.\nAborting program."));
        // substring(10) skips the first "close ran\n", which is ten characters long. A second
        // "close ran" would mean the body ran even though the call hit the bad state.
        assertFalse(result.output, result.output.substring(10).contains("close ran"));

        // a from that does not hold leaves the state alone
        assertEquals(0, run(rewritten, "close", "close").exit);
    }

    @Test
    public void sampleStopsAtAWindowsPathOnly() throws Exception {
        // The badargument sample is rewritten under its own policy and is stopped.
        Run result = run(rewrite(sampleJar("001_badargument", "badargument.jar"), samplePolicy("001_badargument")));
        assertTrue(result.output, result.violated());

        // A one-line program builds a File from args[0] and is rewritten under the same sample
        // policy. The Windows-style path is stopped, while the slash path runs through to done.
        File jar = buildJar(newFolder(), "public class Main {\n"
                + "  public static void main(String[] args) { new java.io.File(args[0]); System.out.println(\"done\"); }\n"
                + "}\n");
        File rewritten = rewrite(jar, samplePolicy("001_badargument"));
        assertTrue(run(rewritten, "C:\\Windows\\file.txt").violated());
        assertEquals("done\n", run(rewritten, "/tmp/file.txt").output);
    }

    @Test
    public void intComparisonsAndTheirNegations() throws Exception {
        // Each row gives the check, the values among 4, 5 and 6 that fire it, and the values that
        // fire its negation. The last two strings together hold each of 4, 5 and 6 exactly once.
        // For example, intle n=5 holds for 4 and 5, giving "45", so its negation fires only for 6.
        String[][] cases = {
            {"<inteq n=\"5\"/>", "5", "46"}, {"<intne n=\"5\"/>", "46", "5"},
            {"<intlt n=\"5\"/>", "4", "56"}, {"<intgt n=\"5\"/>", "6", "45"},
            {"<intle n=\"5\"/>", "45", "6"}, {"<intge n=\"5\"/>", "56", "4"},
        };
        for (String[] c : cases) {
            // Each row is rewritten twice, once plain and once negated, so the six rows give
            // twelve jars and thirty-six runs.
            assertEquals(c[0], c[1], firing(rewriteValues(argvalEdge(c[0], false))));
            assertEquals("not " + c[0], c[2], firing(rewriteValues(argvalEdge(c[0], true))));
        }
    }

    @Test
    public void stringAndNonNullChecksAndTheirNegations() throws Exception {
        // "abc" matches a.* and "xbc" does not. The true check holds for "obj" and not for null.
        String streq = "<argval num=\"1\"><streq regex=\"a.*\"/></argval>";
        String nonNull = "<argval num=\"1\"><true/></argval>";
        // Both edges go into one jar. g's edge is exercised through the "str" runs and h's through
        // the "obj" and "null" runs.
        File jar = rewriteValues(badEdge("g", "<and><call class=\"Main\" name=\"g\"/>" + streq + "</and>"),
                badEdge("h", "<and><call class=\"Main\" name=\"h\"/>" + nonNull + "</and>"));
        assertTrue(run(jar, "str", "abc").violated());
        assertEquals(0, run(jar, "str", "xbc").exit);
        assertTrue(run(jar, "obj").violated());
        assertEquals(0, run(jar, "null").exit);

        // With each check inside not, every outcome flips: xbc and null are stopped, while abc and
        // obj run to the end.
        jar = rewriteValues(badEdge("g", "<and><call class=\"Main\" name=\"g\"/><not>" + streq + "</not></and>"),
                badEdge("h", "<and><call class=\"Main\" name=\"h\"/><not>" + nonNull + "</not></and>"));
        assertEquals(0, run(jar, "str", "abc").exit);
        assertTrue(run(jar, "str", "xbc").violated());
        assertEquals(0, run(jar, "obj").exit);
        assertTrue(run(jar, "null").violated());
    }

    @Test
    public void nestedContainersAndOrChains() throws Exception {
        // The edge fires at f when x is 4, or when x is above 4 and not 6. Tracing the values: 4
        // takes the first branch, 5 takes the second, and 6 fails both branches, so only 4 and 5
        // fire, giving "45".
        String nested = "<and><call class=\"Main\" name=\"f\"/><or>"
                + "<argval num=\"1\"><inteq n=\"4\"/></argval>"
                + "<and><argval num=\"1\"><intgt n=\"4\"/></argval><not><argval num=\"1\"><inteq n=\"6\"/></argval></not></and>"
                + "</or></and>";
        assertEquals("45", firing(rewriteValues(badEdge("f", nested))));

        // The or holds three tests, for 4, 1 and 6, and no run passes 1. The result "46" shows the
        // or goes on past a failing middle test to reach the last one.
        String chain = "<and><call class=\"Main\" name=\"f\"/><or>"
                + "<argval num=\"1\"><inteq n=\"4\"/></argval><argval num=\"1\"><inteq n=\"1\"/></argval>"
                + "<argval num=\"1\"><inteq n=\"6\"/></argval></or></and>";
        assertEquals("46", firing(rewriteValues(badEdge("f", chain))));

        // parts decided while rewriting: a call that fails drops out of an or, one that holds
        // decides it, and not inverts it
        String decided = "<or><call class=\"Main\" name=\"g\"/><and><call class=\"Main\" name=\"f\"/>"
                + "<not><call class=\"Main\" name=\"h\"/></not><argval num=\"1\"><intgt n=\"5\"/></argval></and></or>";
        // At f's call, call g is false and drops out, call f holds, and not call h holds. That
        // leaves only the argument test above 5, so among 4, 5 and 6 only 6 fires. At g's call,
        // call g decides the or with no argument test, so "str x" is stopped. h's call matches no
        // join point, so "obj" runs through.
        File jar = rewriteValues(badEdge("f", decided));
        assertEquals("6", firing(jar));
        assertTrue(run(jar, "str", "x").violated());
        assertEquals(0, run(jar, "obj").exit);
    }

    @Test
    public void instanceStatesBelongToEachObject() throws Exception {
        File jar = sampleJar("002_instance", "instance.jar");
        // The rewritten sample is stopped. The files it leaves, data_0 one byte long and data_1
        // created, are the same as those of the unrewritten run in MainTest.
        Run result = run(rewrite(jar, samplePolicy("002_instance")));
        assertTrue(result.output, result.violated());
        assertEquals(1, new File(jar.getParentFile(), "data_0").length());
        assertTrue(new File(jar.getParentFile(), "data_1").exists());

        // a state on an ancestor of the library class that the program creates
        result = run(rewrite(jar, samplePolicy("002_instance").replace("java.io.FileOutputStream", "java.io.OutputStream")));
        assertTrue(result.output, result.violated());

        // a second state on the same class
        result = run(rewrite(jar, samplePolicy("002_instance").replace("<policy>", "<policy>\n"
                + "<state name=\"written\" obj=\"java.io.FileOutputStream\" start=\"0\"/>\n"
                + "<edge name=\"write\"><call class=\"java.io.FileOutputStream\" name=\"write\"/><nodes state=\"written\" from=\"0\" to=\"1\"/></edge>\n")));
        // A second instance state on FileOutputStream is added, whose write edge only moves it
        // from 0 to 1. With it in place, the sample's own state must still stop the program.
        assertTrue(result.output, result.violated());
    }

    @Test
    public void instanceStateOnTheProgramsOwnClass() throws Exception {
        File jar = buildJar(newFolder(), "public class Main {\n"
                + "  public static void main(String[] args) {\n"
                + "    Door a = new Door(), b = new Door();\n"
                + "    a.close(); b.open(); System.out.println(\"b opened\"); a.open(); System.out.println(\"a opened\");\n"
                + "  }\n"
                + "  public static class Door { void open() {} void close() {} }\n"
                + "}\n");
        // a.close moves only a's shut to 1. b.open finds b still at 0, so it passes. a.open then
        // hits the bad state before "a opened" prints.
        Run result = run(rewrite(jar, policy("<state name=\"shut\" obj=\"Main$Door\" start=\"0\"/>\n"
                + "<edge name=\"close\"><call class=\"Main$Door\" name=\"close\"/><nodes state=\"shut\" from=\"0\" to=\"1\"/></edge>\n"
                + "<edge name=\"open\"><call class=\"Main$Door\" name=\"open\"/><nodes state=\"shut\" from=\"1\" to=\"#\"/></edge>\n")));
        assertTrue(result.output, result.violated());
        // The output starts with "b opened", which shows that closing a left b's state untouched.
        assertTrue(result.output, result.output.startsWith("b opened\n"));
        assertFalse(result.output, result.output.contains("a opened"));
    }

    @Test
    public void oneStateOnAProgramClassAndOneOnALibraryClass() throws Exception {
        File jar = buildJar(newFolder(), "public class Main {\n"
                + "  public static void main(String[] args) throws Exception {\n"
                + "    if (args[0].equals(\"account\")) {\n"
                + "      Account a = new Account(), b = new Account();\n"
                + "      b.close(); a.use(); System.out.println(\"a used\"); b.use(); System.out.println(\"b used\");\n"
                + "    } else {\n"
                + "      java.io.OutputStream c = new java.io.ByteArrayOutputStream(), d = new java.io.ByteArrayOutputStream();\n"
                + "      d.close(); c.write(1); System.out.println(\"c written\"); d.write(1); System.out.println(\"d written\");\n"
                + "    }\n"
                + "  }\n"
                + "  public static class Account { public void close() {} public void use() {} }\n"
                + "}\n");
        String account = "<state name=\"closed\" obj=\"Main$Account\" start=\"0\"/>\n";
        // The stream state sits on the library class OutputStream, while c and d are
        // ByteArrayOutputStreams, a subclass. The account state sits on a class of the program
        // itself.
        String stream = "<state name=\"shut\" obj=\"java.io.OutputStream\" start=\"0\"/>\n";
        String edges = "<edge name=\"close\"><call class=\"Main$Account\" name=\"close\"/><nodes state=\"closed\" from=\"0\" to=\"1\"/></edge>\n"
                + "<edge name=\"use\"><call class=\"Main$Account\" name=\"use\"/><nodes state=\"closed\" from=\"1\" to=\"#\"/></edge>\n"
                + "<edge name=\"fclose\"><call class=\"java.io.OutputStream\" name=\"close\"/><nodes state=\"shut\" from=\"0\" to=\"1\"/></edge>\n"
                + "<edge name=\"fwrite\"><call class=\"java.io.OutputStream\" name=\"write\"/><nodes state=\"shut\" from=\"1\" to=\"#\"/></edge>\n";
        // each order of the two states, since the invoke kind once followed the last one
        for (String states : new String[] {account + stream, stream + account}) {
            File rewritten = rewrite(jar, policy(states + edges));
            Run result = run(rewritten, "account");
            // b.close then a.use: a is still at 0, so "a used" prints, and b.use hits the bad
            // state before "b used".
            assertTrue(result.output, result.violated() && result.output.startsWith("a used\n\nState closed violated"));
            result = run(rewritten, "stream");
            // The stream branch follows the same pattern: d.close, c.write passes, and d.write
            // hits the bad state.
            assertTrue(result.output, result.violated() && result.output.startsWith("c written\n\nState shut violated"));
        }
    }

    @Test
    public void targetChecksTheReceiversClass() throws Exception {
        File jar = buildJar(newFolder(), "public class Main {\n"
                + "  public static void main(String[] args) {\n"
                + "    Object o = args[0].equals(\"int\") ? (Object) Integer.valueOf(1) : (Object) \"s\";\n"
                + "    f(); o.hashCode(); System.out.println(\"done\");\n"
                + "  }\n"
                + "  static void f() {}\n"
                + "}\n");
        // The hash edge needs an Integer receiver for Object.hashCode. The static edge asks for an
        // Object target at the static call f().
        File rewritten = rewrite(jar, policy(STATE
                + badEdge("hash", "<and><call class=\"java.lang.Object\" name=\"hashCode\"/><target type=\"java.lang.Integer\"/></and>")
                + badEdge("static", "<and><call class=\"Main\" name=\"f\"/><target type=\"java.lang.Object\"/></and>")));
        assertTrue(run(rewritten, "int").violated());
        // For "str", o is a String, so hash does not fire. f is still called here and the run ends
        // with done, so a target check never holds at the static call, even for java.lang.Object.
        assertEquals("done\n", run(rewritten, "str").output);

        // at a field read or write, the receiver is the object that holds the field
        jar = buildJar(newFolder(), "public class Main {\n"
                + "  int n;\n"
                + "  public static void main(String[] args) {\n"
                + "    Main m = args[0].equals(\"sub\") ? new Sub() : new Main();\n"
                + "    if (args[1].equals(\"get\")) System.out.println(m.n); else m.n = 1;\n"
                + "    System.out.println(\"done\");\n"
                + "  }\n"
                + "  static class Sub extends Main {}\n"
                + "}\n");
        // m is a Sub for "sub" and a plain Main otherwise. Both edges need a Sub as the object
        // holding n.
        rewritten = rewrite(jar, policy(STATE
                + badEdge("get", "<and><get class=\"Main\" name=\"n\"/><target type=\"Main$Sub\"/></and>")
                + badEdge("set", "<and><set class=\"Main\" name=\"n\"/><target type=\"Main$Sub\"/></and>")));
        assertTrue(run(rewritten, "sub", "get").violated());
        assertTrue(run(rewritten, "sub", "set").violated());
        // A fresh Main's n is 0, so reading it prints 0 before done.
        assertEquals("0\ndone\n", run(rewritten, "main", "get").output);
        assertEquals("done\n", run(rewritten, "main", "set").output);
    }

    @Test
    public void forallFollowsTheComputedValuesWithinItsRange() throws Exception {
        File jar = buildJar(newFolder(), "public class Main {\n"
                + "  public static void main(String[] args) {\n"
                + "    for (int i = 0; i < Integer.parseInt(args[0]); i++) step();\n"
                + "    check(); System.out.println(\"done\");\n"
                + "  }\n"
                + "  static void step() {}\n"
                + "  static void check() {}\n"
                + "}\n");
        // s goes 1, 3, 5, 7; at 7, i would be 3 and lies outside 0..2, so s stays 7
        File rewritten = rewrite(jar, policy("<state name=\"s\" start=\"1\"/>\n"
                + "<edge name=\"check\"><call class=\"Main\" name=\"check\"/><nodes state=\"s\" from=\"7\" to=\"#\"/></edge>\n"
                + "<forall var=\"i\" from=\"0\" to=\"2\"><edge name=\"step\"><call class=\"Main\" name=\"step\"/>"
                + "<nodes state=\"s\" from=\"2*i+1\" to=\"2*i+3\"/></edge></forall>\n"));
        // With two steps s ends at 5 and check's from 7 does not hold, so the run exits 0. Three
        // steps reach 7 and check stops the program. With four steps the last step leaves s at 7,
        // so check still stops it.
        assertEquals(0, run(rewritten, "2").exit);
        assertTrue(run(rewritten, "3").violated());
        assertTrue(run(rewritten, "4").violated());
    }

    @Test
    public void executionGetAndSetJoinPoints() throws Exception {
        File jar = buildJar(newFolder(), "public class Main {\n"
                + "  static int x;\n"
                + "  public static void main(String[] args) {\n"
                + "    if (args[0].equals(\"set\")) x = Integer.parseInt(args[1]);\n"
                + "    else if (args[0].equals(\"get\")) System.out.println(x);\n"
                + "    else run(Integer.parseInt(args[1]));\n"
                + "    System.out.println(\"done\");\n"
                + "  }\n"
                + "  static void run(int n) { System.out.println(\"run\"); }\n"
                + "}\n");
        // The set edge's argval is checked against the value being written. The get edge fires on
        // any read. The execution edge tests run's first argument.
        File rewritten = rewrite(jar, policy(STATE
                + badEdge("set", "<and><set class=\"Main\" name=\"x\"/><argval num=\"1\"><intgt n=\"5\"/></argval></and>")
                + badEdge("get", "<get class=\"Main\" name=\"x\"/>")
                + badEdge("run", "<and><execution class=\"Main\" name=\"run\"/><argval num=\"1\"><inteq n=\"5\"/></argval></and>")));
        assertEquals("done\n", run(rewritten, "set", "3").output);
        assertTrue(run(rewritten, "set", "7").violated());
        assertTrue(run(rewritten, "get").violated());
        // With 4 the execution edge does not fire, so run's body prints before done.
        assertEquals("run\ndone\n", run(rewritten, "run", "4").output);
        Run result = run(rewritten, "run", "5");
        assertTrue(result.violated());
        // With 5 the program stops before run's body prints, so the check sits at the start of the
        // method and not after it.
        assertFalse(result.output.contains("run\n"));
    }
}
