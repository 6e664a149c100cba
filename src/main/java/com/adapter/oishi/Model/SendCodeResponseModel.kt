/*
 * Holds the code, statusCode and status strings of a send-code reply.
 */
package com.adapter.oishi.Model

data class SendCodeResponseModel(var code:String,var statusCode:String,var status:String)
