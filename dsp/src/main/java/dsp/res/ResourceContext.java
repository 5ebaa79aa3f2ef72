/*
 * Checks that a resource's design location is an existing regular file before recording its
 * absolute path.
 */
package dsp.res;

import dsp.DspContext;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Makes the runtime version of resources from their design locations. The runtime version is the
 * design location's file itself, once it is known to exist.
 */
public class ResourceContext {

    public void transform(Resource resource) throws FileNotFoundException {
        String location = resource.getDesignLocation();
        File file = location == null ? null : new File(location);
        // A null location, a missing path or a directory all throw, naming the resource and
        // leaving its runtime version unchanged.
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException("Resource " + resource.getName() + " not found at " + location);
        }
        resource.setRuntimeVersion(file.getAbsolutePath());
    }

    /** As {@link #transform(Resource)}; the runtime version does not depend on the context. */
    public void transform(Resource resource, DspContext ctx) throws FileNotFoundException {
        // The context argument is ignored.
        transform(resource);
    }
}
