/*
 * Base Jackson serializer that writes a temporal value as a JSON string, using the formatter a
 * subclass passes to the constructor.
 */
package com.amazon.dmt.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

class AbstractDateTimeSerializer<T extends TemporalAccessor> extends JsonSerializer<T> {

	private final DateTimeFormatter formatter;

	protected AbstractDateTimeSerializer(DateTimeFormatter formatter) {
		this.formatter = formatter;
	}

	@Override
	public void serialize(T value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
		jsonGenerator.writeString(toString(value));
	}

	/**
	 * This method declares its own T, which hides the class's T, so it accepts any
	 * TemporalAccessor. Null gives null. If the value lacks a field the pattern needs, format
	 * throws DateTimeException.
	 */
	public final <T extends TemporalAccessor> String toString(T dateTime) {
		if (dateTime != null)
			return formatter.format(dateTime);
		return null;
	}
}
