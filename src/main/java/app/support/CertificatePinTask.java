/*
 * Loads the bundled certificate resource, follows its issuer chain against an index built from
 * that same certificate, and returns the SHA-256 fingerprint of the first certificate as
 * colon-separated lowercase hex. computePinChain does the work. doInBackground runs it off the
 * main thread and turns any exception into its message string, so the caller gets back either a
 * fingerprint or error text. certificateSha256 and toHexWithColons produce and format the digest.
 */
package app.support;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLPeerUnverifiedException;

import sv.com.cuscatlan.R;

public class CertificatePinTask extends AsyncTask<Context, Void, String> {
    /**
     * Upper bound on issuer steps; if the loop runs out without returning, the chain is reported
     * as too long.
     */
    public static final int MAX_SIGNING_DEPTH = 9;

    public static String computePinChain(Context context) throws IOException, CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream cert = context.getResources().openRawResource(R.raw.certificate);
        X509Certificate ca = (X509Certificate) cf.generateCertificate(cert);
        // The chain holds only the loaded certificate, and the index is built from that same
        // certificate.
        List chain = Arrays.asList(ca);
        cert.close();
        CertificateIndex certificateIndex = new CertificateIndex(ca);

        boolean issuerFound = false;
        // Pool of candidates not yet placed in the chain; removeFirst below moves the starting
        // certificate out, which leaves the pool empty for a one-certificate chain.
        Deque<Certificate> rawCertificates = new ArrayDeque<>(chain);
        List<Certificate> certificates = new ArrayList<>();

        // Pick out a trusted chain of certificates.
        certificates.add(rawCertificates.removeFirst());
        findTrusted:
        for (int i = 0; i < MAX_SIGNING_DEPTH; i++) {
            // Find a cert in the collection that signed the most-recently-added certificate.
            X509Certificate certificate = (X509Certificate) certificates.get(certificates.size() - 1);
            X509Certificate signed = null;

            // Check our precomputed indexes of certificates by their subject.
            Set<X509Certificate> indexedCertificates
                    = certificateIndex.bySubject.get(certificate.getIssuerX500Principal());
            // The first indexed certificate whose key verifies this one's signature is taken as
            // its signer; verification failures are swallowed and the next candidate is tried.
            if (indexedCertificates != null) {
                for (X509Certificate indexedCertificate : indexedCertificates) {
                    PublicKey publicKey = indexedCertificate.getPublicKey();
                    try {
                        certificate.verify(publicKey);
                        signed = indexedCertificate;
                        break;
                    } catch (Exception ignored) { }
                }
            }

            if (signed != null) {
                // The signer is appended unless it is the starting certificate itself, so a
                // self-signed start is not listed twice.
                if (certificates.size() > 1 || !certificate.equals(signed)) {
                    certificates.add(signed);
                }
                // Keep following issuers until a self-signed root is reached.
                if (!certificateIndex.isIssuedBy(signed, signed)) {
                    // Records that at least one trusted issuer was found, so a later dead end does
                    // not throw.
                    issuerFound = true;
                    continue;
                }
            } else {
                // Find a certificate among the remaining ones that signed this one.
                for (Iterator<Certificate> iterator = rawCertificates.iterator(); iterator.hasNext(); ) {
                    X509Certificate toVerify = (X509Certificate) iterator.next();
                    if (certificateIndex.isIssuedBy(certificate, toVerify)) {
                        iterator.remove();
                        certificates.add(toVerify);
                        break findTrusted;
                    }
                }
                // If no issuer was found at all, that's a bad chain and should fail.
                if (!issuerFound) {
                    throw new SSLPeerUnverifiedException("Failed to find a trusted cert that signed " + certificate);
                }
            }
            // Reached when the signer is self-signed, or when no signer was found after an earlier
            // issuer; in both cases this pass returns.
            int nonX509 = 0;
            String s = "";
            // Only the first certificate of the chain is hashed.
            for (int j = 0; j < 1; j++) {
                if (certificates.get(j) instanceof X509Certificate) {
                    X509Certificate elem = (X509Certificate) certificates.get(j);
                    String hash = certificateSha256(elem);
                    // With j fixed at 0, the hash is used as it is, with no slash.
                    s += j == 0 ? hash : (hash + "/");
                } else {
                    nonX509++;
                }
            }
            // Fails only when nothing was hashed because the certificate was not X.509.
            if (nonX509 > 0 && s.equals("")) {
                throw new CertificateEncodingException("Certificate pinning requires X509 certificates");
            }
            return s;
        }
        throw new SSLPeerUnverifiedException("Certificate chain too long: " + certificates);
    }

    public static String certificateSha256(X509Certificate certificate) throws CertificateEncodingException {
        // Hashes the DER encoding of the whole certificate, not just its public key.
        byte[] encoded = certificate.getEncoded();
        try {
            return toHexWithColons(MessageDigest.getInstance("SHA-256").digest(encoded));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so its absence is treated as impossible.
            throw new AssertionError(e);
        }
    }

    public static String toHexWithColons(byte[] bytes) {
        StringBuilder buffer = new StringBuilder(bytes.length);
        Formatter hex = new Formatter(buffer);
        for (int i = 0; i < bytes.length; i++) {
            // Each byte becomes two lowercase hex digits, separated by colons with none after the
            // last: bytes 0x0a and 0xff give 0a:ff.
            hex.format(i + 1 < bytes.length ? "%02x:" : "%02x", bytes[i]);
        }
        return buffer.toString();
    }

    @Override
    public String doInBackground(Context... contexts) {
        try {
            // Only the first context is used.
            return computePinChain(contexts[0]);
        } catch (IOException e) {
            // Errors come back as their message text through the same String result a fingerprint
            // uses.
            return "" + e.getMessage();
        } catch (CertificateException e) {
            return "" + e.getMessage();
        } catch (Exception e) {
            return "" + e.getMessage();
        }
    }
}
