/*
 * Holds an Int id with name and value strings.
 */
package com.adapter.oishi.Model

data class ParamModel(
        var id: Int,
        var name: String,
        var value: String
) {
    /**
     * Prints each field on its own line.
     */
    override fun toString(): String {
        return "id :" + id + "\n" +
                "name:" + name + "\n" +
                "value:" + value
    }
}
