package fire.util.http;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.ssl.TrustStrategy;

/**
 *   Leave server cert checks to the default trust managers
 * A Strategy that adds no trust shortcuts of its own
 */
public class TrustAllStrategy implements TrustStrategy {
    /**
     * Returning false adds no trust of its own. Certificates are then checked by the default trust
     * managers, as the class comment says.
     */
    @Override
    public boolean isTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        return false;
    }
}
