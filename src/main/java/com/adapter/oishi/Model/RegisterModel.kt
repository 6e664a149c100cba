/*
 * Holds the eight strings of a registration as mutable properties.
 */
package com.adapter.oishi.Model

data class RegisterModel(var email:String,var password:String,var name:String,var tel:String
,var lastName:String,var gender:String,var birthDay:String,var province:String)
