package rewrite.rewriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.bcel.Constants;
import org.apache.bcel.Repository;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.util.ClassPath;
import org.apache.bcel.util.SyntheticRepository;

import rewrite.util.UniqueNameGen;

import spox.policy.Policy;
import spox.policy.PolicyComponent;
import spox.policy.PolicyTypeCheck;

/**
 * Rewriter class that takes in a jar
 * file and produces a returned rewritten file.
 * Constructor takes in a <code>String</code>
 * jar filename, and creates a <code>JarFile</code>.
 */
public class JarRewriter {

    public static final String FILE_SEPARATOR = System.getProperty("file.separator");
    public static final String PATH_SEPARATOR = System.getProperty("path.separator");
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private File file;
    private JarFile jarfile;
    private String outFilename;
    private Policy policy;
    /**
     * Parsed classes keyed by dotted class name. Entries are filled from the jar, replaced with
     * their rewritten versions, then written out. A second class file with the same name
     * overwrites the first.
     */
    private HashMap<String,ClassGen> classMap = new HashMap<String,ClassGen>();

    /**
     * @param jarFilename the input jar file name or path
     * @param policy the Policy object to enforce
     * @param outFilename the file name of the rewritten jar
     * @throws Exception thrown if the input jar file cannot be opened
     */
    public JarRewriter(String jarFilename, Policy policy, String outFilename) throws Exception {
        this.file = new File(jarFilename);
        // The jar is opened here and closed by rewriteJar on both its normal and its exception
        // path. After one call to rewriteJar the instance cannot read the jar again.
        this.jarfile = new JarFile(this.file);
        this.outFilename = outFilename;
        this.policy = policy;
    }

