/*
 * Wraps a single token string, and toString yields "token :" followed by it.
 */
package com.adapter.oishi.Model

data class requestCheckTokenModel(var token:String){

    override fun toString(): String {
        return "token :" + token
    }
}
