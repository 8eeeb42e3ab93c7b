/*
 * Holds one controllable room system as a data bean mapped for persistence, XML, JSON and CSV
 * import at once. Each field carries a CSV column index and converter, plus @DocComment
 * description text. Besides getters and setters, it picks a key string for its interfaces,
 * preferring the username and falling back to the enterprise id, with a variant that looks at
 * pending field changes. equals and hashCode cover every field, password included, while toString
 * leaves out password and customData. A static factory builds a filled-in sample for
 * documentation.
 */
package vc.bjn.catalyst.data.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Entity;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import org.csveed.annotations.CsvCell;
import org.csveed.annotations.CsvConverter;
import org.csveed.annotations.CsvFile;
import org.csveed.annotations.CsvIgnore;

import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.common.enums.CalendarType;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.data.entity.converter.AddressStyleConverter;
import vc.bjn.catalyst.data.entity.converter.CalendarTypeConverter;
import vc.bjn.catalyst.data.entity.converter.ControlProtocolConverter;
import vc.bjn.catalyst.data.entity.converter.InetAddressConverter;
import vc.bjn.catalyst.data.entity.converter.JsonStringMapConverter;
import vc.bjn.catalyst.data.entity.converter.NullHandlingStringConverter;
import vc.bjn.catalyst.data.entity.converter.PasswordNullingStringConverter;
import vc.bjn.catalyst.data.entity.converter.SignalingProtocolConverter;
import vc.bjn.doc.annotations.DocComment;

@XmlRootElement
@Entity
@DocComment("Endpoints are H.323 room systems that Relay can control.")
@CsvFile(useHeader=true, skipEmptyLines=true, skipCommentLines=true, separator=',', comment='%')
public class Endpoint implements BelongsToEnterprise, HasPassword, SelfTwoWayEncryptable {
	/**
	 * Columns run 1 to 14 in field order. enterpriseId alone has no column, so a row read from CSV
	 * leaves it null until setEnterpriseId is called.
	 */
	@CsvCell(columnIndex=1, required=false)
	@CsvConverter(converter=NullHandlingStringConverter.class)
	@DocComment("Generated automatically when the entity is created, and cannot be changed.")
	private String id;

	@CsvCell(columnIndex=2, required=true)
	@CsvConverter(converter=NullHandlingStringConverter.class)
	@NotNull
	@DocComment("The user-facing name of the Endpoint, usually set to match the sign outside the conference room door.")
	private String name;
	
	/**
	 * Held as an InetAddress, so equals and hashCode compare the address rather than its text
	 * form. InetAddressConverter turns the CSV cell into this object.
	 */
	@CsvCell(columnIndex=3, required=false)
	@CsvConverter(converter=InetAddressConverter.class)
	@DocComment("The Endpoint's IPv4 address on your network, reachable by the Listener Service.")
	private InetAddress ipAddress;
	
	/**
	 * Boxed so that null, meaning no port given, stays distinct from port 0.
	 */
	@CsvCell(columnIndex=4, required=false)
	@DocComment("TCP port used by Relay to connect to the Endpoint's admin interface over the given <code>controlProtocol</code>. If <code>null</code>, the default port for the <code>controlProtocol</code> is used.")
	private Integer port;
	
	@CsvCell(columnIndex=5, required=false)
	@CsvConverter(converter=NullHandlingStringConverter.class)
	@DocComment("The ID of an existing Listener Service that has a network route to this Endpoint.")
	private String listenerServiceId;
	
	@CsvCell(columnIndex=6, required=false)
	@CsvConverter(converter=ControlProtocolConverter.class)
	@DocComment("Dictates how the Listener Service should communicate with the Endpoint's admin interface, depending on the make and model of the Endpoint. Can be ${enumValues('or', true)}. Leave as <code>null</code> to disable Endpoint control.")
	private ControlProtocol controlProtocol;
	
