/*
 * Indexes certificates by subject name so that a signer can be looked up by the issuer name of the
 * certificate it signed, and checks whether one certificate was signed by another.
 */
package app.support;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class CertificateIndex {
  /**
   * Each subject maps to a LinkedHashSet, so certificates that share a subject are each kept once,
   * in the order given.
   */
  public final Map<X500Principal, Set<X509Certificate>> bySubject = new LinkedHashMap<>();

  public CertificateIndex(X509Certificate... rootCertificates) {
    for (X509Certificate rootCertificate : rootCertificates) {
      X500Principal subjectX500Principal = rootCertificate.getSubjectX500Principal();
      Set<X509Certificate> certificates = bySubject.get(subjectX500Principal);
      if (certificates == null) {
        certificates = new LinkedHashSet<>(1);
        bySubject.put(subjectX500Principal, certificates);
      }
      certificates.add(rootCertificate);
    }
  }

  /** Returns true if {@code certificate} names {@code issuer} as its issuer and was signed with its key. */
  public final boolean isIssuedBy(X509Certificate certificate, X509Certificate issuer) {
    // The name check comes first, so verify runs only when the issuer's subject matches; any
    // GeneralSecurityException from verify counts as not issued.
    if (!certificate.getIssuerDN().equals(issuer.getSubjectDN())) return false;
    try {
      certificate.verify(issuer.getPublicKey());
      return true;
    } catch (GeneralSecurityException e) {
      return false;
    }
  }

  /**
   * Two indexes are equal when they hold the same subject-to-certificate sets, and hashCode uses
   * the same map so that it agrees with equals.
   */
  @Override public boolean equals(Object obj) {
    return obj == this || (obj instanceof CertificateIndex && ((CertificateIndex) obj).bySubject.equals(this.bySubject));
  }

  @Override public int hashCode() {
    return bySubject.hashCode();
  }
}
