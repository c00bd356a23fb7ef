/*
 * Runs the rewriter's command line through RewriteSupport.rewrite, which captures everything Main
 * prints, and checks its progress messages, the rewritten jar written beside the input and the
 * errors that stop a rewrite. Two tests also run jars in their own JVM. One runs a rewritten jar
 * to see the policy enforced, and one runs the samples unrewritten to fix what they do with no
 * policy at all.
 */
package rewrite.main;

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
import static rewrite.RewriteSupport.writeJar;
import static rewrite.RewriteSupport.writePolicy;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.junit.Test;

import rewrite.RewriteSupport.Run;

/**
 * The rewriter's command line: jobs 1, 2, 11 and 12.
 */
public class MainTest {

    @Test
    public void rewritesAJarBesideIt() throws Exception {
        // sampleJar copies the jar into a fresh temp folder, so policy.xml and
        // badargument_update.jar are written there and not into the sample module.
        File jar = sampleJar("001_badargument", "badargument.jar");
        String output = rewrite(jar.getPath(), writePolicy(jar, samplePolicy("001_badargument")).getPath());

        assertTrue(output, output.startsWith("Class path:\n" + jar.getPath()));
        assertTrue(output, output.contains("Extracting file: badargument/Main.class\n"));
        assertTrue(output, output.contains("New class security.policy.Policy inserted.\n"));
        // (?s) lets .* span the earlier lines. The output must end with the finish line and then a
        // line holding only the elapsed milliseconds.
        assertTrue(output, output.matches("(?s).*Finished writing to " + jar.getParent() + "/badargument_update.jar.\n\\d+ ms\n"));

        JarFile in = new JarFile(jar);
        JarFile out = new JarFile(new File(jar.getParentFile(), "badargument_update.jar"));
        HashSet<String> entries = new HashSet<String>();
        for (Object entry : Collections.list(out.entries())) entries.add(entry.toString());
        // Every entry of the input jar must also be in the output. The output may hold more, such
        // as the inserted Policy class checked next.
        for (Object entry : Collections.list(in.entries())) assertTrue(entry.toString(), entries.contains(entry.toString()));
        assertTrue(entries.contains("security/policy/Policy.class"));
        // The rewritten manifest names the inserted class under Security-Policy and keeps the
        // sample's own Main-Class.
        assertEquals("security.policy.Policy", out.getManifest().getMainAttributes().getValue("Security-Policy"));
        assertEquals("badargument.Main", out.getManifest().getMainAttributes().getValue("Main-Class"));
        in.close();
        out.close();
    }

    @Test
    public void aDependencyInTheManifestIsFoundBesideTheJarAndNoManifestIsNeeded() throws Exception {
        // lib.jar holds Lib and its superclass Base; app.jar holds Main alone and names lib.jar
        File lib = buildJar(newFolder(), "public class Main {\n"
                + "  public static void main(String[] args) { new Lib().run(); System.out.println(\"done\"); }\n"
                + "}\n"
                + "class Lib extends Base {}\n"
                + "class Base { public void run() {} }\n");
        // app.jar sits in a folder apart from the classes of lib.jar, so Lib and Base can only be
        // reached through the manifest's Class-Path, which names lib.jar beside app.jar.
        File dir = newFolder();
        Files.copy(lib.toPath(), new File(dir, "lib.jar").toPath());
        File main = new File(lib.getParentFile(), "classes/Main.class");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Main");
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, "lib.jar");
        // The edge names Base.run, but main calls run on a Lib. A violation therefore shows that
        // the call was matched through Lib's superclass, which lives only in lib.jar.
        String policy = policy("<state name=\"s\" start=\"0\"/>" + badEdge("run", "<call class=\"Base\" name=\"run\"/>"));
        assertTrue(run(rewrite(writeJar(new File(dir, "app.jar"), manifest, main), policy)).violated());

