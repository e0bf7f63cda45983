package de.alvivik.jinto.core.model;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;

/**
 * Manager that provides access to ResourceBundleModel objects.
 */
public class ResourceBundleManager {


    /**
     * Every model created here, shared by all callers. A file already held by one of them reuses
     * that model instead of creating a new one.
     */
    private static final List<ResourceBundleModel> MODELS = new LinkedList<ResourceBundleModel>();


    public static ResourceBundleModel createForFile(IStorage file, boolean load) throws IOException, CoreException {
        ResourceBundleModel model = null;

        // Anything that is not a .properties file yields null.
        if (hasValidExtension(file)) {

            model = findModelContaining(file);
            boolean created = model == null;

            if (created) {
                model = new ResourceBundleModel(getLeadingFilename(file), file, load);
            }
            IFile resource = file.getAdapter(IFile.class);
            if (resource != null) {

                /*
                 * Analyze all member files of the parent folder
                 * Add all files that belong to the same bundle to the resource-model
                 */
                IResource[] files = resource.getParent().members();
                // The parent's members include the given file itself, so it goes through the
                // same match check. A model found here takes in the files added since it was made.
                for (int i = 0; i < files.length; i++) {

                    if (files[i].getType() == IResource.FILE && !model.contains((IFile) files[i])) {

                        ResourceFile resFile = checkAndGetMatchingFile(model.getName(), (IFile) files[i]);
                        if (resFile != null) {
                            model.addResourceFile(resFile);
                        }

                    }

                }

            } else if (created) {

                // Outside the workspace, only the given storage is tested for membership.
                ResourceFile resFile = checkAndGetMatchingFile(model.getName(), file);
                if (resFile != null) {
                    model.addResourceFile(resFile);
                }

            }
            if (created) {
                MODELS.add(model);
            } else if (load) {
                model.load();
            }
        }

        return model;
    }

    /**
     * Generate for a given IStorage Object a ResurceFile Object.
     * If the IStorage Object join not to the resourcemodel null is returned.
     */
    public static ResourceFile checkAndGetMatchingFile(String leadingName, IStorage storage) {

        // Worked example with leadingName "Messages" and "Messages_de_AT.properties". The first
        // getNextID call returns "de", ending at the '_' at index 11. The second returns "AT" with
        // -1 because it ends at the dot, giving Locale de_AT.
        if (storage != null && storage.getFullPath() != null) {
            if (hasValidExtension(storage) && storage.getName().startsWith(leadingName)) {
    
                String filename = storage.getName();
    
                String tmp = null;
    
                String countrycode = null;
                String localecode = null;
                String language = null;
    
                /*
                 * If there is no further string after the leading Filename and the file joins to the selected projectrecouces
                 * the contained resources will get added to the resource Model
                 * ie.: ApplicationResources.properties is already a Member of the resModel ApplicationResources
                 *      Test.properties does not join to the resModel ApplicationResources and is not added
                 */
                Object retObj[] = getNextID(filename, leadingName.length());
    
                language = (String)retObj[0];
    
                // Null means no '_' follows the base name. In that case only the exact
                // "Messages.properties" form is accepted, and it gets a null locale.
                if (language != null) {
    
                    // The language must be a non-empty code from Locale.getISOLanguages in exact
                    // case; otherwise the file is not part of the bundle.
                    if (language.length() > 0 && Arrays.binarySearch(Locale.getISOLanguages(), language) >= 0) {
    
                        int start = ((Integer)retObj[1]).intValue();
    
                        if (start != -1) {
    
                            retObj = getNextID(filename, start);
    
                            countrycode = (String)retObj[0];
    
                            if (countrycode == null) countrycode = "";
    
                            // An empty country is allowed, as in "Messages_de__WIN.properties". A
                            // non-empty one must be an exact ISO country code.
                            if (countrycode.length() > 0 && Arrays.binarySearch(Locale.getISOCountries(), countrycode) < 0) {
                                return null;
                            }
    
                            start = ((Integer)retObj[1]).intValue();
    
                            if (start != -1) {
    
                                retObj = getNextID(filename, start);
    
                                tmp = (String)retObj[0];
    
                                // Any further '_' segment after the variant rejects the file.
                                if (tmp != null && ((Integer)retObj[1]).intValue() != -1)
                                    return null;
    
                            }

                            localecode = tmp;

                            if (localecode == null) localecode = "";

                            if (localecode.length() > 0 && language.length() == 0 && countrycode.length() == 0) {
                                return null;
                            }
                        }
                    } else {
                        return null;
                    }

                } else if (filename.substring(leadingName.length()).equals(".properties") == false) {
                    return null;
                }
    
                Locale locale = null;
                if (language != null) {
                    locale = new Locale(language, (countrycode == null ? "" : countrycode), (localecode == null ? "" : localecode));
                }
    
                return new ResourceFile(storage, locale);
            }
        }

        return null;
    }