    /**
     * This method calls all of the various classes needed to rewrite the program.
     * It first builds 1 class 'security.policy.Policy' with static methods,
     * fields, and an class initializer. Then it rewrites every class in the original
     * program based on the Policy class and the Policy object specified.
     * Throws an exception if the rewriting of the Policy class cannot be entirely
     * enforced.
     */
    public void rewriteJar() throws Exception {

        JarOutputStream outjar = null;
        // name of new injected class.
        String policyClassName = "";

        // Any failure closes the input jar, closes and deletes a partly written output jar and
        // rethrows the same exception.
        try {

            // clears the cache in the Repository.
            Repository.clearCache();
            // gets the class-path attribute from manifest
            String manifestClassPath = (jarfile.getManifest() == null) ? null : jarfile.getManifest().getMainAttributes().getValue("Class-Path");
            // if no class path attribute is present, use an empty class path
            if (manifestClassPath == null) manifestClassPath = "";
            else
                // normalize the attribute by replacing / with system file separator
                // and putting the jar's folder before each entry
                manifestClassPath = (file.getAbsoluteFile().getParent() + FILE_SEPARATOR + manifestClassPath.trim()).replace(".jar ",(".jar" + PATH_SEPARATOR + file.getAbsoluteFile().getParent() + FILE_SEPARATOR)).replace("/", FILE_SEPARATOR);
            // add jarfile and class paths to repository
            Repository.setRepository(SyntheticRepository.getInstance(new ClassPath(jarfile.getName() + PATH_SEPARATOR + manifestClassPath)));
            System.out.println("Class path:\n" + Repository.getRepository().getClassPath().toString());
            // check completeness of policy tree
            PolicyTypeCheck.checkPolicy(policy);

            // The output file is created only after the class path has been set and the policy
            // check has run.
            FileOutputStream dest = new FileOutputStream(outFilename);
            outjar = new JarOutputStream(new BufferedOutputStream(dest));

            // The injected class is kept out of classMap. It is rewritten and written separately,
            // after all program classes.
            ClassGen policyCgen = new ClassGen("security.policy.Policy", "java.lang.Object", null, Constants.ACC_PUBLIC, null);
            policyClassName = policyCgen.getClassName();

            // Copy all non-class files and collect the classes for rewriting
            Manifest manifest = (this.jarfile.getManifest() == null) ? new Manifest() : this.jarfile.getManifest();
            // set the Security-Policy tag in manifest
            manifest.getMainAttributes().putValue(UniqueNameGen.findUniqueManifestAttributeName(manifest,"Security-Policy"), policyClassName);
            // Class files are only collected here and written later, after rewriting. Every other
            // entry is copied now, with the manifest replaced by the updated one.
            Enumeration<JarEntry> entries = jarfile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                System.out.println("Extracting file: " + entry.getName());
                InputStream is = jarfile.getInputStream(entry);
                if (entry.getName().endsWith(".class")) {
                    JavaClass jclass = (new ClassParser(is, entry.getName())).parse();
                    ClassGen cgen = new ClassGen(jclass);
                    classMap.put(cgen.getClassName(), cgen);
                }
                else {
                    // The original manifest bytes are dropped. The copy carrying the
                    // Security-Policy attribute is written under a fresh entry.
                    if (entry.getName().equals(JarFile.MANIFEST_NAME)) {
                        System.out.println("Writing " + entry.getName() + "...");
                        outjar.putNextEntry(new JarEntry(entry.getName()));
                        manifest.write(outjar);
                        System.out.println("Manifest updated");
                        outjar.closeEntry();
                    }
                    else {
                        System.out.println("Writing " + entry.getName() + "...");
                        // The entry is compressed anew, so its recorded compressed size no longer holds.
                        entry.setCompressedSize(-1);
                        outjar.putNextEntry(entry);
                        // Copies one byte at a time until read returns -1 at the end of the entry.
                        for (int b = is.read(); b != -1; b = is.read()) {
                            outjar.write(b);
                        }
                        outjar.closeEntry();
                    }
                }
                is.close();
            }
			
			// Must run before PolicyClass is built, since that asks StateHolder which object
			// classes are stateful.
			insertInstanceStates();
			
            // set up a new class for the injected policy
            PolicyClass policyClass = new PolicyClass(policyCgen, policy);
            // rewrite the new class to meet specification
            ClassRewriter classRewriter = new ClassRewriter(policyClass, policyCgen, policy, this.classMap);
            // A true result means the policy cannot be enforced. For the injected class that
            // aborts the whole rewrite.
            if (classRewriter.rewriteClass()) // if cannot enforce policy on this class.
                throw new UnenforceableException("Cannot enforce policy on injected Policy class.");
            // rewrite every class in the jarfile
            for (Iterator<ClassGen> iterator = this.classMap.values().iterator(); iterator.hasNext();) {
                ClassGen cgen = iterator.next();
                System.out.println("Rewriting " + cgen.getClassName());
                classRewriter = new ClassRewriter(policyClass, cgen, policy, this.classMap);
                classRewriter.rewriteClass();
                cgen = classRewriter.getCgen();
                this.classMap.put(cgen.getClassName(), cgen);
            }
            // before output, finalize any stateful classes.
            StateHolder.finalizeStatefuls();

            // write all classes to jarfile
            for (Iterator<ClassGen> iterator = this.classMap.values().iterator(); iterator.hasNext();) {
                ClassGen cgen = iterator.next();
                System.out.println("Writing " + cgen.getClassName().replace('.','/') + ".class" + "...");
                // The entry name comes from the class name, e.g. "a.b.C" becomes "a/b/C.class".
                // putNextEntry closes the previous entry.
                outjar.putNextEntry(new JarEntry(cgen.getClassName().replace('.','/') + ".class"));
                cgen.getJavaClass().dump(outjar);
            }

            // write policy file to jarfile
            System.out.println("Writing " + policyCgen.getClassName().replace('.','/') + ".class" + "...");
            outjar.putNextEntry(new JarEntry(policyCgen.getClassName().replace('.','/') + ".class"));
            policyCgen.getJavaClass().dump(outjar);
            System.out.println("New class " + policyClassName + " inserted.");

            // Closing writes the zip central directory. Without it the output jar cannot be read.
            outjar.close();
            jarfile.close();
            System.out.println("Finished writing to " + outFilename + ".");
        } catch (Exception ex) {
            jarfile.close();
            if (outjar != null) {
                outjar.close();
                new File(outFilename).delete();
            }
            throw ex;
        }
    }

	/* inserts the instance states into the StateHolder class, injecting new
	*  methods and fields as well. Must be called before rewriting all of
	*  the ClassGens
	*/
	public void insertInstanceStates() throws UnenforceableException, ClassNotFoundException {
		// initialize static fields
        StateHolder.initialize();
		StateHolder.setPolicy(policy);
		StateHolder.setClassMap(this.classMap);
		
        // A state with an empty objName is a static state and lives in the injected class. Only
        // states naming an object are handed to StateHolder.
        ArrayList<PolicyComponent.State> state = policy.getData().state;

        for (int i = 0; i < state.size(); i++) {
            // inject only instance states
			if (!state.get(i).objName.isEmpty()) {
				StateHolder.injectState(state.get(i).objName, state.get(i));
			}
        }
	}
}
