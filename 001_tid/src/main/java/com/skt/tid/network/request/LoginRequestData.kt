/*
 * Holds one login request: its redirect URI, extra parameters, state, nonce, authorization code
 * and code verifier, and supports both Parcel and Java serialization. A new instance gets fresh
 * random state and nonce values. The Parcel constructor must read the fields in the same order
 * that writeToParcel writes them.
 */
package com.skt.tid.network.request

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import java.security.SecureRandom

class LoginRequestData : Parcelable, Serializable {
    var redirectUri: String?

    var params: HashMap<String, String>? = null

    var state: String = newRandomToken()

    var nonce: String = newRandomToken()

    var authCode: String? = null

    var codeVerifier: String? = null

    @JvmOverloads
    constructor(redirectUri: String?, params: HashMap<String, String>? = null) {
        this.redirectUri = redirectUri
        this.params = params
    }

    constructor(`in`: Parcel) {
        redirectUri = `in`.readString()

        // A size of -1 marks a null map, as written by writeToParcel, while 0 gives an empty map.
        val size = `in`.readInt()
        if (size < 0) {
            params = null
        } else {
            params = HashMap<String, String>(size)
            // Entries are stored as read, null keys or values included
            @Suppress("UNCHECKED_CAST")
            val entries = params as HashMap<String?, String?>
            for (i in 0 until size) {
                entries.put(`in`.readString(), `in`.readString())
            }
        }

        // If the parcel holds null here, toString stores the text "null", because state and nonce
        // cannot be null.
        this.state = `in`.readString().toString()
        this.nonce = `in`.readString().toString()
        this.authCode = `in`.readString()
        this.codeVerifier = `in`.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(redirectUri)
        if (params == null) {
            dest.writeInt(-1)
        } else {
            val size = params!!.size
            dest.writeInt(size)
            val entrySet = params!!.entries
            for (entry in entrySet) {
                dest.writeString(entry.key)
                dest.writeString(entry.value)
            }
        }
        dest.writeString(state)
        dest.writeString(nonce)
        dest.writeString(authCode)
        dest.writeString(codeVerifier)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR: LoginRequestDataCreator = LoginRequestDataCreator()

        // Unpredictable non-negative numeric token for state and nonce
        private fun newRandomToken(): String = (SecureRandom().nextLong() ushr 1).toString()
    }
}
