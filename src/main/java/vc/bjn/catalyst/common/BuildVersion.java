/*
 * Loads build metadata (build number, date, revision, version) from a JSON resource on the
 * classpath the first time get is called, caches it in a static field and returns that same object
 * on every later call. Jackson builds the object from the JSON, using the nested converter to turn
 * the date, sent as a string of epoch milliseconds, into a DateTime. If the resource is missing or
 * cannot be parsed, an instance with all fields null is cached instead.
 */
package vc.bjn.catalyst.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.util.StdConverter;

import java.io.IOException;
import java.io.InputStream;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildVersion {
	private static final Logger LOGGER = LoggerFactory.getLogger(BuildVersion.class);

	private static final String BUILD_PROPERTIES_FILENAME = "/META-INF/build.json";
	private static BuildVersion instance;

	private Integer build;
	private DateTime date;
	private String revision;
	private String version;

	private BuildVersion() {

	}

	public Integer getBuild() {
		return build;
	}

	/**
	 * The annotation applies DateTimeConverter to the "date" property when Jackson reads the JSON,
	 * so the JSON value is read as a String first.
	 */
	@JsonDeserialize(converter = DateTimeConverter.class)
	public DateTime getDate() {
		return date;
	}

	public String getRevision() {
		return revision;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		// With no descriptor both fields are null, so this gives "null(null)".
		return version + "(" + build + ")";
	}

	/**
	 * Gets the current build, loading it from the bundled build descriptor on first use. If the descriptor is missing or cannot be
	 * parsed, an empty instance is returned.
	 *
	 * @return
	 *         the build information of the running application
	 */
	public static synchronized BuildVersion get() {
		// The synchronized method makes this check-then-set happen once, even when several threads
		// call get at the same time.
		if (instance == null) {
			InputStream buildPropertiesResource = BuildVersion.class.getResourceAsStream(BUILD_PROPERTIES_FILENAME);

			if (buildPropertiesResource != null) {
				ObjectMapper objectMapper = new ObjectMapper();

				try {
					instance = objectMapper.readValue(buildPropertiesResource, BuildVersion.class);
				} catch (IOException e) {
					LOGGER.warn("Failed to parse " + BUILD_PROPERTIES_FILENAME, e);
					// Caching the empty fallback means a broken descriptor is logged and parsed
					// only once, not on every call.
					instance = new BuildVersion();
				}
			} else {
				instance = new BuildVersion();
			}
		}

		return instance;
	}

	private static final class DateTimeConverter extends StdConverter<String, DateTime> {
		@Override
		public DateTime convert(String value) {
			// The value must be a decimal count of milliseconds since the epoch, for example "0"
			// gives the epoch instant in the default time zone.
			return new DateTime(Long.valueOf(value));
		}
	}
}
