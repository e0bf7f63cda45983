package de.alvivik.jinto.ui;

import de.alvivik.jinto.ui.preferences.MainPreferencePage;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 *  Settings class for the JInto plugin.
 *
 */
public class JIntoUI extends AbstractUIPlugin {
	
	//The plug-in ID
	public static final String PLUGIN_ID = "de.alvivik.jinto.ui"; //$NON-NLS-1$
	
	public static final String ICON_ADD = "addIcon";
	public static final String ICON_REMOVE = "removeIcon";
	public static final String ICON_WARN = "warningIcon";
	public static final String ICON_ERROR = "errorIcon";
	public static final String ICON_OK = "okIcon";
	
	/** Icon of the ResourceBundle. */
	public static final String ICON_RESOURCE_BUNDLE = "resourceBundle";
	/** Icon of the key. */ 
	public static final String ICON_KEY = "key";
	/** Icon of a keyless. */ 
	public static final String ICON_KEYLESS = "keyless";
	
	/** Key of the DescriptorRegistry. */
	public static final String ICON_COLLAPSE_ALL = "collapseAll";
	/** Key of the DescriptorRegistry. */
	public static final String ICON_PARAMETER = "parameter";
	/** Key of the DescriptorRegistry. */
	public static final String ICON_INVALID_PARAMETER = "nonvalidParameter";

	/** Key of the DescriptorRegistry. */
	public static final String ICON_SEARCH = "search";
	/** Key of the ImageRegistry. */
	public static final String ICON_SEARCH_UNUSED_KEYS = "search/unusedKeys";
	/** Key of the ImageRegistry. */
	public static final String ICON_SEARCH_UNUSED_KEY = "search/unusedKey";
	/** Key of the ImageRegistry. */
	public static final String ICON_SEARCH_UNDEFINIED_KEYS = "search/undefiniedKeys";
	/** Key of the ImageRegistry. */
	public static final String ICON_SEARCH_INDETERMINABLE_KEYS = "search/indeterminableKeys";

	/** Key of the ImageRegistry. */
	public static final String ICON_COLUMNS_DISPLAY = "columnsDisplay";
	
	/** Key of the ImageRegistry. */
	public static final String ICON_NEW_RESOURCE_FILE_WIZARD = "newResourceFileWizard";
	/** Key of the ImageRegistry. */
	public static final String ICON_ADD_NEW_KEY = "addNewKey";
	/** Key of the ImageRegistry. */
	public static final String ICON_DUPLICATE_KEY = "duplicateKey";
	/** Key of the ImageRegistry. */
	public static final String ICON_ADD_NEW_KEY_WIZARD = "addNewKeyWizard";
	/** Key of the ImageRegistry. */ 
	public static final String ICON_CLASS_OBJECT = "classObject";
	/** Key of the ImageRegistry. */ 
	public static final String ICON_PUBLIC_METHOD = "publicMethod";
	/** Key of the ImageRegistry. */ 
	public static final String ICON_PROJECT = "project";
	
	//The shared instance
	private static JIntoUI plugin;
	
	/**
	 * The constructor
	 */
	public JIntoUI() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// The instance is published only after the superclass has started, so getDefault() is null
		// before start and again after stop.
		super.start(context);
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		// These static resources are disposed here and never re-created, so nothing may use them
		// after the plug-in stops.
		MainPreferencePage.getVirtualTextColor().dispose();
		Constants.RED.dispose();
		Constants.BLUE.dispose();
		Constants.ITALIC.dispose();
		plugin = null;
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static JIntoUI getDefault() {
		return plugin;
	}
	
