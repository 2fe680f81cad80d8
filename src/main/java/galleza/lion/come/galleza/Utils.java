/*
 * Reads an input stream to its end in 1024-byte chunks, closes it even if a read fails, and
 * decodes the bytes with the platform default charset.
 */
package galleza.lion.come.galleza;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
    public static String getStringFromStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte arr[] = new byte[1024];
        int len = 0;
        try {
            while ((len=in.read(arr)) !=-1) {
                out.write(arr,0,len);
            }
        } finally {
            in.close();
        }
        return new String(out.toByteArray());
    }
}
