/*
 * Holds the email and password strings of a login request as mutable properties.
 */
package com.adapter.oishi.Model

data class requestLoginModel(var email:String,var password:String) {

    override fun toString(): String {
        return "email :" + email + "\n" +"password:" + password
    }
}
