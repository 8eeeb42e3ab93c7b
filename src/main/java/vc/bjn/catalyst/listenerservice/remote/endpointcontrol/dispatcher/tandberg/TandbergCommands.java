/*
 * Turns command strings into XML command documents for an endpoint's XML API. Each of dial,
 * disconnectAllTCEndpoints and disconnectAllFEndpoints makes a command string and passes it to
 * buildDocument. buildDocument splits the string into words. Each bare word becomes a nested
 * element, and each "Key:value" word becomes a leaf element whose text is the value, placed under
 * the current innermost element. That innermost element is then marked command="True". For
 * example, "Command Dial Number:1234 Protocol:SIP" becomes <Command><Dial
 * command="True"><Number>1234</Number><Protocol>SIP</Protocol></Dial></Command>.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import com.google.common.collect.ImmutableMap;

import java.text.MessageFormat;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vc.bjn.catalyst.common.enums.SignalingProtocol;

public final class TandbergCommands {

    private TandbergCommands() {}

    private static final String COMMAND_DISCONNECT_TC = "Command Call DisconnectAll";
    private static final String COMMAND_DISCONNECT_F = "Command ConferenceDisconnect";
    private static final String COMMAND_DIAL_FORMAT = "Command Dial Number:{0}";
    private static final String COMMAND_DIAL_FORMAT_PROTOCOL = "Command Dial Number:{0} Protocol:{1}";
    private static final String TRUE = "True";
    private static final String COMMAND_ATTR = "command";
    /**
     * Words are split on runs of whitespace, so a space inside a value starts a new word.
     */
    private static final Pattern ELEMENT_PATTERN = Pattern.compile("\\s+");
    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile(":");
    private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();
    /**
     * One shared DocumentBuilder is used by every call; DocumentBuilder is not guaranteed
     * thread-safe, so callers synchronize on it.
     */
    private static final DocumentBuilder BUILDER;

    /**
     * Only SIP and H323 have names here. These names fill the Protocol value in the dial command.
     */
    private static final Map<SignalingProtocol, String> SIGNALING_PROTOCOLS =
            ImmutableMap.of(SignalingProtocol.SIP, "SIP", SignalingProtocol.H323, "H323");

    static {
        try {
            // Runs once when the class loads. A configuration failure is rethrown unchecked, so
            // the class fails to initialise.
            BUILDER = FACTORY.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    public static Document disconnectAllTCEndpoints() {
        return buildDocument(COMMAND_DISCONNECT_TC);
    }

    public static Document disconnectAllFEndpoints() {
        return buildDocument(COMMAND_DISCONNECT_F);
    }

    public static Document dial(String dialString, SignalingProtocol signalingProtocol) {

        // With a null protocol, the format has only {0}. The empty second argument is passed but
        // never used, and the command has no Protocol element.
        String format = signalingProtocol == null ? COMMAND_DIAL_FORMAT : COMMAND_DIAL_FORMAT_PROTOCOL;
        String signalingProtocolString = signalingProtocol == null ? "" : SIGNALING_PROTOCOLS.get(signalingProtocol);
        String commandString = MessageFormat.format(format, dialString, signalingProtocolString);

        return buildDocument(commandString);
    }

    private static Document buildDocument(String commandString) {

        Document d;
        // Only document creation is locked. The tree is then built on the new Document, which no
        // other call can see.
        synchronized (BUILDER) {
            d = BUILDER.newDocument();
        }

        String[] tokens = ELEMENT_PATTERN.split(commandString);
        Node appendTarget = d;

        for (String token : tokens) {

            // Only the first colon splits the token, so a value such as "sip:a@b" is kept whole.
            String[] attributeKeyValuePair = ATTRIBUTE_PATTERN.split(token, 2);

            // A "Key:value" word adds a leaf under the current target and leaves the target where
            // it is. In "Dial Number:1 Protocol:SIP", both leaves therefore sit under Dial.
            if(attributeKeyValuePair.length > 1) {
                Element el = d.createElement(attributeKeyValuePair[0]);
                el.setTextContent(attributeKeyValuePair[1]);
                appendTarget.appendChild(el);
            }  else {
                // A bare word becomes the new insertion point, so consecutive bare words nest:
                // "Command Call DisconnectAll" gives Command > Call > DisconnectAll.
                Element el = d.createElement(token);
                appendTarget.appendChild(el);
                appendTarget = el;
            }

        }

        // Mark the innermost command element with the command="True" attribute
        if(appendTarget instanceof Element) {
            ((Element) appendTarget).setAttribute(COMMAND_ATTR, TRUE);
        }

        return d;
    }

}
