/*
 * Success delivers a String result, and failures arrive through the inherited onFailure.
 */
package com.skt.tid.view

interface ILoginResult : AuthFailResult {
    fun onResponse(result: String)
}
