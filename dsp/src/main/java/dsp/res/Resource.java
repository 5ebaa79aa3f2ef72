/*
 * Holds a resource's type, name, unique id, design location and runtime version; ResourceContext
 * fills in the runtime version from the design location.
 */
package dsp.res;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Something a component loads from outside, such as a sound file. The design location is where a
 * user chose it; the runtime version is what the resource context made of it for running.
 */
public class Resource {

    public enum ResourceType { Audio }

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final ResourceType type;
    private final String name;
    /**
     * Taken from an atomic counter starting at 1, so ids stay unique across threads within one
     * run.
     */
    private final int id = NEXT_ID.getAndIncrement();
    private String designLocation;
    private String runtimeVersion;

    public Resource(ResourceType type, String name, String designLocation) {
        this.type = type;
        this.name = name;
        this.designLocation = designLocation;
    }

    public ResourceType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** A number that tells this resource from every other in the run. */
    public int getID() {
        return id;
    }

    public String getDesignLocation() {
        return designLocation;
    }

    /**
     * Changing the design location leaves the runtime version as it was until the next transform.
     */
    public void setDesignLocation(String designLocation) {
        this.designLocation = designLocation;
    }

    /** What the resource context made of the design location; null until transformed. */
    public String getRuntimeVersion() {
        return runtimeVersion;
    }

    /**
     * Package-private, so only dsp.res code such as ResourceContext sets it.
     */
    void setRuntimeVersion(String runtimeVersion) {
        this.runtimeVersion = runtimeVersion;
    }
}
