/*
 * Fills the rewriter's window with a copied sample jar and its policy on the Swing event thread,
 * clicks the rewrite button, and checks that the text area reports the finished jar and that the
 * jar exists. A second click, with the jar field cleared, checks that the failure shows up in the
 * same text area.
 */
package rewrite.main;

import static org.junit.Assert.assertTrue;
import static rewrite.RewriteSupport.sampleJar;
import static rewrite.RewriteSupport.samplePolicy;
import static rewrite.RewriteSupport.writePolicy;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The window: job 3. It needs a display; the README runs the tests under xvfb-run.
 */
public class MainFormTest {

    @Test
    public void rewriteButtonRewritesAndShowsTheOutcome() throws Exception {
        final File jar = sampleJar("001_badargument", "badargument.jar");
        final File policy = writePolicy(jar, samplePolicy("001_badargument"));
        final MainForm[] form = new MainForm[1];
        // invokeAndWait runs the block on the event thread and returns only when it is done, so
        // the reads of outputArea below see what the click left behind. The one-element array lets
        // the inner class hand the form back out.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                form[0] = new MainForm();
                form[0].setVisible(true);
                form[0].jarField.setText(jar.getPath());
                form[0].policyField.setText(policy.getPath());
                form[0].rewriteButton.doClick();
            }
        });
        String shown = form[0].outputArea.getText();
        // The expected path is joined with a slash, so this check holds only where the file
        // separator is "/".
        assertTrue(shown, shown.contains("Finished writing to " + jar.getParent() + "/badargument_update.jar."));
        assertTrue(new File(jar.getParentFile(), "badargument_update.jar").exists());

        // an empty field shows the error that the rewrite reports
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                form[0].jarField.setText("");
                form[0].rewriteButton.doClick();
                // The form is disposed in the same block. Its outputArea stays readable afterwards
                // for the last assertion.
                form[0].dispose();
            }
        });
        shown = form[0].outputArea.getText();
        assertTrue(shown, shown.contains("java.io.FileNotFoundException"));
    }
}
