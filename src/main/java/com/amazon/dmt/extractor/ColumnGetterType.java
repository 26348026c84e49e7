/*
 * Lists the ways a cell can be read from a JDBC ResultSet, and each constant holds the
 * ColumnGetter lambda for its way. The plain string and stream constants call the matching
 * ResultSet getter directly. The LOB and XML constants fetch the object first and hand back its
 * binary or character stream.
 */
package com.amazon.dmt.extractor;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.SQLXML;

import javax.xml.bind.annotation.XmlEnum;

@SuppressWarnings({"unchecked", "rawtypes"})
@XmlEnum(String.class)
enum ColumnGetterType {
    String((rs, columnIndex) -> rs.getString(columnIndex)),
    BinaryStream((rs, columnIndex) -> rs.getBinaryStream(columnIndex)),
    CharacterStream((rs, columnIndex) -> rs.getCharacterStream(columnIndex)),
    NCharacterStream((rs, columnIndex) -> rs.getNCharacterStream(columnIndex)),
    Blob((rs, columnIndex) -> {
        Blob blob = rs.getBlob(columnIndex);
        // A SQL NULL LOB comes back as null, so the getter returns null instead of dereferencing
        // it; the Clob, NClob and SQLXML getters follow the same pattern.
        if (blob != null) {
            return blob.getBinaryStream();
        }
        return null;
    }),
    Clob((rs, columnIndex) -> {
        Clob clob = rs.getClob(columnIndex);
        if (clob != null) {
            return clob.getCharacterStream();
        }
        return null;
    }),
    NClob((rs, columnIndex) -> {
        NClob nclob = rs.getNClob(columnIndex);
        if (nclob != null) {
            return nclob.getCharacterStream();
        }
        return null;
    }),
    SQLXML((rs, columnIndex) -> {
        SQLXML sqlXml = rs.getSQLXML(columnIndex);
        if (sqlXml != null) {
            return sqlXml.getCharacterStream();
        }
        return null;
    });

    private final ColumnGetter<?> columnGetter;

    ColumnGetterType(ColumnGetter<?> columnGetter) {
        this.columnGetter = columnGetter;
    }

    <R> ColumnGetter<R> getColumnGetter() {
        // Unchecked cast: the caller picks R, and a mismatch surfaces as a ClassCastException
        // where the value is used, not here.
        return (ColumnGetter<R>) columnGetter;
    }
}
