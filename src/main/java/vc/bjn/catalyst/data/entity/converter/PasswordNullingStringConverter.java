package vc.bjn.catalyst.data.entity.converter;

/**
 * Reads a password cell like {@link NullHandlingStringConverter}, but never writes a password out.
 */
public class PasswordNullingStringConverter extends NullHandlingStringConverter {

	@Override
	public String toString(String value) {
		return "";
	}
}
