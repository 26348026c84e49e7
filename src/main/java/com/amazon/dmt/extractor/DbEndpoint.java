/*
 * Describes a database endpoint on top of Endpoint: connection target, engine, TLS options,
 * certificates, slice count and bulk-load CopyParameters. Serialized JSON follows a fixed property
 * order. Both constructors set the endpoint type to DB. The copy constructor builds a fresh
 * certificate list, fresh certificates and fresh CopyParameters, so the copy and the source share
 * none of them.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.extractor.enums.DbEngineType;
import com.amazon.dmt.extractor.enums.EndpointType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Fixes the order of JSON keys on serialization, regardless of the order of fields in the class.
 */
@JsonPropertyOrder({
    "type",
    "hostname",
    "port",
    "credentials",
    "database",
    "engine",
    "version",
    "additionalAttributes",
    "slices",
    "sslMode",
    "validateServerCertificate",
    "clientAuthentication",
    "certificates",
    "copyParameters"})
public class DbEndpoint extends Endpoint {

    private String database;
    private DbEngineType engine;
    private String version;
    private String additionalAttributes;
    private String sslMode;
    private boolean validateServerCertificate;
    private boolean clientAuthentication;
    @JsonProperty("certificates")
    private List<Certificate> certificates;

    private Integer slices;
    private CopyParameters copyParameters;

    // Jackson creates instances through this no-argument creator and then fills in properties.
    // Setting the type here means a deserialized endpoint is DB unless the input overrides it.
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public DbEndpoint () {
        setEndpointType(EndpointType.DB);
    }
    
    public DbEndpoint(
            DbEndpoint endpoint) {
        super(endpoint);
        // Set again after super(endpoint), so the copy is DB-typed whatever state the source's
        // Endpoint part holds.
        setEndpointType(EndpointType.DB);
        this.database = endpoint.database;
        this.version = endpoint.version;
        this.additionalAttributes = endpoint.additionalAttributes;
        this.slices = endpoint.slices;
        this.sslMode = endpoint.sslMode;
        this.validateServerCertificate = endpoint.validateServerCertificate;
        this.clientAuthentication = endpoint.clientAuthentication;
        // Each certificate is rebuilt into a new list from its type, alias, file name and content.
        // A null list stays null in the copy.
        if (Objects.nonNull(endpoint.getCertificates())) {
            this.certificates = 
                    endpoint.getCertificates().stream()
                    .map(certificate ->
                            new Certificate(certificate.getType(), certificate.getAlias(),
                                    certificate.getFileName(), certificate.getContent()))
                    .collect(Collectors.toList());
        }
        this.engine = endpoint.engine;
        // Copied through the CopyParameters copy constructor, so a later setNullValueReplacement
        // on either endpoint's parameters leaves the other untouched.
        if (endpoint.getCopyParameters() != null) {
            copyParameters = new CopyParameters(endpoint.getCopyParameters());
        }
        
    }
    
    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public DbEngineType getEngine() {
        return engine;
    }

    public void setEngine(DbEngineType engine) {
        this.engine = engine;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAdditionalAttributes() {
        return additionalAttributes;
    }

    public void setAdditionalAttributes(String additionalAttributes) {
        this.additionalAttributes = additionalAttributes;
    }

    public String getSslMode() {
        return sslMode;
    }

    public boolean isValidateServerCertificate() {
        return validateServerCertificate;
    }

    public boolean isClientAuthentication() {
        return clientAuthentication;
    }

    public List<Certificate> getCertificates() {
        return certificates;
    }

    public Integer getSlices() {
        return slices;
    }

    public void setSlices(Integer slices) {
        this.slices = slices;
    }

    public CopyParameters getCopyParameters() {
        return copyParameters;
    }

    public void setCopyParameters(CopyParameters copyParameters) {
        this.copyParameters = copyParameters;
    }
}
