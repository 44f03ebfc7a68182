// Stand-in for IAIK-JCE's Base64OutputStream: what is written comes out Base64-encoded, in lines of
// 76 characters, when the stream is flushed.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class Base64OutputStream extends FilterOutputStream {

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public Base64OutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) {
        pending.write(b);
    }

    @Override
    public void flush() throws IOException {
        out.write(Base64.getMimeEncoder().encode(pending.toByteArray()));
        pending.reset();
        out.flush();
    }
}
