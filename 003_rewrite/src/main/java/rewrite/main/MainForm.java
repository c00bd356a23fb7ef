package rewrite.main;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The window of the rewriter: a jar and a policy file are chosen, and Rewrite runs the same rewrite
 * as the command line. What the rewrite prints is shown in the window.
 */
public class MainForm extends JFrame {

    JTextField jarField = new JTextField(40);
    JTextField policyField = new JTextField(40);
    JButton rewriteButton = new JButton("Rewrite");
    JTextArea outputArea = new JTextArea(20, 60);

    public MainForm() {
        super("Rewrite");
        JPanel fields = new JPanel(new GridLayout(2, 1));
        fields.add(createFileRow("Jar file:", jarField));
        fields.add(createFileRow("Policy file:", policyField));
        outputArea.setEditable(false);
        rewriteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                rewrite();
            }
        });
        getContentPane().add(fields, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(outputArea), BorderLayout.CENTER);
        getContentPane().add(rewriteButton, BorderLayout.SOUTH);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        pack();
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new MainForm().setVisible(true);
            }
        });
    }

    // a label, the field and a Browse button whose file chooser fills the field.
    private JPanel createFileRow(String label, final JTextField field) {
        JPanel row = new JPanel(new BorderLayout());
        row.add(new JLabel(label), BorderLayout.WEST);
        row.add(field, BorderLayout.CENTER);
        JButton browseButton = new JButton("Browse...");
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser(field.getText());
                if (chooser.showOpenDialog(MainForm.this) == JFileChooser.APPROVE_OPTION) {
                    field.setText(chooser.getSelectedFile().getPath());
                }
            }
        });
        row.add(browseButton, BorderLayout.EAST);
        return row;
    }

    // runs the rewrite with what it prints, errors too, going to the output area.
    private void rewrite() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream out = System.out;
        PrintStream err = System.err;
        PrintStream capture = new PrintStream(output, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            Main.rewriteApp(jarField.getText(), policyField.getText());
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        outputArea.setText(output.toString());
    }
}
