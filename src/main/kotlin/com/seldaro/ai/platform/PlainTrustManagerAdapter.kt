/*
 * Lets a plain X509TrustManager stand where the extended trust manager type is required, keeping
 * no state beyond the wrapped reference. All six trust checks and the issuer list go straight to
 * that instance, so its verdicts and exceptions reach the caller unchanged.
 */
package com.seldaro.ai.platform

import java.net.Socket
import java.security.cert.X509Certificate
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager

// Presents a plain `X509TrustManager` as an `X509ExtendedTrustManager`.
// The socket / SSLEngine variants ignore their extra argument and
// delegate to the 2-arg checks of the wrapped trust manager.
internal class PlainTrustManagerAdapter(private val plain: X509TrustManager) : X509ExtendedTrustManager() {
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
        plain.checkClientTrusted(chain, authType)
    }

    /**
     * The socket may be null and is never read, so null and non-null calls behave the same.
     */
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String, socket: Socket?) {
        plain.checkClientTrusted(chain, authType)
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String, engine: SSLEngine?) {
        plain.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        plain.checkServerTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String, socket: Socket?) {
        plain.checkServerTrusted(chain, authType)
    }

    /**
     * A certificate exception thrown by the wrapped manager is not caught here and reaches the
     * caller as is.
     */
    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String, engine: SSLEngine?) {
        plain.checkServerTrusted(chain, authType)
    }

    /**
     * The wrapped manager's issuer array is returned as it stands.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = plain.acceptedIssuers
}
