/*
 * Creates or empties the files data_0 and data_1 in the working directory, then writes one byte to
 * data_0 and closes both streams.
 */
package instance;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Main {

    public static void main(String[] args) throws FileNotFoundException, IOException {
        FileOutputStream fos0 = new FileOutputStream("data_0");
        FileOutputStream fos1 = new FileOutputStream("data_1");
        fos1.close();
        // Only the low eight bits of the int argument are written, so data_0 ends up one byte
        // long.
        fos0.write(1);
        fos0.close();
        fos1.write(1);
    }
    
}
