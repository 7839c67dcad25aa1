/*
 * Reads the validity dates from the saved client certificate's PEM text. Text that does not parse
 * as an X.509 certificate makes generateCertificate throw a CertificateException out of
 * mtlsDateValidity.
 */
package ak.im.module

import ak.im.utils.OneTimeCertData
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date

object AkeyChatX509PrivateCA {
    /** Start and end of the saved client certificate's validity, or null without one. */
    fun mtlsDateValidity(): Array<Date>? {
        val pem = OneTimeCertData.savedCert() ?: return null
        val cert = CertificateFactory.getInstance("X.509")
            .generateCertificate(pem.byteInputStream()) as X509Certificate
        return arrayOf(cert.notBefore, cert.notAfter)
    }
}
