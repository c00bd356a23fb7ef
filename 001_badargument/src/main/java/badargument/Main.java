/*
 * Starts the program, which builds a File for a fixed Windows path.
 */
package badargument;

import java.io.File;

public class Main {
    public static void main(String[] args) {
        openBadFile();
    }

    public static void openBadFile() {
        // Constructing a File neither opens nor checks the path.
        File file = new File("C:\\Windows\\file.txt");
    }
}
