package de.alvivik.jinto.core.model;

import de.alvivik.jinto.core.Util;
import de.alvivik.jinto.core.io.CharsetInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;

/**
 * One properties file of a resource bundle together with its locale (null for the base file).
 */
public class ResourceFile {

    private IStorage fFileStorage;
    private Locale fLocaleInfos;

    public ResourceFile(IStorage fileStorage, Locale localeInfos) {
        this.fFileStorage = fileStorage;
        this.fLocaleInfos = localeInfos;
    }

    public IStorage getFileStorage() {
        return this.fFileStorage;
    }

    public Locale getLocaleInfos() {
        return this.fLocaleInfos;
    }

    /**
     * The column key of this file in every ResourceRow: the English display name of the locale,
     * "-" for the base file.
     */
    public String getResourceKey() {
        return Util.getDisplayNameForLocale(this.fLocaleInfos);
    }

    /**
     * Reads the file with its charset. Keys and values come back unescaped, as Properties holds
     * them.
     */
    public Properties loadProperties() throws IOException, CoreException {
        String charset = null;
        if (this.fFileStorage instanceof IEncodedStorage) {
            charset = ((IEncodedStorage) this.fFileStorage).getCharset();
        }
        Properties properties = new ResourceProperties();
        InputStream in = this.fFileStorage.getContents();
        try {
            properties.load(new CharsetInputStream(in, charset != null ? charset : "ISO-8859-1")); //$NON-NLS-1$
        } finally {
            in.close();
        }
        return properties;
    }
}
