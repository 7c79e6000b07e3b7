package nochump.util.zip;

/**
 * Stand-in (stubs/) for the nochump.util.zip entry of an encrypted zip: only the name that
 * LoggerReader gives it. EncryptZipOutput hands the entry on to zip4j.
 */
public class EncryptZipEntry {

    private final String name;

    public EncryptZipEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
