/*
 * Finds the implementations of a type listed in META-INF/services files visible to a class loader,
 * and creates one instance of each through its no-argument constructor. loadedUrls is static and
 * shared by all types and calls, so each service file is read at most once while the class is
 * loaded. A later call that finds only files already read returns an empty set. IO, class-loading
 * and construction errors are swallowed, and the affected entries are left out.
 */
package unnamed;

import com.alibaba.fastjson.util.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public class ServiceLoaderUtil {
    private static final Set<String> loadedUrls = new HashSet();

    public static <T> Set<T> loadServices(Class<T> type, ClassLoader classLoader) {
        if (classLoader == null) {
            return Collections.emptySet();
        } else {
            Set<T> instances = new HashSet();
            String resourceName = "META-INF/services/" + type.getName();
            Set<String> serviceNames = new HashSet();

            try {
                Enumeration<URL> resourceList = classLoader.getResources(resourceName);

                while (resourceList.hasMoreElements()) {
                    URL url = (URL) resourceList.nextElement();
                    // each service file is only read once
                    if (!loadedUrls.contains(url.toString())) {
                        readServiceNames(url, serviceNames);
                        loadedUrls.add(url.toString());
                    }
                }
            } catch (IOException e) {
            }

            for (String serviceName : serviceNames) {
                try {
                    Class<?> implementationClass = classLoader.loadClass(serviceName);
                    // Each name is loaded through the same class loader; a class that fails to
                    // load or be constructed is skipped without notice.
                    instances.add((T) implementationClass.newInstance());
                } catch (Exception e) {
                }
            }

            return instances;
        }
    }

    public static void readServiceNames(URL resource, Set<String> serviceNames) throws IOException {
        BufferedReader bufferedReader = null;
        InputStream inputStream = null;

        try {
            inputStream = resource.openStream();
            // Service files are read as UTF-8, and names go into a set, so duplicates across files
            // collapse into one.
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));

            while (true) {
                String line;
                if ((line = bufferedReader.readLine()) == null) {
                    break;
                }

                // strip everything after '#'
                int commentIndex;
                if ((commentIndex = line.indexOf(35)) >= 0) {
                    line = line.substring(0, commentIndex);
                }

                // Surrounding whitespace is removed, and lines left empty, including those that
                // held only a comment, are skipped.
                line = line.trim();
                if (line.length() != 0) {
                    serviceNames.add(line);
                }
            }
        } finally {
            IOUtils.close(bufferedReader);
            IOUtils.close(inputStream);
        }

    }
}
