package vc.bjn.catalyst.data.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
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
		String csv = "id,name,ipAddress,port,listenerServiceId,controlProtocol,signalingProtocol,dialStyle,addressStyle,username,password,calendarId,calendarType,customData\n"
				+ "e1,Lagoon,127.0.0.1,8080,ls1,TANDBERG_HTTP,SIP,IP_PLUS,HOSTNAME,admin,{aes}x,room@example.com,EXCHANGE,\"{\"\"k\"\":\"\"v\"\"}\"\n"
				+ ",Harbor,,,,,,,,,,,,\n";
		List<Endpoint> endpoints = new CsvClientImpl<>(new StringReader(csv), Endpoint.class).readBeans();

		assertEquals(2, endpoints.size());
		Endpoint first = endpoints.get(0);
		assertEquals("e1", first.getId());
		assertEquals("Lagoon", first.getName());
		assertEquals(InetAddress.getByName("127.0.0.1"), first.getIpAddress());
		assertEquals(Integer.valueOf(8080), first.getPort());
		assertEquals("ls1", first.getListenerServiceId());
		assertEquals(ControlProtocol.TANDBERG_HTTP, first.getControlProtocol());
		assertEquals(SignalingProtocol.SIP, first.getSignalingProtocol());
		assertEquals("IP_PLUS", first.getDialStyle());
		assertEquals(AddressStyle.HOSTNAME, first.getAddressStyle());
		assertEquals("admin", first.getUsername());
		assertEquals("{aes}x", first.getPassword());
		assertEquals("room@example.com", first.getCalendarId());
		assertEquals(CalendarType.EXCHANGE, first.getCalendarType());
		assertEquals(Collections.singletonMap("k", "v"), first.getCustomData());

		Endpoint second = endpoints.get(1);
		assertEquals("Harbor", second.getName());
		assertNull(second.getId());
		assertNull(second.getIpAddress());
		assertNull(second.getControlProtocol());
		assertNull(second.getCustomData());
	}
}
