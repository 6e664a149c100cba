/*
 * Wraps one email string, and toString yields "email :" followed by it.
 */
package com.adapter.oishi.Model

data class requestForgotPasswordModel(var email:String) {

    override fun toString(): String {
        return "email :" + email
    }
}
