// Stand-in for the platform: gzip-compressed text kept as Base64.
package kd.bos.service.metadata.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

public class GzipUtils {

    public static String uncompress(String base64, String charset) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return new String(in.readAllBytes(), charset);
        }
    }
}
