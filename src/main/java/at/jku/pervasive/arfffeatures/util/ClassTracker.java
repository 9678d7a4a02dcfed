/*
 * Lists the classes declared directly in a package by asking the class loader for every resource
 * matching the package path and loading each found name. Jar resources are searched through the
 * jar's entries, and any other resource is listed as a directory on disk. I/O, URI and loading
 * errors are printed and skipped, so the result can be partial or empty.
 */
package at.jku.pervasive.arfffeatures.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the classes of a package on the class path, in folders and jar files.
 */
public class ClassTracker {

	public static Class<?>[] getClasses(String packageName) {
		ArrayList<String> names = new ArrayList<String>();
		String path = packageName.replace('.', '/');
		ClassLoader loader = ClassTracker.class.getClassLoader();
		try {
			// Each class path root that holds the package yields its own URL, so a package spread
			// over several folders and jars is gathered from all of them.
			Enumeration<URL> resources = loader.getResources(path);
			while (resources.hasMoreElements()) {
				URL url = resources.nextElement();
				if (url.getProtocol().equals("jar")) {
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String entry = entries.nextElement().getName();
						// only classes directly in the package
						if (entry.startsWith(path + "/") && entry.endsWith(".class") && entry.indexOf('/', path.length() + 1) < 0) {
							// Keeps only the file name, e.g. "a/b/C.class" becomes "C.class";
							// nested classes such as "C$1.class" pass the filter too.
							names.add(entry.substring(path.length() + 1));
						}
					}
				}
				else {
					// Subfolders fail the ".class" test below, so subpackages are left out here as
					// well.
					String[] files = new File(url.toURI()).list();
					if (files != null) {
						for (String file : files) {
							if (file.endsWith(".class")) names.add(file);
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
		for (String name : names) {
			try {
				// Cuts the 6 characters of ".class"; passing false loads the class without running
				// its static initialisers.
				classes.add(Class.forName(packageName + "." + name.substring(0, name.length() - 6), false, loader));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return classes.toArray(new Class<?>[classes.size()]);
	}

}