	/**
	 * Returns the bundle ID.<br>
	 * In this case {@link #PLUGIN_ID}.
	 * @return The bundle ID.
	 */
	public static String getID(){
		// This throws NullPointerException while the plug-in is not started.
		return getDefault().getBundle().getSymbolicName();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#initializeImageRegistry(org.eclipse.jface.resource.ImageRegistry)
	 */
	@Override
	protected void initializeImageRegistry(ImageRegistry registry) {
		// Entries put as descriptors create their Image only on the first get. Entries put as
		// Images are created right here, on the first getImageRegistry() call.
		super.initializeImageRegistry(registry);
		registry.put(ICON_ADD, createImage("icons/add.gif"));
		registry.put(ICON_REMOVE, createImage("icons/remove.gif"));
		registry.put(ICON_OK, createImage("icons/ok.png"));
		registry.put(ICON_WARN, createImage("icons/warning.gif"));
		registry.put(ICON_ERROR, createImage("icons/error.gif"));
		
		registry.put(ICON_RESOURCE_BUNDLE, createImage("icons/editor.gif"));
		registry.put(ICON_KEY, createImage("icons/key.gif"));
		registry.put(ICON_KEYLESS, createImage("icons/keyless.gif"));
		
		// These keys and those of the search and new-file wizard icons hold descriptors and are
		// meant to be read with getDescriptor.
		registry.put(ICON_COLLAPSE_ALL, createImageDescriptor("icons/collapse.gif"));
		registry.put(ICON_PARAMETER, createImageDescriptor("icons/parameter.gif"));
		registry.put(ICON_INVALID_PARAMETER, createImageDescriptor("icons/parameterNonvalid.gif"));
		
		registry.put(ICON_SEARCH, createImageDescriptor("icons/search.gif"));
		registry.put(ICON_SEARCH_UNUSED_KEYS, createImage("icons/search/unusedKeys.gif"));
		registry.put(ICON_SEARCH_UNUSED_KEY, createImage("icons/search/unusedKey.gif"));
		registry.put(ICON_SEARCH_UNDEFINIED_KEYS, createImage("icons/search/undefiniedKeys.gif"));
		registry.put(ICON_SEARCH_INDETERMINABLE_KEYS, createImage("icons/search/indeterminableKeys.gif"));
		
		registry.put(ICON_COLUMNS_DISPLAY, createImage("icons/columnsDisplay.png"));
		registry.put(ICON_NEW_RESOURCE_FILE_WIZARD, createImageDescriptor("icons/newResourceFileWizard.png"));
		registry.put(ICON_ADD_NEW_KEY, createImage("icons/addNewKey.gif"));
		registry.put(ICON_DUPLICATE_KEY, createImage("icons/duplicateKey.gif"));
		registry.put(ICON_ADD_NEW_KEY_WIZARD, createImage("icons/addNewKeyWizard.png"));
		registry.put(ICON_CLASS_OBJECT, createImage("icons/classObject.gif"));
		registry.put(ICON_PUBLIC_METHOD, createImage("icons/publicMethod.gif"));
		registry.put(ICON_PROJECT, createImage("icons/projects.gif"));
	}
	
	/**
	 * Returns the {@link Image} from the {@link ImageRegistry} with the key <i>key</i>.
	 * @param key The key of the image
	 * @return The image
	 */
	public static Image getImage(String key){
		// This returns null for an unknown key.
		return getDefault().getImageRegistry().get(key);
	}
	
	/**
	 * Returns the {@link ImageDescriptor} from the {@link ImageRegistry} with the key <i>key</i>.
	 * @param key The key of the image descriptor
	 * @return The image descriptor
	 */
	public static ImageDescriptor getDescriptor(String key){
		return getDefault().getImageRegistry().getDescriptor(key);
	}

	/**
	 * Creates an <b>{@link Image}</b> for given path.
	 * @param path The path to the image file
	 * @return The <b>{@link Image}</b>
	 */
	private static Image createImage(String path) {
		// An unreadable file yields the default missing image rather than null.
		return createImageDescriptor(path).createImage();
	}

	/**
	 * Creates an image descriptor for given path.
	 * @param path The path to the image file
	 * @return The <b>{@link ImageDescriptor}</b>
	 */
	private static ImageDescriptor createImageDescriptor(String path) {
		URL url = null;
		
		try {
			// The path is resolved against the bundle root, so "icons/add.gif" becomes the icons
			// folder entry inside the bundle.
			url = new URL(getDefault().getBundle().getEntry("/"), path);
		} catch (MalformedURLException e) {
			// url stays null; JFace then yields its missing image descriptor
		}
		return ImageDescriptor.createFromURL(url);
	}
	
}
