/*
 * Builds a short-lived, RS256-signed JSON Web Token that describes the subscription stored as
 * being on account hold, and declares the response model for that check. buildAccountHoldToken
 * reads the hold info and an optional order id from IAPPreferences. It puts them in custom claims
 * next to a fixed issuer, audience and subject, then signs with the RSA private key that
 * loadPrivateKey rebuilds from a string resource.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networkmanager.request

import com.android.vending.billing.util.Base64
import com.android.vending.billing.util.Base64DecoderException
import com.google.gson.annotations.SerializedName
import com.renvivel.billing.XorCodec
import com.renvivel.model.Model
import com.pf.common.utility.DisplayUtils
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import java.security.Key
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Calendar
import java.util.HashMap
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPPreferences

object CheckAccountHoldTask {

    @Throws(Base64DecoderException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun buildAccountHoldToken(): String {
        val expiration = Calendar.getInstance()
        // The token expires five minutes after it is built, so a verifier that checks exp rejects
        // a token issued at 10:00 after 10:05.
        expiration.add(Calendar.MINUTE, 5)
        // Account hold info must already be stored; otherwise !! throws a NullPointerException
        // before any signing happens.
        val accountHoldInfo = IAPPreferences.getAccountHoldInfo()!!
        val claim = HashMap<String, Any?>()
        claim["packageName"] = "rashi.face.beauty.makeup.camera.onetapmakeover"
        claim["subscriptionId"] = accountHoldInfo.purchaseId
        claim["token"] = accountHoldInfo.getToken()
        // orderId is added only when one is stored, so otherwise the claim is absent rather than
        // null.
        if (IAPPreferences.getOrderId() != null) {
            claim["orderId"] = IAPPreferences.getOrderId()
        }
        // addClaims merges the custom claims with the standard ones set above. compact() returns
        // header.payload.signature as three dot-separated Base64URL parts.
        return Jwts.builder()
                .setIssuer("ymk")
                .setAudience("renvivel")
                .setSubject("iap_account_hold")
                .setIssuedAt(Calendar.getInstance().time)
                .setExpiration(expiration.time)
                .addClaims(claim)
                .signWith(SignatureAlgorithm.RS256, loadPrivateKey())
                .compact()
    }

    @Throws(Base64DecoderException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun loadPrivateKey(): Key {
        // XorCodec decodes the resource with its default key into Base64 text. The decoded bytes
        // must form a PKCS#8 RSA private key, and bad Base64 or bad key data surfaces as the
        // declared exceptions.
        val c = XorCodec.decode(DisplayUtils.getString(R.string.iap_account_hold), XorCodec.defaultKey)
        val keyBytes = Base64.decode(c)
        val keySpec = PKCS8EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePrivate(keySpec)
    }

    /**
     * This response model maps the JSON field code. 300 is the Kotlin default value when the model
     * is constructed without one.
     */
    data class AccountHoldStatus(@SerializedName("code") private val code: Int = 300) : Model()
}
