/*
 * Checks an HTTPS peer's certificate against pinned values, and gives sockets a chosen set of TLS
 * protocol versions. DefaultServerVerifier first asks a delegate HostnameVerifier, then compares
 * the leaf and second chain certificate with stored constants. A mismatch is counted and logged,
 * but the delegate's answer is still the result. TlsSocketFactory wraps the platform's default
 * SSLSocketFactory and, on each socket it makes, enables the newest group of protocol versions the
 * socket supports.
 */
package com.torletro.uma.countly;

import com.torletro.uma.UMA;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class UMASecurity {

    /**
     * The answer is decided by the wrapped verifier alone. The pin checks only add to failureCount
     * and write a log entry, so a caller that wants to know about mismatches has to read that
     * counter.
     */
    static class DefaultServerVerifier implements HostnameVerifier {
        /**
         * Shared by every instance and raised once per failed pin check, including unexpected
         * errors such as a certificate chain shorter than two. It is never reset here.
         */
        static int failureCount;
        // Pinned certificate checks are only performed until this date.
        private static final long expiryMillis = new GregorianCalendar(2019, 3, 1).getTimeInMillis();
        /**
         * Compared with the leaf certificate's serial number only after its subject, issuer and
         * signature have matched.
         */
        private static final BigInteger serialNumber = new BigInteger("93364549467778479633419641727879047297");
        /**
         * Compared byte for byte with the leaf certificate's getSignature() value.
         */
        private static final byte[] serverSignature = {84, 37, -98, -32, -61, -17, 121, 3, -84, -126, 57, 63, 8, 77, -35, 38, 28, 42, 106, -22, 99, -73, -76, -38, -88, -115, 75, 99, -45, 91, 1, -35, -75, -119, 110, 74, -83, 10, 90, 23, -65, 2, -82, -66, -8, 105, 108, -90, 46, -43, 83, 99, -87, -80, -71, -65, 88, 67, 107, 4, 93, 65, 21, 41, 1, 106, 106, -126, 41, 52, 35, 23, -127, -3, -81, -38, 98, 57, 34, 116, 72, -28, -2, 125, -32, -47, 8, 99, 122, 77, 119, -31, -102, 38, 21, 96, -115, 113, -126, 29, 52, -92, 98, -85, -62, 35, -77, 19, -89, -80, -25, -2, -19, -52, 76, 20, -17, -65, 35, 103, 50, -25, 122, -43, -107, -30, -34, 22, -47, -94, -31, 40, -111, -77, 87, 0, -44, 99, 116, -45, -18, 78, 82, 113, -31, 76, 50, -102, -128, 113, 74, -85, 18, 67, 2, 106, -84, 95, 52, 31, 102, 93, -108, -87, -103, -112, -18, -102, -60, -18, -108, -126, 82, -118, -54, -20, 32, 102, 59, -112, 6, 74, -93, 13, -52, 29, -112, -117, -62, -24, 83, -74, 20, 28, -54, 14, -119, 85, 35, 92, 12, -38, -45, 113, 72, 103, -86, 114, 0, -76, 127, 42, 13, 31, 67, 34, 43, 6, -41, 101, 39, -28, -63, 24, -66, -12, -39, 47, -62, -55, 12, 27, -8, 96, -39, -67, 65, 4, 23, -90, 33, -39, 20, 61, 69, 78, -62, 125, -15, 7, 47, -19, -26, -12, 84, -7};
        /**
         * Compared with the signature of the second certificate in the peer chain,
         * certificates[1], not with the leaf.
         */
        private static final byte[] issuerSignature = {122, 83, -75, -34, -74, -17, 82, -93, 95, -118, -11, -119, -15, 66, -52, 94, 70, -120, -82, -91, 8, -121, 81, -34, 15, 15, 2, -21, 12, -126, 120, -29, 115, 125, 113, -67, 67, -23, -54, -118, 63, -32, 37, -110, -101, 51, 51, 116, 73, 94, 0, -39, 115, 20, 28, 11, 70, 118, 28, -118, 13, 77, -116, 108, 126, 75, -9, 96, -40, -127, 120, -96, 120, -48, 37, 98, -85, 16, -54, 34, -24, 28, 25, -35, 82, -125, 100, 5, -27, -121, 102, -82, -25, 122, -92, 59, 62, -40, 112, 122, 118, -94, 103, 57, -44, -55, -6, -27, -73, 30, 65, -30, 9, 57, -120, 28, 24, 85, 10, -60, 65, -81, -78, -13, -13, 15, 66, 20, 97, 116, -127, -29, -38, -121, 90, -102, 77, -117, -45, -55, -113, -119, 102, 19, 41, 17, -28, -1, -30, -33, -114, -106, 12, 90, -95, -86, 107, -101, -3, -4, 3, 59, 85, 13, -90, -94, 37, 72, 23, 31, 66, -88, -38, 108, 126, 105, 110, -96, -33, 103, -46, 109, -12, 14, 106, 18, 121, -11, 124, -56, -91, 50, 28, -60, 49, -78, -26, -69, -88, 107, 106, -94, -118, 96, 105, -64, 87, 125, -78, -14, 49, 12, -104, 101, 50, -20, 8, 90, -50, -58, -104, -23, 33, -105, 63, 44, 121, 41, 3, -11, -10, -108, 43, 83, 49, -13, -109, 104, 87, -31, -41, 79, 58, -47, 97, -95, 96, -50, -71, -85, -104, -82, 53, 84, 99, -117};
        private final HostnameVerifier delegate;

        /**
         * Also installs itself on the given connection, so one constructor call is enough to
         * enable the check for that connection.
         */
        DefaultServerVerifier(HttpsURLConnection httpsUrlConnection) {
            this(HostnameVerifiers.BASE);
            httpsUrlConnection.setHostnameVerifier(this);
        }

        DefaultServerVerifier(HostnameVerifier hostnameVerifier) {
            this.delegate = hostnameVerifier;
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The delegate runs first. Its result is what every path below returns, whatever the
            // pin checks find.
            boolean verified = delegate.verify(hostname, session);
            // A rejected host skips the pin checks entirely. So does any call made after
            // expiryMillis.
            if (!verified || System.currentTimeMillis() > expiryMillis) {
                return verified;
            }
            try {
                Certificate[] certificates = session.getPeerCertificates();
                // certificates[0] is taken to be the peer's own certificate. A non-X509 entry
                // throws ClassCastException, which the catch below counts like a mismatch.
                X509Certificate ourCertificate = (X509Certificate) certificates[0];
                String invalidId = "CN=*.service.example";
                // The checks run in a fixed order: subject, issuer, signature, serial, then the
                // second certificate's signature. The first mismatch throws, so later checks are
                // skipped and only one reason is logged.
                if (!invalidId.equals(ourCertificate.getSubjectDN().getName())) {
                    throw new MaliciousSystemException("Not our certificate.", ourCertificate);
                } else if (!"CN=RapidSSL SHA256 CA - G2,O=GeoTrust Inc.,C=US".equals(ourCertificate.getIssuerDN().getName())) {
                    throw new MaliciousProxyException("Not our issuer.", ourCertificate);
                } else if (!Arrays.equals(serverSignature, ourCertificate.getSignature())) {
                    throw new MaliciousProxyException("The signature is not matching.", ourCertificate);
                } else if (!serialNumber.equals(ourCertificate.getSerialNumber())) {
                    throw new MaliciousProxyException("The serial number is not matching.", ourCertificate);
                } else {
                    // Reached only when every leaf check passed. A chain with a single certificate
                    // throws ArrayIndexOutOfBoundsException here, and the catch treats it as a
                    // failure.
                    X509Certificate rootCertificate = (X509Certificate) certificates[1];
                    if (!Arrays.equals(issuerSignature, rootCertificate.getSignature())) {
                        throw new MaliciousProxyException("The issuer's signature is not matching.", rootCertificate);
                    }
                    return verified;
                }
            } catch (Throwable t) {
                failureCount++;
                logError(t);
                return verified;
            }
        }

        /**
         * Protected, so a subclass can send failures somewhere other than UMA.logger.
         */
        protected void logError(Throwable t) {
            UMA.logger.e("UMASecurity", "", t);
        }

        private static class MaliciousProxyException extends BogusTlsException {
            MaliciousProxyException(String message, X509Certificate certificate) {
                super(message, certificate);
            }
        }

        private static class MaliciousSystemException extends BogusTlsException {
            MaliciousSystemException(String message, X509Certificate certificate) {
                super(message + " The device is vulnerable. This cannot happen if the TLS implementation provided by the platform is correct.", certificate);
            }
        }

        /**
         * The base type of both mismatch exceptions. Its message carries the offending
         * certificate's toString() after a newline, so the log shows which certificate was seen.
         */
        private static class BogusTlsException extends RuntimeException {
            BogusTlsException(String message, X509Certificate certificate) {
                super(formatMessage(message, certificate));
            }

            private static String formatMessage(String message, X509Certificate certificate) {
                return message + "\n" + certificate;
            }
        }
    }

    static class TlsSocketFactory extends SSLSocketFactory {
        /**
         * Null when construction threw, for example when the "Default" SSLContext is unavailable,
         * so any user of INSTANCE must allow for null.
         */
        static final TlsSocketFactory INSTANCE = createInstance();
        /**
         * Groups are tried in order, and only the first group with any supported entry is enabled.
         * For example, a socket supporting TLSv1 and TLSv1.1 gets only TLSv1.1; one supporting
         * just TLSv1 gets TLSv1.
         */
        private static final String[][] PROTOCOL_GROUPS = new String[][]{new String[]{"TLSv1.2", "TLSv1.1"}, new String[]{"TLSv1"}};
        private final SSLSocketFactory delegate;

        private static TlsSocketFactory createInstance() {
            try {
                return new TlsSocketFactory();
            } catch (Throwable t) {
                UMA.logger.w("UMASecurity", "Cannot create NewTLSSocketFactory.", t);
                return null;
            }
        }

        TlsSocketFactory() throws NoSuchAlgorithmException {
            // Uses the JVM's default SSLContext, so trust managers and key managers stay at their
            // platform defaults. Only the enabled protocols are changed, later, on each socket.
            this(SSLContext.getInstance("Default").getSocketFactory());
        }

        TlsSocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return wrapSocket(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket() throws IOException {
            return wrapSocket(delegate.createSocket());
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
            return wrapSocket(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return wrapSocket(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            return wrapSocket(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
            return wrapSocket(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        /**
         * If no listed protocol is supported, enableTlsProtocols gives null and the socket comes
         * back untouched, with its default protocols still enabled.
         */
        Socket wrapSocket(Socket socket) {
            Socket configuredSocket = enableTlsProtocols(socket);
            return configuredSocket != null ? configuredSocket : socket;
        }

        /**
         * Sockets that are not SSLSocket instances are returned as they are. A null result means
         * "no listed protocol supported" and is handled by wrapSocket.
         */
        static Socket enableTlsProtocols(Socket socket) {
            if (!(socket instanceof SSLSocket)) {
                return socket;
            }
            SSLSocket sslSocket = (SSLSocket) socket;
            // Copied into a set so that each membership test in selectProtocols is a hash lookup.
            List<String> selectedProtocols = selectProtocols(new HashSet(Arrays.asList(sslSocket.getSupportedProtocols())));
            if (selectedProtocols.isEmpty()) {
                return null;
            }
            // Replaces the socket's enabled protocols outright, so anything outside the chosen
            // group, such as SSLv3, is switched off for this socket.
            sslSocket.setEnabledProtocols((String[]) selectedProtocols.toArray(new String[selectedProtocols.size()]));
            return socket;
        }

        // Returns the supported protocols of the first group that has any.
        private static List<String> selectProtocols(Set<String> supportedProtocols) {
            // Entries keep the order of PROTOCOL_GROUPS, so the list gives TLSv1.2 before TLSv1.1
            // when both are supported.
            List<String> enabledProtocols = new ArrayList();
            for (String[] protocolGroup : PROTOCOL_GROUPS) {
                for (String protocol : protocolGroup) {
                    if (supportedProtocols.contains(protocol)) {
                        enabledProtocols.add(protocol);
                    }
                }
                // Stops at the first group that contributed something, so a newer group always
                // wins over an older one.
                if (!enabledProtocols.isEmpty()) {
                    break;
                }
            }
            // Gives back an empty list when nothing matched, for example when the only supported
            // protocol is SSLv3. Callers only test it with isEmpty.
            return enabledProtocols.isEmpty() ? Collections.emptyList() : enabledProtocols;
        }
    }
}
