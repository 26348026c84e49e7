/*
 * Static helpers that read XML into typed objects and write objects back as XML, using Jackson's
 * XmlMapper. Every method gets a new mapper from createXmlMapper, so no mapper state is shared
 * between calls and each call pays the setup cost again. The resource and file loaders open a
 * stream, pass it to the InputStream overload of deserialize, and turn an IOException into a
 * logged IllegalArgumentException naming the file. The other overloads pass IOException on to the
 * caller.
 */
package com.amazon.dmt.jaxb;

import com.amazon.dmt.logs.Log;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Tools for parsing Xml files and strings.
 */
public interface XmlTools {

	/**
	 * The name is resolved through the class's resource lookup, relative to valueType's package
	 * unless it starts with "/".
	 */
	static <T> T deserializeFromResource(Class<T> valueType, String xmlFileName) {
		// Try-with-resources closes the stream after parsing, even when parsing throws.
		try (InputStream inputStream = valueType.getResourceAsStream(xmlFileName)) {
			return deserialize(valueType, inputStream);
		} catch (IOException ex) {
			// The new exception does not carry the IOException as its cause, so this log entry is
			// the only record of the original failure.
			Log.writeError(ex);
			String message = String.format("Not found or the file can not be processed %s", xmlFileName);
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * A relative path is resolved against the process's working directory, as FileInputStream
	 * does.
	 */
	static <T> T deserializeFile(Class<T> valueType, String xmlFileName) {
		try (InputStream inputStream = new FileInputStream(xmlFileName)) {
			return deserialize(valueType, inputStream);
		} catch (IOException ex) {
			Log.writeError(ex);
			String message = String.format("Not found or the file can not be processed %s", xmlFileName);
			throw new IllegalArgumentException(message);
		}
	}

	static <T> T deserialize(Class<T> valueType, File xmlFile) throws IOException {
		XmlMapper xmlMapper = createXmlMapper();
		return xmlMapper.readValue(xmlFile, valueType);
	}

	static <T> T deserialize(Class<T> valueType, InputStream xmlString) throws IOException {
		XmlMapper xmlMapper = createXmlMapper();
		return xmlMapper.readValue(xmlString, valueType);
	}

	static <T> T deserialize(Class<T> valueType, String xmlString) throws IOException {
		XmlMapper xmlMapper = createXmlMapper();
		return xmlMapper.readValue(xmlString, valueType);
	}

	static <T> String serialize(T value) throws IOException {
		XmlMapper xmlMapper = createXmlMapper();
		return xmlMapper.writeValueAsString(value);
	}

	static <T> void serialize(T value, File xmlFile) throws IOException {
		XmlMapper xmlMapper = createXmlMapper();
		xmlMapper.writeValue(xmlFile, value);
	}

	static <T> void serialize(T value, OutputStream outputStream) throws IOException {
		XmlMapper xmlMapper = createXmlMapper();
		xmlMapper.writeValue(outputStream, value);
	}

	/**
	 * Unknown XML elements are skipped instead of failing, null properties are left out when
	 * writing, and output is indented.
	 */
	static XmlMapper createXmlMapper() {
		XmlMapper result = new XmlMapper();
		JaxbAnnotationModule module = new JaxbAnnotationModule();
		// Because this replaces the mapper's introspector, Jackson-specific annotations are not
		// consulted by mappers built here.
		JaxbAnnotationIntrospector introspector = new JaxbAnnotationIntrospector(TypeFactory.defaultInstance());
		// make deserializer use JAXB annotations (only)
		result.registerModule(module)
				.setAnnotationIntrospector(introspector)
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.setSerializationInclusion(JsonInclude.Include.NON_NULL)
				.enable(SerializationFeature.INDENT_OUTPUT);
		return result;
	}

}