    /**
     * Generate the leading part of a resource-model name by a given IStorage Object
     */
    public static String getLeadingFilename(IStorage file) {
        String filename = file.getName();
        filename = filename.substring(0, filename.lastIndexOf("."));

        // Trailing locale parts are dropped, and each of these keeps one part. "Messages_de_AT"
        // ends in a country, "Messages_de" ends in a language, and "Messages_de_AT_WIN" has a
        // country second to last.
        String[] array = filename.split("_");

        StringBuffer buffer = new StringBuffer();

        int max = array.length;

        if (max >= 2) {
            if (Arrays.binarySearch(Locale.getISOCountries(), array[array.length - 1]) >= 0) {
                max = array.length - 2;
            } else if (Arrays.binarySearch(Locale.getISOLanguages(), array[array.length - 1]) >= 0) {
                max = array.length - 1;
            } else if (Arrays.binarySearch(Locale.getISOCountries(), array[array.length - 2]) >= 0) {
                max = array.length - 3;
            }
        }


        for (int i = 0; i < max; i++) {
            buffer.append(array[i]);

            if (i < max - 1) {
                buffer.append("_");
            }
        }

        return buffer.toString();
    }


    /**
     * Helper method, for finding the potential next part in a filename, that can be a country-code or a Locale-Code
     */
    private static Object[] getNextID(String filename, int offset) {
        // Returns {segment, end}. The segment runs from a '_' standing at offset up to the next '_'
        // or '.'. End is that next '_' index, or -1 when the segment ended at a dot. Without a '_'
        // at offset, as in "MessagesX_de" for "Messages", the segment is null.
        Object[] retObj = null;
        boolean foundNext = false;
        int cutPoint = filename.startsWith("_", offset) ? offset : -1;

        if (cutPoint != -1) {

            int nextCutPoint = filename.indexOf("_", cutPoint + 1);

            if (nextCutPoint == -1) {
                foundNext = false;
                nextCutPoint = filename.indexOf(".", cutPoint + 1);
            } else {
                foundNext = true;
            }

            if (nextCutPoint != -1) {
                retObj = new Object[2];

                retObj[0] = filename.substring(cutPoint + 1, nextCutPoint);
                retObj[1] = foundNext ? new Integer(nextCutPoint) : new Integer(-1);
                return retObj;

            }

        }

        // When there is no '_' or no terminator, the segment is null.
        retObj = new Object[2];
        retObj[1] = new Integer(-1);
        return retObj;

    }


    /**
     * Checks if a model allready contains a given file
     */
    private static ResourceBundleModel findModelContaining(IStorage file) {

        ResourceBundleModel model = null;
        // Linear scan in which the first model containing the file wins.
        for (int i=0; i < MODELS.size(); i++) {
            model = MODELS.get(i);
            if (model.contains(file)) {
                return model;
            }
        }

        return null;
    }

    /**
     * Checks if an IStorage Object has the file-extension properties
     */
    private static boolean hasValidExtension(IStorage file) {
        String ext = null;
        String name = file.getName();
        if (name != null) {
            // Compared case-sensitively with "properties". A name without a dot falls back to the
            // path's extension.
            int dotIndex = name.lastIndexOf('.');
            if (dotIndex != -1) {
                ext = name.substring(dotIndex + 1);
            } else {
                ext = file.getFullPath().getFileExtension();
            }


            return "properties".equals(ext);
            
        }
        return false;
    }

}
