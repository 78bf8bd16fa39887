/*
 * Gson type token that fixes the reply type of token registration as nullable Boolean.
 */
package com.drabetec.link.services

import com.google.gson.reflect.TypeToken

class RegisterPushTokenType : TypeToken<Boolean?>()
