/*
 * Jackson property filter that hides properties marked with @JsonFilter("adminOnly") unless the
 * current user is an admin. The admin check comes from a static Provider, set through
 * setIsCurrentUserAnAdminProvider and read for each property. Because the Provider is static, it
 * applies to every instance of the filter.
 */
package vc.bjn.catalyst.common.marshal;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;

import java.io.Serializable;

import javax.inject.Provider;

public class AdminOnlyPropertyFilter extends SimpleBeanPropertyFilter implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String FILTER_ID = "adminOnly";

	private static Provider<Boolean> currentUserIsAdmin;

	public static void setIsCurrentUserAnAdminProvider(Provider<Boolean> provider) {
		AdminOnlyPropertyFilter.currentUserIsAdmin = provider;
	}

	// Delegates to the PropertyWriter variant so both overloads apply the same rule
	@Override
	protected boolean include(BeanPropertyWriter writer) {
		return include((PropertyWriter) writer);
	}

	@Override
	protected boolean include(PropertyWriter writer) {
		final JsonFilter accessorFilterAnnotation = writer.getAnnotation(JsonFilter.class);
		final boolean accessorHasThisFilter = accessorFilterAnnotation != null && FILTER_ID.equals(accessorFilterAnnotation.value());
		// Until a provider is set, marked properties are shown to everyone. Example: for a marked
		// property with a provider returning false, accessorHasThisFilter is true and
		// shouldInclude is false, so the property is left out.
		final boolean shouldInclude = currentUserIsAdmin == null || currentUserIsAdmin.get().booleanValue();

		return !accessorHasThisFilter || shouldInclude;
	}
}
