package rewrite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import rewrite.main.Main;

/**
 * Builds small programs into jars, rewrites them through Main as a user does, and runs the
 * rewritten jars in their own JVM.
 */
public class RewriteSupport {

    /** The output and exit status of a finished program. */
    public static class Run {
        public final String output;
        public final int exit;

        Run(String output, int exit) {
            this.output = output;
            this.exit = exit;
        }

        public boolean violated() {
            return exit == 255 && output.contains("violated the security policy.");
        }
    }

    public static File newFolder() throws IOException {
        return Files.createTempDirectory("rewrite").toFile();
    }

    /**
     * Compiles source, a Main class in the default package with any other classes beside it, for
     * Java 8 into dir/app.jar with Main-Class Main.
     */
    public static File buildJar(File dir, String source) throws IOException {
        File src = new File(dir, "src");
        File classes = new File(dir, "classes");
        src.mkdirs();
        classes.mkdirs();
        File file = new File(src, "Main.java");
        Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
        int result = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "--release", "8", "-g", "-d", classes.getPath(), file.getPath());
        if (result != 0) throw new IllegalStateException("compilation failed");

        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Main");
        return writeJar(new File(dir, "app.jar"), manifest, classes.listFiles());
    }

    /** Writes the class files into jar, with the manifest unless it is null. */
    public static File writeJar(File jar, Manifest manifest, File... classFiles) throws IOException {
        FileOutputStream file = new FileOutputStream(jar);
        JarOutputStream out = (manifest == null) ? new JarOutputStream(file) : new JarOutputStream(file, manifest);
        for (File classFile : classFiles) {
            out.putNextEntry(new JarEntry(classFile.getName()));
            out.write(Files.readAllBytes(classFile.toPath()));
            out.closeEntry();
        }
        out.close();
        return jar;
    }

    /** Writes the policy beside the jar. */
    public static File writePolicy(File jar, String policyXml) throws IOException {
        File policy = new File(jar.getParentFile(), "policy.xml");
        Files.write(policy.toPath(), policyXml.getBytes(StandardCharsets.UTF_8));
        return policy;
    }

    /** Runs the rewriter's command line and gives what it printed, errors included. */
    public static String rewrite(String... args) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream out = System.out;
        PrintStream err = System.err;
        PrintStream capture = new PrintStream(output, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            Main.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return output.toString();
    }

    /** Rewrites jar under policyXml and gives the rewritten jar. */
    public static File rewrite(File jar, String policyXml) throws IOException {
        String output = rewrite(jar.getPath(), writePolicy(jar, policyXml).getPath());
        if (!output.contains("Finished writing to")) throw new IllegalStateException(output);
        return new File(jar.getPath().replace(".jar", "_update.jar"));
    }

    /** A policy of the given states and edges. */
    public static String policy(String body) {
        return "<?xml version=\"1.0\"?>\n<policy>\n" + body + "\n</policy>\n";
    }

    /** An edge that moves the static state s from 0 to the bad state where pointcut holds. */
    public static String badEdge(String name, String pointcut) {
        return "<edge name=\"" + name + "\">" + pointcut + "<nodes state=\"s\" from=\"0\" to=\"#\"/></edge>\n";
    }

    /** Runs the jar in its own JVM, in the jar's folder. */
    public static Run run(File jar, String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 3];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-jar";
        command[2] = jar.getPath();
        System.arraycopy(args, 0, command, 3, args.length);
        Process process = new ProcessBuilder(command).directory(jar.getParentFile()).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            output.write(buffer, 0, n);
        }
        return new Run(output.toString(), process.waitFor());
    }

    /** The sample jar of a module beside 003_rewrite, copied into a fresh folder. */
    public static File sampleJar(String module, String jarName) throws IOException {
        File copy = new File(newFolder(), jarName);
        Files.copy(new File("../" + module + "/target/" + jarName).toPath(), copy.toPath());
        return copy;
    }

    /** A sample's policy file. */
    public static String samplePolicy(String module) throws IOException {
        return new String(Files.readAllBytes(new File("../" + module + "/policy.xml").toPath()), StandardCharsets.UTF_8);
    }
}
