/*
 * Gson type token that fixes the reply type of token deregistration as nullable Boolean.
 */
package com.drabetec.link.services

import com.google.gson.reflect.TypeToken

class UnregisterOldPushTokenType : TypeToken<Boolean?>()
