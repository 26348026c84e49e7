/*
 * Pairs one source endpoint with a list of target endpoints, and the list is serialized under the
 * JSON key "target". The copy constructor rebuilds every endpoint through its subclass copy
 * constructor. The two-argument constructor keeps the references it is given.
 */
package com.amazon.dmt.extractor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Endpoints implements Serializable {

    private static final long serialVersionUID = -8338993631567855557L;

    private Endpoint source;
    @JsonProperty("target")
    private List<Endpoint> targets;

    public Endpoints() {
        this.targets = new ArrayList<>();
    }

    /**
     * The source is copied through Endpoint.getInstanceBy, which throws on a null source. Targets
     * are copied through getCopy, which keeps null entries as null.
     */
    public Endpoints(Endpoints other) {
        this.source = Endpoint.getInstanceBy(other.getSource());
        this.targets = new ArrayList<>();
        other.getTargets().stream().forEach(target -> this.getTargets().add(getCopy(target)));
    }

    public Endpoints(Endpoint source, List<Endpoint> targets) {
        this.source = source;
        this.targets = targets;
    }

    /**
     * Uses the same dispatch as Endpoint.getInstanceBy, with a null guard in front.
     */
    private Endpoint getCopy(Endpoint endpoint) {

        if (endpoint == null) {
            return null;
        }

        switch (endpoint.getType()) {
            case DB:
                return new DbEndpoint((DbEndpoint) endpoint);
            case FS:
                return new FileSystemEndpoint((FileSystemEndpoint) endpoint);
            case S3:
                return new S3Endpoint((S3Endpoint) endpoint);
            default:
                return new DbEndpoint((DbEndpoint) endpoint);
        }
    }

    public Endpoint getSource() {
        return source;
    }

    public void setSource(Endpoint source) {
        this.source = source;
    }

    public List<Endpoint> getTargets() {
        return targets;
    }

    public void setTargets(List<Endpoint> targets) {
        this.targets = targets;
    }

}