        // plain.jar is written with no manifest at all. rewrite(File, String) throws unless the
        // finish line is printed, and the Policy class must still be inserted.
        JarFile out = new JarFile(rewrite(writeJar(new File(dir, "plain.jar"), null, main), policy));
        assertTrue(out.getEntry("security/policy/Policy.class") != null);
        out.close();
    }

    @Test
    public void anyOtherArgumentCountPrintsTheUsage() {
        // One argument or three give only the usage line. assertEquals compares the whole captured
        // output, so nothing else may be printed.
        assertEquals("Usage: Rewrite jar-filename policy-filename\n", rewrite("app.jar"));
        assertEquals("Usage: Rewrite jar-filename policy-filename\n", rewrite("app.jar", "policy.xml", "more"));
    }

    // rewrites a program with one static call under the policy and gives what it printed.
    private static String rewriteFailing(String policyXml) throws Exception {
        File jar = buildJar(newFolder(), "public class Main {\n"
                + "  public static void main(String[] args) { f(); }\n"
                + "  static void f() {}\n"
                + "}\n");
        String output = rewrite(jar.getPath(), writePolicy(jar, policyXml).getPath());
        // Every bad policy below must stop before a jar is written, so the finish line must be
        // absent.
        assertFalse(output, output.contains("Finished writing"));
        return output;
    }

    @Test
    public void errorsAreReportedAndStopTheRewrite() throws Exception {
        String state = "<state name=\"s\" start=\"0\"/>";
        // The state tag is never closed, so the XML itself fails to parse.
        assertTrue(rewriteFailing("<policy><state name=\"s\"</policy>").contains("XML Parse Error:"));
        // No state is declared, so the nodes element names a state that cannot be found.
        assertTrue(rewriteFailing(policy(badEdge("f", "<call class=\"Main\" name=\"f\"/>")))
                .contains("Edge 'f' names the undeclared state 's'."));
        assertTrue(rewriteFailing(policy(state + "<edge name=\"f\"><nodes state=\"s\" from=\"0\" to=\"1\"/></edge>"))
                .contains("Edge 'f' has no pointcut."));
        // An instance state is asked for on a final library class, and the rewrite must refuse it.
        assertTrue(rewriteFailing(policy("<state name=\"s\" obj=\"java.lang.String\" start=\"0\"/>"))
                .contains("Cannot create instance states for final class java.lang.String."));
        assertTrue(rewriteFailing(policy(state + badEdge("f", "<call class=\"java.lang.Integer\" name=\"intValue\"/>")))
                .contains("Cannot enforce policy on injected Policy class."));
        // Two nested foralls bind i and j over 0..2. FROM is replaced by the from expression under
        // test.
        String forall = "<forall var=\"i\" from=\"0\" to=\"2\"><forall var=\"j\" from=\"0\" to=\"2\">"
                + "<edge name=\"f\"><call class=\"Main\" name=\"f\"/><nodes state=\"s\" from=\"FROM\" to=\"1\"/></edge>"
                + "</forall></forall>";
        // The expression 3*2 uses neither variable and i+j uses both, and each must be refused
        // with its own message.
        assertTrue(rewriteFailing(policy(state + forall.replace("FROM", "3*2")))
                .contains("Nodes 'from' expression contains no iteration variable."));
        assertTrue(rewriteFailing(policy(state + forall.replace("FROM", "i+j")))
                .contains("Nodes 'from' expression contains more than one iteration variable."));
    }

    @Test
    public void theSampleProgramsRunAsWritten() throws Exception {
        // The unrewritten badargument sample exits 0 and prints nothing. The instance sample exits
        // 1 with a stream-closed IOException thrown in its main, and leaves data_0 one byte long
        // and data_1 created.
        Run result = run(sampleJar("001_badargument", "badargument.jar"));
        assertEquals(0, result.exit);
        assertEquals("", result.output);

        File jar = sampleJar("002_instance", "instance.jar");
        result = run(jar);
        assertEquals(1, result.exit);
        assertTrue(result.output, result.output.contains("java.io.IOException: Stream Closed"));
        assertTrue(result.output, result.output.contains("at instance.Main.main"));
        assertEquals(1, new File(jar.getParentFile(), "data_0").length());
        assertTrue(new File(jar.getParentFile(), "data_1").exists());
    }
}
