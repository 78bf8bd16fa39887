/*
 * Holds a method name and its string arguments, empty by default.
 */
package com.drabetec.link.ui.hybrid.platform

class MethodCall(val method : String, val arguments : Array<String> = arrayOf())
