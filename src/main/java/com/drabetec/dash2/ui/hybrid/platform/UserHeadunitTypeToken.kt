/*
 * Gives Gson the VUserHeadunit type, so that JSON can be parsed into that class.
 */
package com.drabetec.dash2.ui.hybrid.platform

import com.google.gson.reflect.TypeToken

import net.valderex.services.users.headunit.VUserHeadunit

class UserHeadunitTypeToken : TypeToken<VUserHeadunit>()
