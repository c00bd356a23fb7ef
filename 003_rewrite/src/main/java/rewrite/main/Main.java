/*
 * Command-line entry: with no arguments it starts MainForm, with a jar path and a policy path it
 * rewrites the jar under that policy, and any other argument count prints usage.
 */
package rewrite.main;

import java.io.File;

import org.xml.sax.SAXException;

import rewrite.rewriter.JarRewriter;

import spox.policy.Policy;

public class Main {

    public Main() {
    }

    public static void main(String[] args) {
    	if (args.length == 0) {
    		MainForm.main(new String[] {});
    	}
    	else if (args.length == 2) {
    		rewriteApp(args[0], args[1]);
    	}
    	else {
    		System.out.println("Usage: Rewrite jar-filename policy-filename");
    	}
    }
    
    public static void rewriteApp(String jarFile, String policyFile) {
    	try {
	        Policy policy = new Policy();
	        policy.openPolicyFile(policyFile);

	    	String outFilename = jarFile;
	    	// Only a dot in the file's own name is stripped, so lib/app.jar becomes
	    	// lib/app_update.jar, while dir.v/app keeps its path and becomes dir.v/app_update.jar.
	    	if (new File(outFilename).getName().lastIndexOf(".") != -1) {
	    		outFilename = outFilename.substring(0, outFilename.lastIndexOf("."));
	    	}
	    	outFilename += "_update.jar";
	
	    	long timeOld = System.currentTimeMillis();

	    	JarRewriter jarRewriter = new JarRewriter(jarFile, policy, outFilename);
	    	jarRewriter.rewriteJar();
	
	    	System.out.println((System.currentTimeMillis() - timeOld) + " ms");
    	}
    	catch (SAXException e) {
    		// SAX parse failures get a label before their trace; any other failure only prints its
    		// stack trace.
    		System.out.println("XML Parse Error:");
    		e.printStackTrace();
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