	@CsvCell(columnIndex=7, required=false)
	@CsvConverter(converter=SignalingProtocolConverter.class)
	@DocComment("Can be ${enumValues('or', true)}. If <code>null</code>, the endpoint will use its default protocol.")
	private SignalingProtocol signalingProtocol;

	/**
	 * Stores only the style's name as a String, not a style object; generateDocumentationExample
	 * fills it from a built-in style's getName().
	 */
	@CsvCell(columnIndex=8, required=false)
	@CsvConverter(converter=NullHandlingStringConverter.class)
	@DocComment("Name of the <code>DialStyle</code> used to format one-string dial strings. "
			+ "Can be a DialStyle created by the Enterprise, one of built-in DialStyles "
			+ "(<code>${T(vc.bjn.catalyst.common.enums.BuiltInDialStyles).ANNEX_O.name()}</code> or "
			+ "<code>${T(vc.bjn.catalyst.common.enums.BuiltInDialStyles).IP_PLUS.name()}</code>), "
			+ "or <code>null</code> to use the default <code>${T(vc.bjn.catalyst.common.enums.BuiltInDialStyles).getDefault().getName()}</code>.")
	private String dialStyle;

	@CsvCell(columnIndex=9, required=false)
	@CsvConverter(converter=AddressStyleConverter.class)
	@DocComment("When constructing a dial string, should we use the hostname or IP address of the Blue Jeans server? "
			+ "Possible values are ${enumValues('and', true)}. Defaults to <code>${T(vc.bjn.catalyst.common.enums.AddressStyle).IP_ADDRESS.name()}</code>.")
	private AddressStyle addressStyle;

	@CsvCell(columnIndex=10, required=false)
	@CsvConverter(converter=NullHandlingStringConverter.class)
	@DocComment("Used by Relay to log in to the Endpoint's admin interface.")
	private String username;

	/**
	 * getPassword returns whatever was last set here. Both equals and hashCode include it, so two
	 * Endpoints that differ only in password are unequal.
	 */
	@CsvCell(columnIndex=11, required=false)
	@CsvConverter(converter=PasswordNullingStringConverter.class)
	@DocComment("Used by Relay to log in to the Endpoint. When reading from the API, the password will always appear "
			+ "<code>null</code>, even if one is set. When writing to the API, send the new password as a String, "
			+ "or send <code>null</code> to leave the existing password unchanged. "
			+ "Endpoint passwords are stored in encrypted form.")
	private String password;
	
	@CsvCell(columnIndex=12)
	@CsvConverter(converter=NullHandlingStringConverter.class)
	@DocComment("The email address of the room resource's calendar that contains this Endpoint's meetings. "
			+ "Leave as <code>null</code> to disable calendar integration.")
	private String calendarId;
	
	@CsvCell(columnIndex=13)
	@CsvConverter(converter=CalendarTypeConverter.class)
	@DocComment("Which type of calendar server hosts the Endpoint's calendar: ${enumValues('or')}. "
			+ "Leave as <code>null</code> to auto-detect based on the value of <code>calendarId</code>.")
	private CalendarType calendarType;

	/**
	 * The setter stores the caller's map by reference with no copy. Later changes to that map
	 * therefore show up here and in hashCode.
	 */
	@CsvCell(columnIndex=14, required=false)
	@CsvConverter(converter=JsonStringMapConverter.class)
	@DocComment("Useful for systems integration; can be <code>null</code> if not used. "
			+ "Not used internally, but returned with Endpoint queries.")
	private Map<String, String> customData;
	
