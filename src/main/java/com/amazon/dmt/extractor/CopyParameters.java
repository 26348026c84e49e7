/*
 * Carries a set of bulk-load options as a serializable value object that is mapped to JSON and
 * XML. The boxed Boolean and Integer fields are null when unset, while mandatory is a primitive
 * that defaults to false. Every constructor funnels into the private all-field constructor: the
 * no-argument form chooses GZIP compression, and the copy constructor duplicates another instance
 * field by field. equals, hashCode and toString leave nullValueReplacement out, and that field is
 * the only one with a setter.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.extractor.enums.CompressMethod;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlType;

@XmlType
public class CopyParameters implements Serializable {

    private static final long serialVersionUID = -2632595895437537248L;

    private String delimiterChar;
    private boolean mandatory;
    /**
     * These fields are boxed so that null, which both option-less public constructors leave here,
     * stays distinct from false.
     */
    private Boolean acceptInvChars;
    private Boolean truncateColumns;
    /**
     * The JSON name is compressionMethod, which differs from the Java field name.
     */
    @JsonProperty("compressionMethod")
    private CompressMethod compressMethod;
    private Boolean blanksAsNull;
    private Boolean emptyAsNull;
    private Boolean compUpdate;
    private Boolean noLoad;
    private Boolean statUpdate;
    private Integer maxError;
    private String replacementChar;
    private String nullValueReplacement;

    /**
     * Defaults to GZIP, with every other option null and mandatory false.
     */
    public CopyParameters() {
        this(CompressMethod.GZIP);
    }

    public CopyParameters(CompressMethod compressMethod) {
        this(null,
                false,
                null,
                null,
                compressMethod,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * Copies field by field. String and wrapper values are immutable, so sharing them with the
     * source is harmless. A null argument throws NullPointerException.
     */
    public CopyParameters(CopyParameters copyParameters) {
        this(copyParameters.delimiterChar,
                copyParameters.mandatory,
                copyParameters.acceptInvChars,
                copyParameters.truncateColumns,
                copyParameters.compressMethod,
                copyParameters.blanksAsNull,
                copyParameters.emptyAsNull,
                copyParameters.compUpdate,
                copyParameters.noLoad,
                copyParameters.statUpdate,
                copyParameters.maxError,
                copyParameters.replacementChar,
                copyParameters.nullValueReplacement);
    }

    /**
     * The single place where every field is assigned; the public constructors differ only in the
     * values they pass here.
     */
    private CopyParameters(String delimiterChar,
                           boolean mandatory,
                           Boolean acceptInvChars,
                           Boolean truncateColumns,
                           CompressMethod compressMethod,
                           Boolean blanksAsNull,
                           Boolean emptyAsNull,
                           Boolean compUpdate,
                           Boolean noLoad,
                           Boolean statUpdate,
                           Integer maxError,
                           String replacementChar,
                           String nullValueReplacement) {
        this.delimiterChar = delimiterChar;
        this.mandatory = mandatory;
        this.acceptInvChars = acceptInvChars;
        this.truncateColumns = truncateColumns;
        this.compressMethod = compressMethod;
        this.blanksAsNull = blanksAsNull;
        this.emptyAsNull = emptyAsNull;
        this.compUpdate = compUpdate;
        this.noLoad = noLoad;
        this.statUpdate = statUpdate;
        this.maxError = maxError;
        this.replacementChar = replacementChar;
        this.nullValueReplacement = nullValueReplacement;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getDelimiterChar() {
        return delimiterChar;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public Boolean getAcceptInvChars() {
        return acceptInvChars;
    }

    public Boolean getTruncateColumns() {
        return truncateColumns;
    }

    public String getNullValueReplacement() {
        return nullValueReplacement;
    }

    /**
     * Because nullValueReplacement is outside equals and hashCode, changing it never alters how an
     * instance compares or hashes, so an instance already held in a hash-based collection can
     * still be found.
     */
    public void setNullValueReplacement(String nullValueReplacement) {
        this.nullValueReplacement = nullValueReplacement;
    }

    public CompressMethod getCompressMethod() {
        return compressMethod;
    }

    public Boolean getBlanksAsNull() {
        return blanksAsNull;
    }

    public Boolean getEmptyAsNull() {
        return emptyAsNull;
    }

    public Boolean getCompUpdate() {
        return compUpdate;
    }

    public Boolean getNoLoad() {
        return noLoad;
    }

    public Boolean getStatUpdate() {
        return statUpdate;
    }

    public Integer getMaxError() {
        return maxError;
    }

    public String getReplacementChar() {
        return replacementChar;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 83 and adds one field's hash. A null field contributes 0, and
        // mandatory contributes 1 or 0. The twelve fields hashed are exactly the twelve that
        // equals compares, and int overflow simply wraps.
        int hash = 3;
        hash = 83 * hash + Objects.hashCode(this.delimiterChar);
        hash = 83 * hash + (this.mandatory ? 1 : 0);
        hash = 83 * hash + Objects.hashCode(this.acceptInvChars);
        hash = 83 * hash + Objects.hashCode(this.truncateColumns);
        hash = 83 * hash + Objects.hashCode(this.compressMethod);
        hash = 83 * hash + Objects.hashCode(this.blanksAsNull);
        hash = 83 * hash + Objects.hashCode(this.emptyAsNull);
        hash = 83 * hash + Objects.hashCode(this.compUpdate);
        hash = 83 * hash + Objects.hashCode(this.noLoad);
        hash = 83 * hash + Objects.hashCode(this.statUpdate);
        hash = 83 * hash + Objects.hashCode(this.maxError);
        hash = 83 * hash + Objects.hashCode(this.replacementChar);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so an instance of a subclass never equals a
        // CopyParameters, even when every field is identical.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CopyParameters other = (CopyParameters) obj;
        if (!Objects.equals(this.delimiterChar, other.delimiterChar)) {
            return false;
        }
        if (this.mandatory != other.mandatory) {
            return false;
        }
        if (!Objects.equals(this.replacementChar, other.replacementChar)) {
            return false;
        }
        if (!Objects.equals(this.acceptInvChars, other.acceptInvChars)) {
            return false;
        }
        if (!Objects.equals(this.truncateColumns, other.truncateColumns)) {
            return false;
        }
        // Identity comparison is enough for enum constants, and it treats two nulls as equal.
        if (this.compressMethod != other.compressMethod) {
            return false;
        }
        if (!Objects.equals(this.blanksAsNull, other.blanksAsNull)) {
            return false;
        }
        if (!Objects.equals(this.emptyAsNull, other.emptyAsNull)) {
            return false;
        }
        if (!Objects.equals(this.compUpdate, other.compUpdate)) {
            return false;
        }
        if (!Objects.equals(this.noLoad, other.noLoad)) {
            return false;
        }
        if (!Objects.equals(this.statUpdate, other.statUpdate)) {
            return false;
        }
        if (!Objects.equals(this.maxError, other.maxError)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        String acceptInvCharsString;
        // replacementChar is printed only next to a non-null acceptInvChars. For example, true
        // with "?" gives "true ?", and true with no replacement gives "true". A null
        // acceptInvChars prints NULL whatever replacementChar holds.
        if (acceptInvChars != null) {
            String replacement = replacementChar != null
                    ? String.join("", " ", replacementChar)
                    : "";
            acceptInvCharsString = String.join("", acceptInvChars.toString(), replacement);
        } else {
            acceptInvCharsString = "NULL";
        }
        // Null fields print as the literal NULL. Fields appear in declaration order, with
        // replacementChar folded into acceptInvChars and nullValueReplacement omitted.
        return String.join("",
                "CopyParameters{",
                "delimiterChar=", delimiterChar != null ? delimiterChar : "NULL",
                ",mandatory=", Boolean.toString(mandatory),
                ",acceptInvChars=", acceptInvCharsString,
                ",truncateColumns=", truncateColumns != null ? truncateColumns.toString() : "NULL",
                ",compressMethod=", compressMethod != null ? compressMethod.name() : "NULL",
                ",blanksAsNull=", blanksAsNull != null ? blanksAsNull.toString() : "NULL",
                ",emptyAsNull=", emptyAsNull != null ? emptyAsNull.toString() : "NULL",
                ",compUpdate=", compUpdate != null ? compUpdate.toString() : "NULL",
                ",noLoad=", noLoad != null ? noLoad.toString() : "NULL",
                ",statUpdate=", statUpdate != null ? statUpdate.toString() : "NULL",
                ",maxError=", maxError != null ? maxError.toString() : "NULL",
                "}"
        );
    }
}
