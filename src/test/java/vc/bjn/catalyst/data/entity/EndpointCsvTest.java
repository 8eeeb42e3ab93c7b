/*
 * Round-trips Endpoint through CSVeed. The first test reads a full row and a nearly empty row and
 * checks each column's conversion. The second writes beans, then reads them back to check that
 * null fields become empty cells and keep the column count.
 */
package vc.bjn.catalyst.data.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import org.csveed.api.CsvClientImpl;
import org.junit.Test;

import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.CalendarType;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;

public class EndpointCsvTest {

	@Test
	public void readsEveryColumnAndEmptyCellsAsNull() throws Exception {
		// Header names bind columns to properties. The customData cell is quoted with doubled
		// quotes, as CSV escapes them, so it reads as {"k":"v"}. The second row has a name only,
		// with 13 empty cells.
		String csv = "id,name,ipAddress,port,listenerServiceId,controlProtocol,signalingProtocol,dialStyle,addressStyle,username,password,calendarId,calendarType,customData\n"
				+ "e1,Lagoon,127.0.0.1,8080,ls1,TANDBERG_HTTP,SIP,IP_PLUS,HOSTNAME,admin,{aes}x,room@example.com,EXCHANGE,\"{\"\"k\"\":\"\"v\"\"}\"\n"
				+ ",Harbor,,,,,,,,,,,,\n";
		List<Endpoint> endpoints = new CsvClientImpl<>(new StringReader(csv), Endpoint.class).readBeans();

		assertEquals(2, endpoints.size());
		Endpoint first = endpoints.get(0);
		assertEquals("e1", first.getId());
		assertEquals("Lagoon", first.getName());
		// The text cell becomes an InetAddress, and the port becomes an Integer.
		assertEquals(InetAddress.getByName("127.0.0.1"), first.getIpAddress());
		assertEquals(Integer.valueOf(8080), first.getPort());
		assertEquals("ls1", first.getListenerServiceId());
		assertEquals(ControlProtocol.TANDBERG_HTTP, first.getControlProtocol());
		assertEquals(SignalingProtocol.SIP, first.getSignalingProtocol());
		// dialStyle stays a plain string, while the protocol, address style and calendar type
		// columns become enum constants.
		assertEquals("IP_PLUS", first.getDialStyle());
		assertEquals(AddressStyle.HOSTNAME, first.getAddressStyle());
		assertEquals("admin", first.getUsername());
		assertEquals("{aes}x", first.getPassword());
		assertEquals("room@example.com", first.getCalendarId());
		assertEquals(CalendarType.EXCHANGE, first.getCalendarType());
		// The JSON cell is parsed into a map.
		assertEquals(Collections.singletonMap("k", "v"), first.getCustomData());

		Endpoint second = endpoints.get(1);
		assertEquals("Harbor", second.getName());
		// Empty cells are read as null, not as empty strings, even for the id column.
		assertNull(second.getId());
		assertNull(second.getIpAddress());
		assertNull(second.getControlProtocol());
		assertNull(second.getCustomData());
	}

	@Test
	public void writesNullCellsEmptySoEveryColumnStaysInPlace() throws Exception {
		Endpoint full = new Endpoint();
		full.setName("Lagoon");
		full.setControlProtocol(ControlProtocol.POLYCOM_HTTP_HDX);
		full.setSignalingProtocol(SignalingProtocol.H323);
		full.setAddressStyle(AddressStyle.IP_ADDRESS);
		full.setCalendarType(CalendarType.EXCHANGE);
		full.setCalendarId("room@example.com");
		Endpoint nameOnly = new Endpoint();
		nameOnly.setName("Harbor");
		StringWriter writer = new StringWriter();
		CsvClientImpl<Endpoint> out = new CsvClientImpl<>(writer, Endpoint.class);
		// The header is written first so that the read-back can bind columns by name.
		out.writeHeader();
		// nameOnly is written first, so the row checked next is the one with the most nulls.
		out.writeBeans(Arrays.asList(nameOnly, full));

		// "\r?\n" accepts either line ending. Index 1 is nameOnly's row, and the limit of -1 keeps
		// trailing empty fields that split would otherwise drop. So 13 commas give 14 fields, one
		// per header column.
		assertEquals(14, writer.toString().split("\r?\n")[1].split(",", -1).length);
		List<Endpoint> endpoints = new CsvClientImpl<>(new StringReader(writer.toString()), Endpoint.class).readBeans();
		assertEquals("Harbor", endpoints.get(0).getName());
		// Null enum fields come back as null rather than as some default constant.
		assertNull(endpoints.get(0).getControlProtocol());
		assertNull(endpoints.get(0).getCalendarType());
		Endpoint read = endpoints.get(1);
		assertEquals(ControlProtocol.POLYCOM_HTTP_HDX, read.getControlProtocol());
		assertEquals(SignalingProtocol.H323, read.getSignalingProtocol());
		assertEquals(AddressStyle.IP_ADDRESS, read.getAddressStyle());
		assertEquals("room@example.com", read.getCalendarId());
		assertEquals(CalendarType.EXCHANGE, read.getCalendarType());
	}
}