	@CsvIgnore
	private String enterpriseId;
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public InetAddress getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(InetAddress ipAddress) {
		this.ipAddress = ipAddress;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getListenerServiceId() {
		return listenerServiceId;
	}

	public void setListenerServiceId(String listenerServiceId) {
		this.listenerServiceId = listenerServiceId;
	}

	public ControlProtocol getControlProtocol() {
		return controlProtocol;
	}

	public void setControlProtocol(ControlProtocol controlProtocol) {
		this.controlProtocol = controlProtocol;
	}

	public String getDialStyle() {
		return dialStyle;
	}

	public void setDialStyle(String dialStyle) {
		this.dialStyle = dialStyle;
	}

	public AddressStyle getAddressStyle() {
		return addressStyle;
	}

	public void setAddressStyle(AddressStyle addressStyle) {
		this.addressStyle = addressStyle;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	public String getCalendarId() {
		return calendarId;
	}

	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}

	public CalendarType getCalendarType() {
		return calendarType;
	}

	public void setCalendarType(CalendarType calendarType) {
		this.calendarType = calendarType;
	}
	
	@Override
	public String getEnterpriseId() {
		return enterpriseId;
	}
	@Override
	public void setEnterpriseId(String enterpriseId) {
		this.enterpriseId = enterpriseId;
	}

	public SignalingProtocol getSignalingProtocol() {
		return signalingProtocol;
	}

	public void setSignalingProtocol(SignalingProtocol signalingProtocol) {
		this.signalingProtocol = signalingProtocol;
	}
	@Override
	@JsonIgnore
	public String getKey() {
		String keyField = getKeyField();
		if("username".equals(keyField)) {
			return getUsername();
		}
		else if("enterpriseId".equals(keyField)) {
			return getEnterpriseId();
		}
		else {
			return null;
		}
	}

	/**
	 * A username counts only if it is non-null and non-empty. A username of just a space is not
	 * empty, so it is still chosen.
	 */
	@Override
	@JsonIgnore
	public String getKeyField() {
		String user = getUsername();
		if(user != null && !user.isEmpty()) {
			return "username";
		}
		else {
			return "enterpriseId";
		}
	}
	
	/**
	 * Lists both candidates in the same preference order getKeyField uses, as a fresh array on
	 * each call.
	 */
	@JsonIgnore
	@Override
	public String[] getAllPossibleKeyFields() {
		return new String[] { "username", "enterpriseId" };
	}

	/**
	 * Looks ahead at a pending update. If the map has a username entry, even one mapped to null,
	 * that new value decides the key, so {username: ""} with enterpriseId "e1" yields "e1".
	 * Without the entry it falls back to getKey on the current state. A null map throws
	 * NullPointerException, and a non-String username value throws ClassCastException.
	 */
	@Override
	@JsonIgnore
	public String getKey(Map<String, Object> changingFields) {
		if(changingFields.containsKey("username")) {
			String user = (String)changingFields.get("username");
			if(user == null || user.isEmpty()) {
				return getEnterpriseId();
			}
			else {
				return user;
			}
		}
		else {
			return getKey();
		}
		
	}
	public Map<String, String> getCustomData() {
		return customData;
	}

	public void setCustomData(Map<String, String> customData) {
		this.customData = customData;
	}
	/**
	 * Folds each field's hash in a fixed order, multiplying the running value by 31 at each step
	 * and letting int overflow wrap; a null field adds 0. It covers the same fields as equals,
	 * which keeps the two consistent. Because every setter can change it, an Endpoint should not
	 * be mutated while it is a key in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((addressStyle == null) ? 0 : addressStyle.hashCode());
		result = prime * result + ((calendarId == null) ? 0 : calendarId.hashCode());
		result = prime * result + ((calendarType == null) ? 0 : calendarType.hashCode());
		result = prime * result + ((controlProtocol == null) ? 0 : controlProtocol.hashCode());
		result = prime * result + ((customData == null) ? 0 : customData.hashCode());
		result = prime * result + ((dialStyle == null) ? 0 : dialStyle.hashCode());
		result = prime * result + ((enterpriseId == null) ? 0 : enterpriseId.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((ipAddress == null) ? 0 : ipAddress.hashCode());
		result = prime * result + ((listenerServiceId == null) ? 0 : listenerServiceId.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + ((port == null) ? 0 : port.hashCode());
		result = prime * result + ((signalingProtocol == null) ? 0 : signalingProtocol.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	/**
	 * Requires the exact same runtime class, so a subclass instance never equals an Endpoint. Enum
	 * fields are compared with != because each constant is a single instance. Other fields use
	 * null-safe equals, and customData compares map contents.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Endpoint other = (Endpoint) obj;
		if (addressStyle != other.addressStyle)
			return false;
		if (calendarId == null) {
			if (other.calendarId != null)
				return false;
		} else if (!calendarId.equals(other.calendarId))
			return false;
		if (calendarType != other.calendarType)
			return false;
		if (controlProtocol != other.controlProtocol)
			return false;
		if (customData == null) {
			if (other.customData != null)
				return false;
		} else if (!customData.equals(other.customData))
			return false;
		if (dialStyle == null) {
			if (other.dialStyle != null)
				return false;
		} else if (!dialStyle.equals(other.dialStyle))
			return false;
		if (enterpriseId == null) {
			if (other.enterpriseId != null)
				return false;
		} else if (!enterpriseId.equals(other.enterpriseId))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (ipAddress == null) {
			if (other.ipAddress != null)
				return false;
		} else if (!ipAddress.equals(other.ipAddress))
			return false;
		if (listenerServiceId == null) {
			if (other.listenerServiceId != null)
				return false;
		} else if (!listenerServiceId.equals(other.listenerServiceId))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (password == null) {
			if (other.password != null)
				return false;
		} else if (!password.equals(other.password))
			return false;
		if (port == null) {
			if (other.port != null)
				return false;
		} else if (!port.equals(other.port))
			return false;
		if (signalingProtocol != other.signalingProtocol)
			return false;
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;
		return true;
	}
	/**
	 * Omits password and customData, so printing an Endpoint shows no password, though both still
	 * take part in equals and hashCode.
	 */
	@Override
	public String toString() {
		return "Endpoint [id=" + id + ", name=" + name + ", ipAddress=" + ipAddress + ", port=" + port
				+ ", listenerServiceId=" + listenerServiceId + ", controlProtocol=" + controlProtocol
				+ ", signalingProtocol=" + signalingProtocol + ", dialStyle=" + dialStyle + ", addressStyle="
				+ addressStyle + ", username=" + username + ", calendarId=" + calendarId + ", calendarType="
				+ calendarType + ", enterpriseId=" + enterpriseId + "]";
	}
	/**
	 * Builds a sample with a fixed value in every field. InetAddress.getByName on a literal IPv4
	 * string parses it without a name lookup. The checked UnknownHostException is wrapped in a
	 * RuntimeException to keep it out of the method signature.
	 */
	public static Endpoint generateDocumentationExample() {
		Endpoint endpoint = new Endpoint();

		endpoint.setAddressStyle(AddressStyle.IP_ADDRESS);
		endpoint.setCalendarId("rooms.example_33353235313435342d333136@resource.calendar.google.com");
		endpoint.setCalendarType(CalendarType.GOOGLE);
		endpoint.setControlProtocol(ControlProtocol.LIFESIZE_SSH);
		endpoint.setDialStyle(BuiltInDialStyles.ANNEX_O.dialStyle.getName());
		endpoint.setEnterpriseId("5397cda29bab9338fa9a6a3a");
		endpoint.setId("52594b8a03a06a5062934fa3");
		try {
			endpoint.setIpAddress(InetAddress.getByName("10.4.9.110"));
		} catch(UnknownHostException e) {
			throw new RuntimeException(e);
		}
		endpoint.setName("Lagoon Washed");
		endpoint.setPassword("lifesize");
		endpoint.setPort(22);
		endpoint.setListenerServiceId("5398236a9bab9338fa9a6a3d");
		endpoint.setUsername("auto");
		endpoint.setSignalingProtocol(SignalingProtocol.H323);
		Map<String, String> custom = new HashMap<>();
		custom.put("correlationId", "0cea05f7-87de-4b40-b7df-c997b10addcb");
		endpoint.setCustomData(custom);
		return endpoint;
	}
}
