/*
 * Lets commons-httpclient 3 answer NTLM challenges by wrapping HttpClient 4's NTLMScheme.
 * processChallenge hands each WWW-Authenticate challenge to the wrapped scheme. authenticate then
 * converts the old client's credentials to HttpClient 4 NTCredentials and returns the header value
 * the wrapped scheme builds. The wrapped scheme holds the handshake state between these calls, so
 * calls on one instance have to follow the server's challenges in order.
 */
package vc.bjn.catalyst.listenerservice.remote.http;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthChallengeParser;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.MalformedChallengeException;
import org.apache.http.auth.AUTH;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;

/**
 * NTLM (v1 and v2) for commons-httpclient 3, which Axis2 uses: the old client's {@link AuthScheme} handing the NTLM
 * messages to HttpClient 4's NTLM engine. Answers a bare "NTLM" challenge with a type 1 message and a type 2
 * challenge with a type 3 message.
 */
public class BackportedNTLMScheme implements AuthScheme {

    private final NTLMScheme ntlm = new NTLMScheme();

    @Override
    public void processChallenge(String challenge) throws MalformedChallengeException {
        // A challenge for any other scheme, such as Basic, is refused here. The comparison ignores
        // case, so "NTLM" matches "ntlm".
        if (!getSchemeName().equalsIgnoreCase(AuthChallengeParser.extractScheme(challenge))) {
            throw new MalformedChallengeException("Invalid NTLM challenge: " + challenge);
        }
        try {
            // The wrapped scheme parses a header rather than a string, so the raw challenge is put
            // into a WWW-Authenticate header. Its parse failure is rethrown as the old client's
            // exception type.
            ntlm.processChallenge(new BasicHeader(AUTH.WWW_AUTH, challenge));
        } catch (org.apache.http.auth.MalformedChallengeException e) {
            throw new MalformedChallengeException(e.getMessage(), e);
        }
    }

    @Override
    public String getSchemeName() {
        return "ntlm";
    }

    @Override
    public String getParameter(String name) {
        // NTLM challenges carry no named parameters, so every name gives null.
        return null;
    }

    @Override
    public String getRealm() {
        return null;
    }

    @Override
    @Deprecated
    public String getID() {
        return getSchemeName();
    }

    @Override
    public boolean isConnectionBased() {
        // NTLM authenticates the connection rather than each request.
        return true;
    }

    @Override
    public boolean isComplete() {
        // Completion is whatever the wrapped scheme's handshake state reports.
        return ntlm.isComplete();
    }

    @Override
    @Deprecated
    public String authenticate(Credentials credentials, String method, String uri) throws AuthenticationException {
        org.apache.http.auth.NTCredentials ntCredentials;
        if (credentials instanceof NTCredentials) {
            NTCredentials nt = (NTCredentials) credentials;
            ntCredentials = new org.apache.http.auth.NTCredentials(nt.getUserName(), nt.getPassword(), nt.getHost(), nt.getDomain());
        } else if (credentials instanceof UsernamePasswordCredentials) {
            UsernamePasswordCredentials plain = (UsernamePasswordCredentials) credentials;
            // Plain username and password credentials have no workstation or domain, so both go in
            // as null.
            ntCredentials = new org.apache.http.auth.NTCredentials(plain.getUserName(), plain.getPassword(), null, null);
        } else {
            throw new AuthenticationException("NTLM needs username and password credentials, not " + credentials.getClass().getName());
        }
        try {
            // The request exists only because the wrapped API wants one; it carries just the
            // method and URI. Only the header's value is returned, without its name.
            return ntlm.authenticate(ntCredentials, new BasicHttpRequest(method, uri)).getValue();
        } catch (org.apache.http.auth.AuthenticationException e) {
            throw new AuthenticationException(e.getMessage(), e);
        }
    }

    @Override
    public String authenticate(Credentials credentials, HttpMethod method) throws AuthenticationException {
        // Uses the method name and path.
        return authenticate(credentials, method.getName(), method.getPath());
    }
}
