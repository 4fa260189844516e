/*
 * Holds a mutable copy of an Authenticators response's fields, plus two local state fields that
 * the response does not supply. A null authenticator leaves every string field null. toString
 * lists all fields, including the local state.
 */
package com.skt.tid.view.vo

import com.skt.tid.network.response.Authenticators

class AuthenticatorInfo(authenticator: Authenticators?) {
    var returnUri: String? = null
    var version: String? = null
    var icon: String? = null
    var applicationType: String? = null
    var uriType: String? = null
    var serviceName: String? = null
    var uri: String? = null
    var appId: String? = null
    var contentProvider: String? = null
    /**
     * Starts false and is never set here, so it must be updated by whoever checks installation.
     */
    var isAppInstalled: Boolean = false
    /**
     * Each instance gets its own fresh ProviderLoginState.
     */
    var providerLoginState: ProviderLoginState = ProviderLoginState()

    init {
        // Copies values once at construction, so later edits to either object do not reach the
        // other.
        authenticator?.let {
            returnUri = it.returnUri
            version = it.version
            icon = it.icon
            applicationType = it.applicationType
            uriType = it.uriType
            serviceName = it.serviceName
            uri = it.uri
            appId= it.appId
            contentProvider = it.contentProvider
        }
    }

    override fun toString(): String {
        return "AuthenticatorInfo(" +
            "returnUri=$returnUri, " +
            "version=$version, " +
            "icon=$icon, " +
            "applicationType=$applicationType, " +
            "uriType=$uriType, " +
            "serviceName=$serviceName, " +
            "uri=$uri, " +
            "appId=$appId, " +
            "contentProvider=$contentProvider, " +
            "isAppInstalled=$isAppInstalled, " +
            "providerLoginState=$providerLoginState" +
        ")"
    }
}
