/*
 * Supplies Gson with the TokenInfo type through a TypeToken subclass.
 */
package com.skt.tid.network

import com.google.gson.reflect.TypeToken
import com.skt.tid.network.response.TokenInfo

class TokenInfoType: TypeToken<TokenInfo>()
