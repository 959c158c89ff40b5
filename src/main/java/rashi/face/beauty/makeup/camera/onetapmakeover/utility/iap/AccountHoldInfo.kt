/*
 * Gson model for account-hold data whose token is kept encoded and is decoded with StringXORer's
 * default key on every getToken call.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.renvivel.billing.StringXORer

class AccountHoldInfo {
    @SerializedName("token")
    private var token: String? = null

    @SerializedName("purchaseId")
    val purchaseId: String? = null

    fun getToken(): String {
        return StringXORer.decode(token, StringXORer.DEFAULT_KEY)
    }

    companion object {
        /**
         * Fields absent from the JSON stay null.
         */
        fun fromJson2(json: String): AccountHoldInfo {
            return Gson().fromJson(json, AccountHoldInfo::class.java)
        }
    }
}
