package vc.bjn.catalyst.data.entity.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.csveed.bean.conversion.AbstractConverter;

/**
 * Reads a CSV cell holding a JSON object into a String map, and writes the map back as JSON.
 */
@SuppressWarnings("rawtypes")
public class JsonStringMapConverter extends AbstractConverter<Map> {

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	private static final TypeReference<Map<String, String>> MAP_TYPE = new TypeReference<Map<String, String>>() {};

	public JsonStringMapConverter() {
		super(Map.class);
	}

	@Override
	public Map fromString(String text) throws IOException {
		return text == null || text.isEmpty() ? null : OBJECT_MAPPER.readValue(text, MAP_TYPE);
	}

	@Override
	public String toString(Map value) throws IOException {
		return value == null ? "" : OBJECT_MAPPER.writeValueAsString(value);
	}
}
