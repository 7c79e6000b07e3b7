package nochump.util.zip;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in (stubs/) for nochump.util.zip's password zip writer, which no registry serves. It hands
 * the work on to zip4j: each entry is deflated and encrypted with standard zip encryption, so
 * `unzip -P password` opens the result. close() closes the underlying stream.
 */
public class EncryptZipOutput extends OutputStream {

    private final ZipOutputStream zipOut;

    public EncryptZipOutput(OutputStream out, String password) throws IOException {
        zipOut = new ZipOutputStream(out, password.toCharArray());
    }

    public void putNextEntry(EncryptZipEntry entry) throws IOException {
        ZipParameters parameters = new ZipParameters();
        parameters.setFileNameInZip(entry.getName());
        parameters.setCompressionMethod(CompressionMethod.DEFLATE);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        zipOut.putNextEntry(parameters);
    }

    public void closeEntry() throws IOException {
        zipOut.closeEntry();
    }

    @Override
    public void write(int b) throws IOException {
        zipOut.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        zipOut.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        zipOut.close();
    }
}
