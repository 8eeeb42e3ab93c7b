/*
 * Applies the shared ObjectMapper settings: unknown JSON properties are ignored, unrecognized enum
 * names read as null, and serialization gets an "adminOnly" property filter.
 */
package vc.bjn.catalyst.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import vc.bjn.catalyst.common.marshal.AdminOnlyPropertyFilter;

/**
 * Collects configuration of the {@link ObjectMapper} in one place.
 *
 */

public final class ObjectMapperConfigurer {
	private ObjectMapperConfigurer() { /** Do not instantiate **/ }
	public static void configureObjectMapper(ObjectMapper objectMapper) {
		objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		objectMapper.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL);
		SimpleFilterProvider filterProvider = new SimpleFilterProvider().addFilter(AdminOnlyPropertyFilter.FILTER_ID, new AdminOnlyPropertyFilter());
		// SerializationConfig is immutable, so withFilters returns a copy that has to be set back
		// on the mapper.
		objectMapper.setConfig(objectMapper.getSerializationConfig().withFilters(filterProvider));
	}

}
